/*
 * Handles three kinds of device output: streamed PCM through an AudioTrack, MP3 playback through a
 * MediaPlayer, and vibration. initAudioPlayback creates and starts the track and registers a
 * periodic callback that asks GluJNI for more audio once GameLet's native side is ready.
 * writeAudioData queues the bytes it is given. Whether other music was playing is sampled at
 * construction and on restart. While it was, and the user has not forced sound on, PCM writes are
 * replaced with silence and playMP3 refuses to start. stop drops the track, and restart rebuilds
 * it from the saved format.
 */
package com.nordanix.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

public class DeviceSound
{

    public final static int SOUND_EVENT_PAUSE = 1;
    public final static int SOUND_EVENT_RESUME = 2;
    public final static int SOUND_EVENT_DESTROY = 3;
    public final static int SOUND_EVENT_USER_TURNED_SOUND_ON = 4;

    public final static int MP3_EVENT_PLAY = 1;
    public final static int MP3_EVENT_PAUSE = 2;
    public final static int MP3_EVENT_RESUME = 3;
    public final static int MP3_EVENT_SEEK = 4;
    public final static int MP3_EVENT_STOP = 5;
    public final static int MP3_EVENT_SOUND_DISABLED = 6;
    public final static int MP3_EVENT_SOUND_ENABLED = 7;
    public final static int MP3_EVENT_VOLUME_UP = 8;
    public final static int MP3_EVENT_VOLUME_DOWN = 9;
    public final static int MP3_EVENT_VOLUME_MUTE = 10;
    public final static int MP3_EVENT_VOLUME_MAX = 11;

    /**
     * All three speaker constants are 0, so in the volume methods an argument of 0 changes both
     * channels and any other value changes neither.
     */
    public static final int MP3_SPEAKER_LEFT = 0;
    public static final int MP3_SPEAKER_RIGHT = 0;
    public static final int MP3_SPEAKER_BOTH = 0;

    /**
     * Set first in the constructor; determineIfAudioPlaying and isOEMAudioPlaying read through it.
     */
    public static DeviceSound             instance                = null;

    private AudioTrack                     m_audioTrack            = null;

    public static final int NOTIFICATION_PERIOD = 2048;

    public Vibrator                  vibrator                = null;

    private int                      bytesWritten            = 0;

    public byte[]                    m_audioData             = null;
    /**
     * A zero-filled buffer the same size as m_audioData, written in place of real audio while
     * other music has priority.
     */
    public byte[]                    m_emptyData             = null;

    public AudioManager              m_audioManager          = null;

    public boolean                   m_soundForcedByUser     = false;
    public boolean                   m_oemAudioPlaying       = false;

    /**
     * -1 means initAudioPlayback has never run; restart checks this before rebuilding the track.
     */
    private int                      m_nativeBitRate         = -1;
    private int                      m_nativeNumChannels     = -1;
    private int                      m_nativeFrequency       = -1;

    private MediaPlayer              m_ourMP3                = null;

    /**
     * Name of the last MP3 started; it stays set after stopAndDestroyMP3 and is cleared only when
     * loading fails.
     */
    private String                   m_lastSoundPlayed       = null;

    private boolean                  m_mp3IsPaused           = false;

    /**
     * Starts false, so a new MP3 plays only after enableMP3 has been called.
     */
    private boolean                  m_mp3Enabled            = false;
    /**
     * Channel volumes from 0 to 1, kept within range by correctAndSetVolume and applied to each
     * new player in playMP3.
     */
    private float                  m_leftVolume            = 0.5f;
    private float                  m_rightVolume           = 0.5f;

    public DeviceSound()
    {
        instance = this;

        if ( vibrator == null )
            vibrator = (Vibrator)GameLet.instance.getSystemService(Context.VIBRATOR_SERVICE);

        // Must come after instance is assigned above, because determineIfAudioPlaying reads the
        // manager through instance.
        determineIfAudioPlaying();
    }

    /**
     * Both buffers are created once, at the first size requested; later calls return the same
     * array whatever size they pass.
     */
    public byte[] getAudioDataArray( int numberOfBytes )
    {
        if ( m_audioData == null )
        {
            m_audioData = new byte[numberOfBytes];
            m_emptyData = new byte[numberOfBytes];
            GluUtil.zero( m_emptyData );
        }
        return m_audioData;
    }

    private void determineIfAudioPlaying()
    {
        if ( m_audioManager == null )
            m_audioManager = (AudioManager)GameLet.instance.getSystemService( Context.AUDIO_SERVICE );

        // Sampled only here and in restart, so music started or stopped elsewhere is not noticed
        // until the next restart.
        m_oemAudioPlaying = instance.m_audioManager.isMusicActive();
    }

    public void vibrationEvent( boolean isBegin, int duration )
    {
        // duration is in milliseconds; a false isBegin cancels any vibration in progress.
        if(isBegin)
            vibrator.vibrate(duration);
        else
            vibrator.cancel();
    }

    /**
     * Does nothing if a track already exists; otherwise it records the format for restart and
     * builds a streaming music track.
     */
    public void initAudioPlayback(int bitRate, int numChannels, int frequency)
    {
        if (m_audioTrack == null)
        {
            m_nativeBitRate = bitRate;
            m_nativeNumChannels = numChannels;
            m_nativeFrequency = frequency;

            int sampleRate=frequency;
            // A value of 2 gives stereo and any other count gives mono; likewise only 16 selects
            // 16-bit PCM, and anything else selects 8-bit.
            int channelConfig=(numChannels==2?AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO);
            int encoding=(bitRate==16?AudioFormat.ENCODING_PCM_16BIT:AudioFormat.ENCODING_PCM_8BIT);

            int minBufferSize=AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);

            // Twice the platform minimum, to leave room between refills.
            int bufferSize=2*minBufferSize;

            m_audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, bufferSize, AudioTrack.MODE_STREAM);

            m_audioTrack.play();

            m_audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
            {
                @Override
                public void onMarkerReached(AudioTrack track)
                {
                }

                @Override
                public void onPeriodicNotification(AudioTrack track)
                {
                    // Callbacks that arrive before GameLet reports native code ready request
                    // nothing.
                    if (!GameLet.instance.nativeNotReady())
                        GluJNI.requestAudioData();

                }

            });

            // The period is counted in frames, so 2048 frames at 44100 Hz is about 46 ms between
            // requests.
            m_audioTrack.setPositionNotificationPeriod(NOTIFICATION_PERIOD);
        }
    }

    public int getPos()
    {
        // Always 0.
        return 0;
    }

    public void writeAudioData(byte[] audioData, int numBytes)
    {
        // Keeps the first array passed in when getAudioDataArray has not allocated one.
        if ( m_audioData == null )
            m_audioData = audioData; // Grab the pointer to the byte array
        // Only write when we can and if the sound isn't in use...
        // or, if the game's forcing it
        if (m_audioTrack != null)
        {
            byte[] tempBytes = audioData;
            if ( isOEMAudioPlaying() && !m_soundForcedByUser )
            {
                // Writes the zeroed buffer so the track keeps draining at the same rate while
                // staying silent.
                tempBytes = m_emptyData;
            }
            int val=m_audioTrack.write(tempBytes, 0, numBytes);
            bytesWritten += val;
        }
    }

    public void pause()
    {
        if (m_audioTrack!=null)
            m_audioTrack.pause();
    }

    public void resume()
    {
        if (m_audioTrack!=null)
            m_audioTrack.play();
    }

    /**
     * Clearing the reference lets restart build a new track later.
     */
    public void stop()
    {
        if (m_audioTrack!=null)
        {
            m_audioTrack.stop();
            m_audioTrack = null;
        }
    }

    public void restart()
    {
        // Rebuilds only after stop and only if a format was saved; it samples other music again
        // first so the silence rule uses the current state.
        if ( m_audioTrack == null && m_nativeBitRate != -1 )
        {
            determineIfAudioPlaying();
            initAudioPlayback( m_nativeBitRate, m_nativeNumChannels, m_nativeFrequency);
        }
    }

    public static boolean isOEMAudioPlaying()
    {
        // Requires the constructor to have run, since it reads through instance.
        return instance.m_oemAudioPlaying;
    }

    /** Starts or restarts playback of an MP3 file. */
    public void playMP3(final String filename, boolean looping )
    {
        if ( isOEMAudioPlaying() && !m_soundForcedByUser )
        {
            Debug.log("Attempted to play an MP3 while OEM music playing.");
        }
        else
        {
            // For the current file with a live player, a call while it is playing is ignored, and
            // a call while it is stopped reloads the file even when MP3 is disabled. A different
            // file, or no player at all, requires m_mp3Enabled.
            if(      GluUtil.safeString(m_lastSoundPlayed).equals(filename)
                    && 	m_ourMP3 != null	 )
            {
                if ( m_ourMP3.isPlaying() )
                {
                    Debug.log("Attempted to play an MP3 already playing.");
                    return;
                }
            }
            else
            {
                if ( !m_mp3Enabled )
                    return;
            }
            // Releases any previous player before the new file is opened.
            stopAndDestroyMP3();

            File soundFile = GluUtil.findOptionalResourceFile(filename);

            if ( soundFile == null )
                Debug.log("Sound file not found on any of the potential paths. (local and SD)");
            else
            {
                try
                {
                    FileInputStream safeStream = new FileInputStream(soundFile);

                    m_ourMP3 = new MediaPlayer();
                    m_ourMP3.setDataSource( safeStream.getFD() );
                    // MediaPlayer allows the caller to close its descriptor once setDataSource
                    // returns.
                    safeStream.close();
                    // A synchronous prepare, so start below runs only on a ready player.
                    m_ourMP3.prepare();
                    m_ourMP3.setLooping(looping);
                    m_ourMP3.setVolume( m_leftVolume, m_rightVolume );
                    m_ourMP3.start();

                    // Recorded only after start succeeds, so the same-file check above matches
                    // only a player that actually started.
                    m_lastSoundPlayed = filename;
                }
                catch(Exception e)
                {
                    Debug.log("MP3 playing failed. Maybe file's corrupt? TODO: Should delete file, have user re-download?\n"
                            + "Exists: " + soundFile.exists() + " Filename: " + soundFile.getAbsolutePath(), e );
                    // On failure the player is released and both fields are cleared, so the next call
                    // for this file loads it again rather than treating it as current.
                    if ( m_ourMP3 != null )
                        m_ourMP3.release();
                    m_ourMP3            = null;
                    m_lastSoundPlayed   = null;
                }
            }
        }
    }

    /** Pause MP3 playback, if an MP3 file is in use. */
    public void pauseMP3()
    {
        if ( m_ourMP3 != null )
        {
            m_ourMP3.pause();
            m_mp3IsPaused = true;
        }
    }

    /** Resume MP3 playback, if it has been paused. */
    public void resumeMP3()
    {
        if ( m_ourMP3 != null && m_mp3IsPaused )
        {
            m_ourMP3.start();
            m_mp3IsPaused = false;
        }
    }

    /** Set MP3 playback to the specified offset, in milliseconds. Unless playback was paused, it is started
     * again. If a file is not in use, this does nothing. */
    public void seekToMP3(int offsetInMillis)
    {
        if(m_ourMP3 != null)
        {
            m_ourMP3.seekTo( offsetInMillis );
            // Stays paused if paused, so a seek does not resume playback.
            if ( !m_mp3IsPaused )
                m_ourMP3.start();
        }
    }

    public void stopAndDestroyMP3()
    {
        if(m_ourMP3 != null)
        {
            // Clears the pause flag so a later resumeMP3 does nothing until a new file is paused.
            m_mp3IsPaused = false;
            m_ourMP3.stop();
            m_ourMP3.release();
            m_ourMP3 = null;
        }
    }

    /**
     * Also destroys the current player, so later playMP3 calls are refused until enableMP3.
     */
    public void disableMP3()
    {
        m_mp3Enabled = false;
        stopAndDestroyMP3();
    }

    public void enableMP3()
    {
        m_mp3Enabled = true;
    }

    /**
     * Steps by 0.1 per call; for example, 0.95 + 0.1 = 1.05 is clamped to 1.0.
     */
    public void volumeUpMP3(int speaker)
    {
        if (speaker == MP3_SPEAKER_LEFT || speaker == MP3_SPEAKER_BOTH)
            m_leftVolume += 0.1f;
        if (speaker == MP3_SPEAKER_RIGHT || speaker == MP3_SPEAKER_BOTH)
            m_rightVolume += 0.1f;
        correctAndSetVolume();
    }

    public void volumeDownMP3(int speaker)
    {
        if (speaker == MP3_SPEAKER_LEFT || speaker == MP3_SPEAKER_BOTH)
            m_leftVolume -= 0.1f;
        if (speaker == MP3_SPEAKER_RIGHT || speaker == MP3_SPEAKER_BOTH)
            m_rightVolume -= 0.1f;
        correctAndSetVolume();
    }

    public void volumeMinMP3(int speaker)
    {
        if (speaker == MP3_SPEAKER_LEFT || speaker == MP3_SPEAKER_BOTH)
            m_leftVolume = 0;
        if (speaker == MP3_SPEAKER_RIGHT || speaker == MP3_SPEAKER_BOTH)
            m_rightVolume = 0;
        correctAndSetVolume();
    }

    public void volumeMaxMP3(int speaker)
    {
        if (speaker == MP3_SPEAKER_LEFT || speaker == MP3_SPEAKER_BOTH)
            m_leftVolume = 1.f;
        if (speaker == MP3_SPEAKER_RIGHT || speaker == MP3_SPEAKER_BOTH)
            m_rightVolume = 1.f;
        correctAndSetVolume();
    }

    /**
     * Clamps both channels to 0..1 and applies them to the live player; with no player, the values
     * wait for the next playMP3.
     */
    private void correctAndSetVolume()
    {
        if (m_leftVolume < 0.f)
            m_leftVolume = 0.f;
        else if (m_leftVolume > 1.f)
            m_leftVolume = 1.f;
        if (m_rightVolume < 0.f)
            m_rightVolume = 0.f;
        else if (m_rightVolume > 1.f)
            m_rightVolume = 1.f;

        if (m_ourMP3 != null)
            m_ourMP3.setVolume(m_leftVolume, m_rightVolume);
    }
}
