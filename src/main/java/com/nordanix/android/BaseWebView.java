/*
 * A WebView base class with JavaScript enabled that sends the back key through page history and
 * paints an animated progress strip while a page loads. The inner client sets m_pageLoading on
 * page start and clears it on finish or error, and drawProgressBar reads that flag together with
 * getProgress() to decide whether to draw. onClosedByUser loads an empty page under BLANK_URL and
 * then clears history, so that URL becomes the lower limit for back navigation. When no earlier
 * page is left, onKeyDown passes the key to the subclass's handleBackWithEmptyHistory.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class BaseWebView extends WebView
{
    /**
     * Serves as both the base URL and the history URL of the empty page that onClosedByUser loads,
     * and onKeyDown refuses to go back onto or past it.
     */
    private static final String BLANK_URL = "glu://close";

    /**
     * Drawable tiled across the bottom edge by drawProgressBar, which draws nothing while this is
     * null.
     */
    public Drawable         m_progressBar        = null;
    /**
     * Milliseconds of loading time added up across frames; it only grows, and its value sets the
     * horizontal phase of the tiles.
     */
    public int              m_progressTimer      = 0;
    /**
     * Time of the previous progress frame, or 0 when no frame has been timed since the bar was
     * last hidden.
     */
    public long             m_progressLastTime   = 0L;
    /**
     * While true, the progress strip is drawn even if getProgress() already reports 100.
     */
    public boolean          m_pageLoading        = false;

    /**
     * Called when the back key is pressed with nothing usable to go back to; the key still counts
     * as handled.
     */
    protected abstract void handleBackWithEmptyHistory();

    /**
     * Subclasses supply handlePageFinished, which runs after both a normal finish and a load
     * error, each time after m_pageLoading has been cleared.
     */
    protected abstract class BaseWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view,url);
            // Clearing the flag lets drawProgressBar hide the strip once progress reaches 100.
            m_pageLoading = false;
            handlePageFinished();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingURL)
        {
            super.onReceivedError(view, errorCode, description, failingURL);
            // An error ends the load the same way a finish does, so the strip does not keep
            // animating after a failed page.
            m_pageLoading = false;
            handlePageFinished();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            m_pageLoading = true;
        }
        protected abstract void handlePageFinished();
    }

    public BaseWebView(Context context)
    {
        super(context);
        Debug.log("~~ BaseWebView()");

        WebView.enablePlatformNotifications();
        getSettings().setJavaScriptEnabled(true);

        // May leave m_progressBar null; drawProgressBar checks for that before drawing.
        m_progressBar = GluUtil.getDrawable(R.drawable.progress);
    }

    /** Capture back button to navigate backwards in the page. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Going back is allowed only when the WebView can go back, the current page is not
        // BLANK_URL, and the entry just before it is not BLANK_URL. Example: history [BLANK_URL,
        // A, B] at B (index 2) goes back to A, but at A (index 1) the previous entry is BLANK_URL,
        // so handleBackWithEmptyHistory runs instead.
        boolean keyVal = false;

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            boolean trueCanGoBack = canGoBack();

            if ( trueCanGoBack )
            {
                // The blank URL loaded on close marks the start of the usable history:
                // don't go back if it is the current page or the previous one.
                if ( getUrl().equals( BLANK_URL ) )
                    trueCanGoBack = false;
                else
                {
                    // Takes a snapshot of the history so the entry before the current one can be
                    // inspected without moving.
                    WebBackForwardList bfList = copyBackForwardList();
                    int curIdx = bfList.getCurrentIndex();

                    // Index 0 means nothing lies before the current page, so the key is passed to
                    // the subclass.
                    if ( curIdx > 0 )
                    {
                        WebHistoryItem item = bfList.getItemAtIndex( curIdx - 1 );
                        if ( item.getUrl().equals( BLANK_URL ) )
                            trueCanGoBack = false;
                        else
                            trueCanGoBack = true;
                    }
                    else
                        trueCanGoBack = false;
                }
            }

            if (trueCanGoBack)
            {
                goBack();
                // Requests a redraw right after navigating.
                invalidate();
            }
            else
            {
                handleBackWithEmptyHistory();
            }

            // The back key is reported as consumed on every path, whether the page went back or
            // the subclass handled it.
            keyVal = true;
        }
        else
        {
            keyVal = super.onKeyDown( keyCode, event );
        }

        return keyVal;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Consuming the back key on release as well keeps the framework's default back handling
        // from acting on either half of the key press.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        else
            return super.onKeyUp(keyCode, event);
    }

    /**
     * Draws nothing and resets the frame timer when the page is not loading and progress is at
     * least 100, or when there is no drawable; && binds tighter than ||, so a null drawable hides
     * the strip even during a load. Otherwise it advances the timer and draws tiles along the
     * bottom edge.
     */
    protected void drawProgressBar(Canvas canvas)
    {
        int progress = getProgress();
        int viewHeight = getHeight();
        int viewWidth = getWidth();

        // Progress bar
        if (!m_pageLoading && progress>=100 || m_progressBar==null)
        {
            //reset the time counter
            m_progressLastTime=0;
        }
        else
        {
            //draw the progress bar on top
            long curTime = System.currentTimeMillis();
            // The first frame after a reset adds no time, so a long pause between loads does not
            // make the pattern jump.
            if (m_progressLastTime!=0)
            {
                m_progressTimer+=(int)(curTime-m_progressLastTime);
            }

            m_progressLastTime=curTime;

            int barW=m_progressBar.getIntrinsicWidth();
            int barH=m_progressBar.getIntrinsicHeight();
            // The bounds below end at drawY+barH-1, which equals viewHeight, so the strip sits
            // flush with the bottom edge.
            int drawY=viewHeight-barH+1;
            // Tiles are barW-1 pixels wide, and the start point slides right by barW pixels per
            // second of loading, wrapping every barW-1 pixels. Example: barW=33 and timer=500 give
            // (500*33)/1000=16, then 16%32=16, so drawX=-(33-16)=-17.
            int drawX=-(barW-(m_progressTimer*barW)/1000%(barW-1));
            // Adding the scroll offsets keeps the strip at the visible bottom of the view while
            // the page content is scrolled.
            int xOff=getScrollX();
            int yOff=getScrollY();

            while (drawX<viewWidth)
            {
                m_progressBar.setBounds(drawX+xOff, drawY+yOff, drawX+barW-1+xOff, drawY+barH-1+yOff);
                m_progressBar.draw(canvas);
                // Each step equals the tile width, so tiles meet with no gap until one starts past
                // the right edge.
                drawX+=(barW-1);
            }

            // Requests another frame so the strip keeps moving; the hidden branch makes no such
            // request, so the animation stops there.
            invalidate();
        }
    }

    public void onClosedByUser()
    {
        // Load the blank URL to ensure it's in the history and then clear the history out
        loadDataWithBaseURL(BLANK_URL, "<html><body></body></html>", "text/html", "utf-8", BLANK_URL );
        // Afterwards onKeyDown sees BLANK_URL as the current page or the one before it, and hands
        // the back key to handleBackWithEmptyHistory.
        clearHistory();
    }
}
