/*
 * Plays a video file in the layout's movieview VideoView while the game switches to a movie view.
 * play checks that the file exists, records it, marks playback active and asks GameLet to switch
 * views. start then looks up the view, wires its error and completion callbacks to destroy, and
 * begins playback from the start. destroy stops playback and, unless the app is closing, asks
 * GameLet to end the movie view. onPostDestroy hides the view and drops the reference, and a null
 * m_videoView is what lets play accept the next movie. pause and resume save and restore the
 * position in m_mediaTime.
 */
package com.nordanix.android;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import java.io.File;

public class DeviceMovie
{
    public static final int NOTIFICATION_PERIOD = 2048;
    /**
     * Set by the constructor; the listeners in start call destroy through it.
     */
    public static DeviceMovie instance = null;
    /**
     * Non-null from start until onPostDestroy; play refuses a new movie while it is set.
     */
    private VideoView            m_videoView                      = null;
    private boolean              m_videoActive                    = false;
    /**
     * Playback position in milliseconds saved by pause and restored by resume; play resets it to
     * 0.
     */
    public int m_mediaTime = 0;

    public File                  m_currentMovieFile               = null;

    /**
     * Set in start from the renderer's size and reset to 0 by destroy.
     */
    public int                   m_viewHeightOffset               = 0;

    public final static int      MOVIE_EVENT_PLAY                 = 1;
    public final static int      MOVIE_EVENT_PAUSE                = 2;
    public final static int      MOVIE_EVENT_RESUME               = 3;
    public final static int      MOVIE_EVENT_STOP                 = 4;
    public final static int      MOVIE_EVENT_CHECKACTIVE          = 5;

    public DeviceMovie()
    {
        instance = this;
    }

    /**
     * Finds the view only to hide it; if the lookup fails, nothing changes.
     */
    public void initVideoView()
    {
        m_videoView = (VideoView)GameLet.instance.findViewById(R.id.movieview);
        if (m_videoView == null)
        {
            Debug.log("Video view not found. Try calling initVideoView() at a different time in app execution.");
        }
        else
        {
            // Hide the video view since we don't need to display it until we need it
            Debug.log("Hiding the video view.");
            m_videoView.setVisibility(View.GONE);
            // Drops the reference after hiding the view so play's already-loaded check does not
            // reject the first movie.
            m_videoView = null;
        }
    }

    /**
     * Returns false without changing state when a movie view is still held or the file does not
     * exist; on success the actual playback begins in start, which reads m_currentMovieFile.
     */
    public boolean play(String nameOfFile)
    {
        Debug.log("~~ play(" + nameOfFile + ")");
        boolean worked=true;

        if (m_videoView != null)
        {
            Debug.log("Warning: Attempted to initialize a media object while one is already loaded.");
            worked=false;
        }
        else
        {
            File videoFile=new File(nameOfFile);

            if (!videoFile.exists())
            {
                Debug.log("Media warning, file not found: "+nameOfFile);
                worked=false;
            }
            else
            {
                // Clears any position saved from an earlier movie so resume does not seek into the
                // new one.
                m_mediaTime=0;

                m_currentMovieFile=videoFile;
                m_videoActive = true;
                GameLet.instance.switchToMovieView();
            }
        }

        return worked;
    }

    public void start()
    {
        File videoFile = m_currentMovieFile;
        GluView gameView = GameLet.instance.gameView;

        // Looked up again here because initVideoView and onPostDestroy leave the field null.
        m_videoView = (VideoView)GameLet.instance.findViewById(R.id.movieview);

        // If the movie fails then you will get this callback
        m_videoView.setOnErrorListener(new OnErrorListener()
        {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Debug codes for error....
                if(what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
                    Debug.log("Media Error: MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                else if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                    Debug.log("Media Error: MEDIA_ERROR_SERVER_DIED");
                else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
                    Debug.log("Media Error: MEDIA_ERROR_UNKNOWN");

                // If we encountered an error lets just assume that the video play is over for whatever reason
                instance.destroy();
                // Returning true reports the error as handled, so MediaPlayer does not also call
                // the completion listener and destroy does not run twice.
                return true;
            }

        });

        m_videoView.setOnCompletionListener( new OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                instance.destroy();
            }
        });

        m_videoView.setVideoURI(Uri.fromFile(videoFile));
        // Always starts from the beginning, regardless of m_mediaTime.
        m_videoView.seekTo(0);
        m_videoView.setVisibility(View.VISIBLE);
        // After starting, the offset depends on orientation: in portrait (height > width) it is
        // (height + 320) >> 1, so 800x480 gives (800 + 320) >> 1 = 560; otherwise it equals the
        // height.
        m_videoView.start();

        // Vertical offset of the view, depending on the orientation
        if ( GameRenderer.instance.height > GameRenderer.instance.width )
            m_viewHeightOffset = ( GameRenderer.instance.height + 320 ) >> 1;
        else
            m_viewHeightOffset = GameRenderer.instance.height;

        gameView.forceLayout();
    }

    public void pause()
    {
        Debug.log("~~ pause()");
        if(m_videoView != null)
        {
            // Saves the position even when the video is not playing, so resume returns to where it
            // stopped.
            m_mediaTime = m_videoView.getCurrentPosition();
            if ( m_videoView.isPlaying() )
                m_videoView.pause();
        }
    }

    public void resume()
    {
        Debug.log("~~ resume()");
        if(m_videoView != null)
        {
            // Seeks to the saved position before starting, and starts even if the video was not
            // playing when pause was called.
            m_videoView.seekTo( m_mediaTime );
            m_videoView.start();
        }
    }

    /** Stop any media playback, but leave the view intact. */
    public void destroy()
    {
        destroy(false);
    }

    /**
     * Stops playback but keeps m_videoView; onPostDestroy later hides it and clears the reference.
     */
    public void destroy(boolean isAppClose)
    {
        Debug.log("~~ destroy()");
        m_videoActive = false;
        m_viewHeightOffset = 0;
        // The reference can be null if destroy runs after onPostDestroy or before start, so
        // stopping is skipped then.
        if ( m_videoView != null )
            m_videoView.stopPlayback();

        //If the game is exiting, just exit, don't try to swap gluViews
        if (!isAppClose)
            GameLet.instance.endMovieView();
    }

    /** Hides the movie view and shows the game view again. */
    public void onPostDestroy()
    {
        if ( m_videoView != null )
        {
            m_videoView.setVisibility(View.GONE);
            // Clearing the reference here is what allows play to accept a new movie.
            m_videoView = null;
        }

        GluView.instance.setVisibility(View.VISIBLE);
        GluView.instance.forceLayout();
    }

    public boolean isActive()
    {
        return m_videoActive;
    }

}
