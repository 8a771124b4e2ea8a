/*
 * Runs a full-screen Android view as a state machine that checks the main resource file, prompts
 * for and tracks its download or resume, offers optional-file downloads and a delete path, and
 * finally starts the game or exits. onDraw drives it: it measures the elapsed time, calls onTick,
 * and schedules the next redraw. onTick ticks every widget, reads one-shot inputs (clicked widget,
 * back key, touch) together with download and checksum flags, picks a next state, clears the
 * inputs, and passes the state to newState. newState rebuilds the widget list (titlebar first,
 * then a text or prompt layout, then an optional tooltip), starts downloads or the game, and sets
 * the ad state. The nested widget classes reach this view through the static instance field, so
 * init must run before any widget is built.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Vector;

/**
 * Prompts the user to download resources and provides UI feedback for
 * download status.
 */
public class ResFileDownloadView extends View
{
   // Enumerate all the states for the download screen.
   public static final int ST_CHECKSUM = 0;
   public static final int ST_DOWNLOAD_PROMPT = 1; 
   public static final int ST_DOWNLOADING = 2;
   public static final int ST_PREPARING = 3; 
   public static final int ST_DOWNLOAD_OPTIONAL_PROMPT = 4;
   public static final int ST_DOWNLOADING_OPTIONAL = 5;
   public static final int ST_DOWNLOAD_OPTIONAL_ERROR = 6; 
   public static final int ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT = 7; 
   public static final int ST_DOWNLOAD_ERROR = 8;
   public static final int ST_DOWNLOAD_RESUME = 9;
   public static final int ST_DOWNLOAD_RESTART_CONFIRM = 10;
   public static final int ST_PLAY_DELETE_PROMPT = 11;
   public static final int ST_DELETE_CONFIRM = 12;
   public static final int ST_DELETE_MESSAGE = 13;
   public static final int ST_PLAY = 14;
   public static final int ST_EXIT = 15;

   /**
    * Starting value of m_state and m_prevState; onTick treats it as the entry state, and newState
    * ignores it, which is how onTick signals "no transition".
    */
   public static final int ST_INVALID = -1;
   
   /**
    * Milliseconds the preparing screen stays up before the checksum re-runs; newState loads it
    * into m_preparingTimer and onTick counts it down only while the app is not paused.
    */
   public static final int PREPARING_TIMER = 10 * 1000;
   
   // Enumerate all possible widget identifiers.
   public static final int WIDGET_ID_INVALID = -2;
   /**
    * WIDGET_ID_INVALID above means "nothing clicked" in onTick, while this id goes to titlebars,
    * text areas, marquees and id-less buttons; no onTick branch matches either, so clicks on such
    * widgets change no state.
    */
   public static final int WIDGET_ID_GENERIC = -1;
   /**
    * Button ids; each prompt state in onTick checks only the ids of the buttons its newState
    * layout created, so a new button needs both an id here and a matching branch there.
    */
   public static final int WIDGET_ID_DOWNLOAD_TO_DISK = 0;
   public static final int WIDGET_ID_DOWNLOAD_TO_SDCARD = 1;
   public static final int WIDGET_ID_PLAY = 2;
   public static final int WIDGET_ID_DELETE = 3;
   public static final int WIDGET_ID_DELETE_YES = 4;
   public static final int WIDGET_ID_DELETE_NO = 5;
   public static final int WIDGET_ID_RETRY_YES = 6;
   public static final int WIDGET_ID_RETRY_NO = 7;
   public static final int WIDGET_ID_START_OVER_YES = 8;
   public static final int WIDGET_ID_START_OVER_NO = 9;
   public static final int WIDGET_ID_RESUME = 10;
   public static final int WIDGET_ID_RESTART = 11;
   /**
    * Checked after the state switch in onTick in every state, opening the tooltip's dialog.
    */
   public static final int WIDGET_ID_TOOLTIP = 12;
   public static final int WIDGET_ID_OPTIONAL_YES = 13;
   public static final int WIDGET_ID_OPTIONAL_NOTNOW = 14;
   public static final int WIDGET_ID_OPTIONAL_NEVER = 15;
   public static final int WIDGET_ID_OPTIONAL_RETRY_YES = 16;
   public static final int WIDGET_ID_OPTIONAL_RETRY_NO = 17;
   public static final int WIDGET_ID_OPTIONAL_NEVER_YES = 18;
   public static final int WIDGET_ID_OPTIONAL_NEVER_NO = 19;
   
   /**
    * Reloaded into m_adRotateTimer each time a downloading state cycles the ad state from none
    * back to large.
    */
   public static final int AD_ROTATE_TIMER_MS = 15 * 1000; // in milliseconds
   
   // globals
   public static ResFileDownloadView instance = null;
   
   /**
    * Layout extent set by init; onMeasure lowers m_screenHeight once to the first measured height.
    */
   public int m_screenWidth;
   public int m_screenHeight;
   
   // widgets
   public Vector<GluWidget> m_widgets = new Vector<GluWidget>(); 
   /**
    * m_widgets above holds the titlebar at index 0 and the current layout after it, unless
    * adjustTextLayoutForAd swapped the titlebar for a marquee at the end. m_activeWidget is the
    * last clicked button or tooltip, set by onWidgetClicked from the touch path and cleared at the
    * end of each onTick, so a click acts for at most one tick.
    */
   public GluWidget m_activeWidget = null;
   
   // variables for "event" handing
   public int m_state = ST_INVALID;
   /**
    * newState copies m_state here just before switching; the checksum branch of onTick uses it to
    * tell a first launch (ST_INVALID) from a check that follows a download.
    */
   public int m_prevState = ST_INVALID;
   /**
    * Set by onKeyUp on the back key and cleared at the end of every onTick, so each press is seen
    * by exactly one tick.
    */
   public boolean m_backPressed = false;
   /**
    * Set on any touch-down and cleared each tick; only ST_DELETE_MESSAGE reads it, to exit on a
    * tap anywhere.
    */
   public boolean m_pointerLatched = false;
   /**
    * Reset to false when a download state is entered; onTick waits for m_downloadDone and then
    * chooses the error or next state from m_downloadFailed.
    */
   public boolean m_downloadDone = false;
   public boolean m_downloadFailed = false;
   /**
    * True means phone memory, false means SD card; set by the prompt buttons, by init from where
    * an existing file is found, and used by newState to pick the file paths.
    */
   public boolean m_downloadToDisk = false;
   /**
    * Set when back is pressed during an unfinished download and reset on entering a download
    * state; this class only writes it.
    */
   public boolean m_downloadCancelled = false;
   /**
    * Shown in the progress text; newState seeds it from the existing file size when resuming, else
    * from 0.
    */
   public int m_bytesDownloaded = 0;
   /**
    * Destination and temp paths chosen in newState from m_downloadToDisk; the optional download
    * sets only m_tempFilename, next to the resource file.
    */
   public String m_downloadFilename = null;
   public String m_tempFilename = null;
   /**
    * checkResourceFile sets the in-progress flag while it runs, then sets done and passed;
    * newState(ST_CHECKSUM) clears all three so onTick starts a fresh check.
    */
   public boolean m_checksumInProgress = false;
   public boolean m_checksumPassed = false;
   public boolean m_checksumDone = false;
   /**
    * Set only when a file at the alternate SD card path passes the checksum.
    */
   public boolean m_usesAltSDCardPath = false; // does the sdcard contents live in the alt location?  
   
   // other graphics
   public Drawable m_buttonImgL = null;
   public Drawable m_buttonImgC = null;
   public Drawable m_buttonImgR = null;
   public Drawable m_buttonSelectedImgL = null;
   public Drawable m_buttonSelectedImgC = null;
   public Drawable m_buttonSelectedImgR = null;
   /**
    * Its intrinsic height fixes the titlebar height, and therefore getUsableY and the tooltip's y
    * offset.
    */
   public Drawable m_titlebarImg = null;
   /**
    * Background image that onDraw scales and draws beneath all widgets.
    */
   public Drawable m_mutedLogoImg = null;
   
   // paints & colors
   public Paint m_titlebarPaint = null;
   public Paint m_buttonPaint = null;
   public Paint m_textAreaPaint = null;
   public Paint m_marqueePaint = null;
   
   // error messages, etc.
   public String m_checksumError = null;
   public String m_downloadError = null;
   /**
    * Success or failure text shown after a delete attempt.
    */
   public String m_deleteMessage = null;
   /**
    * Counts down during downloads; each time it reaches zero the ad is rotated and the timer
    * reloaded.
    */
   public int m_adRotateTimer = AD_ROTATE_TIMER_MS; 
   
   // tooltip
   public Drawable m_tooltipImg = null;
   /**
    * Applied to the tooltip image only during GluTooltip.draw, then cleared so it does not remain
    * on the drawable.
    */
   public LightingColorFilter m_tooltipColorFilter = null;
   
   /**
    * Remaining milliseconds of the preparing delay; only ST_PREPARING reads or lowers it.
    */
   public int m_preparingTimer = 0;
   
   /**
    * onDraw measures the milliseconds since this value to feed onTick, so the first tick sees the
    * time since the view was created.
    */
   public long m_lastTickTime = System.currentTimeMillis();
   
   /** is our height smaller than the main screen height because of the annunciator bar? */
   public boolean m_heightNeedsCorrection = true;
   /** if it is, this tells us how much smaller we are */
   public int m_annunciatorBarHeight = 0;
   
   
   /**
    * Base sizes; calculateLayoutConstants rescales them through GluUtil.factorRelativeToDroid into
    * the static fields below, which start out at these base values.
    */
   public static final int droid_FONT_SIZE = 24;
   public static final int droid_MARGIN = 6;
   public static final int droid_TOOLTIP_PADDING = 20;
   /**
    * Static, so all instances share the last computed values; each init rewrites them.
    */
   public static int FONT_SIZE   = droid_FONT_SIZE;
   public static int MARGIN      = droid_MARGIN;
   public static int TOOLTIP_PADDING = droid_TOOLTIP_PADDING;

   /**
    * Builds a ready view for the given size by running init.
    */
   public ResFileDownloadView( Context context, int width, int height )
   {
      super( context );
      init( width, height );
   }
   
   /**
    * Layout-inflation constructor: passes only the context to View and assigns the view id, but
    * does not run init, so init(w, h) must be called before drawing or building widgets.
    */
   public ResFileDownloadView( Context context, AttributeSet attrs )
   {
      super( context );
      setId( R.id.resview );
   }

   /**
    * Must run before the paints are built in init, since they take FONT_SIZE.
    */
   private void calculateLayoutConstants()
   {
      FONT_SIZE   =  GluUtil.factorRelativeToDroid( droid_FONT_SIZE );
      MARGIN      =  GluUtil.factorRelativeToDroid( droid_MARGIN );
      TOOLTIP_PADDING = GluUtil.factorRelativeToDroid( droid_TOOLTIP_PADDING );
   }
   
   
   /**
    * Sets up the view's size, download destination, graphics and paints.
    */
   public void init( int w, int h )
   {
      Debug.log( "~~ init(" + w + ", " + h + ")" );
      
      calculateLayoutConstants();
      
      // Set first so that widget constructors and draws, which read paints and images through
      // instance, find this view; a later init on another view replaces it.
      instance = this;
      m_screenWidth = w;
      m_screenHeight = h;
      
      // If a previous download is recorded, the destination is taken from where the file actually
      // is, disk before SD card. If it is in neither place the recorded flag is cleared, so onTick
      // goes to the checksum instead of the resume prompt.
      if( GluDownloadResMgr.instance.m_mainResFileDownloaded )
      {
         if( this.resourceIsOnDisk() )
         {
            m_downloadToDisk = true;
         }
         else if( this.resourceIsOnSDCard() )
         {
            m_downloadToDisk = false;
         }
         else
         {
            // resource is *neither* on disk nor on sdcard...
            GluDownloadResMgr.instance.m_mainResFileDownloaded = false;
         }
      }
      
      // Loaded once here; widgets and onDraw use these drawables without null checks.
      m_buttonImgL = GluUtil.getDrawable( R.drawable.buttonl );
      m_buttonImgC = GluUtil.getDrawable( R.drawable.buttonc );
      m_buttonImgR = GluUtil.getDrawable( R.drawable.buttonr );
      m_buttonSelectedImgL  =  GluUtil.getDrawable( R.drawable.buttonsell );
      m_buttonSelectedImgC  =  GluUtil.getDrawable( R.drawable.buttonselc );
      m_buttonSelectedImgR  =  GluUtil.getDrawable( R.drawable.buttonselr );
      m_titlebarImg = GluUtil.getDrawable( R.drawable.titlebar );
      m_mutedLogoImg = GluUtil.getDrawable( R.drawable.glu_logo_muted );
      m_tooltipImg          = GluUtil.getDrawable( R.drawable.gns_about );
      // Tints the tooltip icon while GluTooltip.draw applies it.
      m_tooltipColorFilter  = new LightingColorFilter( 0xff000000, 0xfffff716 );
      
      // titlebar paint
      m_titlebarPaint = new Paint();
      m_titlebarPaint.setFlags( Paint.FAKE_BOLD_TEXT_FLAG );
      m_titlebarPaint.setColor( 0xffffffff );
      m_titlebarPaint.setTextSize( FONT_SIZE );
      m_titlebarPaint.setTextAlign( Paint.Align.LEFT );
      m_titlebarPaint.setFilterBitmap(true);
      m_titlebarPaint.setAntiAlias(true);
      
      // button paint
      m_buttonPaint = new Paint();
      m_buttonPaint.setColor( 0xff000000 );
      m_buttonPaint.setTextSize( FONT_SIZE );
      m_buttonPaint.setTextAlign( Paint.Align.CENTER );
      m_buttonPaint.setFilterBitmap(true);
      m_buttonPaint.setAntiAlias(true);
      
      // text area paint
      m_textAreaPaint = new Paint();
      m_textAreaPaint.setColor( 0xffffffff );
      m_textAreaPaint.setTextSize( FONT_SIZE );
      m_textAreaPaint.setTextAlign( Paint.Align.CENTER );
      m_textAreaPaint.setFilterBitmap(true);
      m_textAreaPaint.setAntiAlias(true);
      
      // marquee paint
      m_marqueePaint = new Paint();
      m_marqueePaint.setColor( 0xffffffff );
      m_marqueePaint.setTextSize( FONT_SIZE );
      m_marqueePaint.setTextAlign( Paint.Align.LEFT );
      m_marqueePaint.setFilterBitmap(true);
      m_marqueePaint.setAntiAlias(true);
      
      // The view needs focus to receive the back key in onKeyUp.
      this.setFocusable(true);
      this.setFocusableInTouchMode(true);
      
      // note that the ticker is bound to the draw function.  calls to newState() dont update all 
      // showing widgets, they simply add/remove state-specific widgets such as buttons.  they 
      // do set up the lifetime-persistent widgets though.
   }
   
   /**
    * Corrects the height once, then shrinks every measured height by GluAds.m_adHeight so this
    * view sits above the ad view.
    */
   @Override protected void onMeasure( int widthSpec, int heightSpec )
   {
      super.onMeasure(widthSpec, heightSpec);
      
      if( m_heightNeedsCorrection )
      {
         // First measure only: the height given to init minus the measured height is taken as the
         // bar height, and m_screenHeight becomes the measured value. Example: init with 800 and a
         // measured 762 give a bar height of 38 and m_screenHeight 762.
         m_annunciatorBarHeight = m_screenHeight - this.getMeasuredHeight();
         m_screenHeight = this.getMeasuredHeight();
         m_heightNeedsCorrection = false;   
      }
      
      
      Debug.log( "Calling setMeasuredDimension("+this.getMeasuredWidth()+", "+(  this.getMeasuredHeight()-GluAds.m_adHeight)+") in res view" );  
      // we want to be *above* the adview, so subtract the ad height 
      this.setMeasuredDimension(  this.getMeasuredWidth(), this.getMeasuredHeight()-GluAds.m_adHeight);
   }
   
   /**
    * builds the download prompt text, prefixed by errorMessage if non-null.
    * this path is unsupported and always throws.
    */
   public void createDownloadPrompt( String errorMessage )
   {
      String msg = (  (errorMessage != null ? errorMessage + "\n": "") + GluUtil.getString( R.string.IDS_DOWNLOAD_PROMPT ) );
      throw new RuntimeException();
   }
   
   /**
    * True only for an existing regular file at the disk path; a directory at that path counts as
    * absent.
    */
   public boolean resourceIsOnDisk( )
   {
      File fd = new File( GluUtil.getDiskFilename() );
      if( !fd.exists() || fd.isDirectory() )
      {
         return false;
      }
      return true;
   }

   /**
    * note that this function does -not- bother to validate the length 
    * of the file to ensure that the content of the file is correct.  use 
    * GluDownloadResMgr.m_mainResFileDownloaded to determine a well-formed file
    */
   public boolean resourceIsOnSDCard( )
   {
      // The primary SD card path is checked first, then the alternate one; an existing
      // non-directory file at either gives true.
      File fd =  new File( GluUtil.getSDCardFilename() );
      if( fd.exists() && !fd.isDirectory() )
      {
         return true;
      }
      
      fd = new File( GluUtil.getAltSDCardFilename() );
      if( fd.exists() && !fd.isDirectory() )
      {
         return true;
      }
      
      return false;
   }
   
   /**
    * Deletes only the first existing path among disk, SD card and alternate SD card; the result of
    * delete is ignored.
    */
   public void deleteResFile( )
   {
      File fd = new File( GluUtil.getDiskFilename() );
      if( fd.exists() )
      {
         fd.delete();
      }
      else
      {
         fd = new File( GluUtil.getSDCardFilename() );
         if( fd.exists() )
         {
            fd.delete();
         }
         else
         {
            fd = new File( GluUtil.getAltSDCardFilename() );
            if( fd.exists() )
            {
               fd.delete();
            }
         }
      }
   }
   
   
   /**
    * Returns the length of the first existing file, checked in the same order as deleteResFile, or
    * 0 if none exists; the long length is narrowed to int. Example: nothing on disk and a
    * 5,000,000-byte partial file on the SD card give 5000000.
    */
   public int getResFileSize( )
   {
      int resFileSize = 0;
      File fd = new File( GluUtil.getDiskFilename() );
      
      if( fd.exists() )
      {
         resFileSize = (int)fd.length();
      }
      else
      {
         fd = new File( GluUtil.getSDCardFilename() );
         if( fd.exists() )
         {
            resFileSize = (int)fd.length();
         }
         else
         {
            fd = new File( GluUtil.getAltSDCardFilename() );
            if( fd.exists() )
            {
               resFileSize = (int)fd.length();
            }
         }
      }
      
      return resFileSize;
   }
   
   // update ---------------------------------------------------------------------
   
   public void onTick( int elapseMS )
   {
      // Runs once per onDraw; states that should not change leave newState at ST_INVALID, which
      // newState ignores.
      int newState = ST_INVALID;
      
      // The clicked widget's id is read once before the switch so every branch sees the same
      // click; WIDGET_ID_INVALID means no click this tick.
      int activeWidgetID = WIDGET_ID_INVALID;
      if( m_activeWidget != null )
      {
         activeWidgetID = m_activeWidget.getID();
      }
      
      if( m_widgets != null )
      {
         // Widgets tick before the state logic, so the tooltip pulse and the marquee scroll
         // advance by the same elapsed time that drives the timers below.
         for( int i=0; i<m_widgets.size(); i++ )
         {
            GluWidget  ele = m_widgets.elementAt( i );
            if( ele != null )
            {
               ele.tick( elapseMS );
            }
         }
      }
      
      switch( m_state )
      {
      // Entry state: sets the ad state and goes to the resume prompt if a previous download is
      // recorded, otherwise to the checksum.
      case ST_INVALID:
         GluAds.setAdState( GluAds.ADSTATE_INIT );
         
         if( GluDownloadResMgr.instance.m_mainResFileDownloaded )
         {
            // a previous download exists; offer to resume or restart it
            newState = ST_DOWNLOAD_RESUME;
         }
         else
         {
            newState = ST_CHECKSUM;
         }
         
         break;
         
      case ST_CHECKSUM:
         // checkResourceFile runs synchronously in the else branch below, so its result is read on
         // the following tick.
         if( m_checksumDone )
         {
            if( m_checksumPassed )
            {
               // check if there are any optional files that the user can download
               if( GluDownloadResMgr.instance.areDesiredOptionalFilesDownloaded() )
               {
                  // user has no optional files that need to be downloaded.
                  // only on the initial check is the "play vs delete" prompt offered.
                  if( m_prevState == ST_INVALID )
                  {
                     // On first entry with all files present, a file on disk gets the
                     // play-or-delete choice, while a file found only on an SD card path goes
                     // straight to play.
                     if( this.resourceIsOnDisk() )
                     {
                        newState = ST_PLAY_DELETE_PROMPT;
                     }
                     else
                     {
                        newState = ST_PLAY;
                     }
                  }
                  else
                  {
                     // After any other previous state, such as the preparing delay after a
                     // download, play starts without asking.
                     newState = ST_PLAY;
                  }
               }
               else
               {
                  // we're covered for required files, but prompt for downloading *optional* files
                  newState = ST_DOWNLOAD_OPTIONAL_PROMPT;
               }
            }
            else
            {
               // A failed check on first entry means there is no usable file; the manager is
               // initialized and the user is asked where to download.
               if( m_prevState == ST_INVALID )
               {
                  // the normal case: file doesn't exist at all
                  newState = ST_DOWNLOAD_PROMPT;
                  GluDownloadResMgr.instance.initialize();
               }
               else
               {
                  // the checksum failed after a download attempt; report the error
                  if( m_prevState == ST_DOWNLOADING || m_prevState == ST_PREPARING || 
                      m_prevState == ST_DOWNLOADING_OPTIONAL || m_prevState == ST_DOWNLOAD_OPTIONAL_ERROR ) 
                  {
                     // Only failures after one of these states report an error; with any other
                     // previous state newState stays ST_INVALID and the checksum screen remains
                     // with the check marked done.
                     if( m_checksumError == null )
                     {
                        // fallback error message
                        m_checksumError = GluUtil.getString( R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE );
                     }
                     m_downloadError = m_checksumError;
                     newState = ST_DOWNLOAD_ERROR;
                  }
               }
            }
         }
         else
         {
            // checksum not yet complete... run checkResourceFile() if one is not currently active.
            if( m_checksumInProgress == false )
            {
               // m_checksumInProgress keeps a second check from starting while one is marked as
               // running.
               checkResourceFile();
            }
         }
         break;
         
      case ST_DOWNLOAD_PROMPT:
         // Back leaves the app; the two buttons set the destination and start downloading. The SD
         // card choice first calls GluUtil.prepareSDCard and, when it returns false, shows the
         // no-SD-card error instead.
         if( m_backPressed )
         {
            newState = ST_EXIT;
         }
         else if( activeWidgetID == WIDGET_ID_DOWNLOAD_TO_DISK )
         {
            m_downloadToDisk = true;
            newState = ST_DOWNLOADING;
         }
         else if( activeWidgetID == WIDGET_ID_DOWNLOAD_TO_SDCARD )
         {
            if( !GluUtil.prepareSDCard() )
            {
               m_downloadError = GluUtil.getString( R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD );
               newState = ST_DOWNLOAD_ERROR;
            }
            else
            {
               newState = ST_DOWNLOADING;
               m_downloadToDisk = false;
            }
         }
         break;
         
      case ST_DOWNLOADING:
         // update the progress text, if a text area is showing
         if( m_widgets.size() > 0 )
         {
            // The text area is at index 0 when the titlebar has been replaced, else at index 1
            // after the titlebar; only a GluTextArea found at one of these gets the progress text.
            GluWidget    gta = m_widgets.elementAt( 0 );
            if( !( gta instanceof GluTextArea ) )
            {
               gta = m_widgets.elementAt( 1 );
            }
            
            if( gta instanceof GluTextArea )
            {
               ((GluTextArea)gta).setText( 
                        String.format( GluUtil.getString( R.string.IDS_DOWNLOADING), 
                           GluUtil.getBytesStringNice( m_bytesDownloaded ), 
                           GluUtil.getBytesStringNice( GameLet.RES_FILE_SIZE_TO_USE )  ));
            }
            
            // update ad-anim
            m_adRotateTimer -= elapseMS;
            
            // Each tick's elapsed time is subtracted; at zero or below the ad state is set to none
            // and back to large and the timer reloaded. Example: 100 ms ticks reach zero after 150
            // ticks, so the ad rotates every 15 seconds.
            if( m_adRotateTimer <= 0 )
            {
               // rotate the ad
               GluAds.setAdState( GluAds.ADSTATE_NONE );
               GluAds.setAdState( GluAds.ADSTATE_AD_LARGE );
               
               m_adRotateTimer = AD_ROTATE_TIMER_MS; 
            }
         }
         
         
         // if done, check to see how it went
         if( m_downloadDone )
         {
            // Completion is checked after the progress update; success goes to the preparing
            // delay, failure to the error prompt, which shows m_downloadError.
            if( m_downloadFailed )
            {
               newState = ST_DOWNLOAD_ERROR;
            }
            else
            {
               newState = ST_PREPARING;
            }
         }

         // if back pressed and not done, then signal cancel
         else if( m_backPressed )
         {
            // A back press during the download only sets the cancel flag; the state changes once
            // m_downloadDone is reported.
            m_downloadCancelled = true;
         }
         break;
         
      case ST_PREPARING:
         // an artificial 'Preparing' lag time
         if( m_preparingTimer <= 0 )
         {
            newState = ST_CHECKSUM;
         }
         else if( !GluUtil.isAppPaused() )
         {
            // The countdown stops while the app is paused. Example: 10,000 ms at 100 ms per tick
            // reaches zero after 100 ticks, and the switch to the checksum happens on the tick
            // after that.
            m_preparingTimer -= elapseMS;
            if( m_backPressed )
            {
               // Back during the delay ends the app directly through finishApp rather than through
               // ST_EXIT, and only while the app is not paused.
               GameLet.instance.finishApp();
            }
         }
         break;
         
      case ST_DOWNLOAD_OPTIONAL_PROMPT:
         // Back exits; yes downloads optional files to disk only if the main file is on disk, else
         // to the SD card; not now plays; never asks for confirmation.
         if( m_backPressed )
         {
            newState = ST_EXIT;
         }
         else if( activeWidgetID == WIDGET_ID_OPTIONAL_YES )
         {
            // only re-use the disk-/sdcard- destination if a file actually exists there already...
            m_downloadToDisk = resourceIsOnDisk();
            newState = ST_DOWNLOADING_OPTIONAL;
         }
         else if( activeWidgetID == WIDGET_ID_OPTIONAL_NOTNOW )
         {
            newState = ST_PLAY;
         }
         else if( activeWidgetID == WIDGET_ID_OPTIONAL_NEVER )
         {
            newState = ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT;
         }
         break;
         
      case ST_DOWNLOADING_OPTIONAL:
         // update the progress text, if a text area is showing
         if( m_widgets.size() > 0 )
         {
            // Same text area lookup as the main download; the text shows downloaded and total
            // optional bytes plus a 1-based index of the file in progress out of the file count.
            // Example: with 2 of 5 files finished, the index reads 3 of 5.
            GluWidget    gta = m_widgets.elementAt( 0 );
            if( !( gta instanceof GluTextArea ) )
            {
               gta = m_widgets.elementAt( 1 );
            }
            
            if( gta instanceof GluTextArea )
            {
               ((GluTextArea)gta).setText( 
                        String.format( GluUtil.getString( R.string.IDS_OPTIONAL_DOWNLOADING), 
                           GluUtil.getBytesStringNice( GluDownloadResMgr.instance.getOptionalDownloadedFileSize() ),
                           GluUtil.getBytesStringNice( GluUtil.getTotalOptionalDownloadSize() ),
                           GluDownloadResMgr.instance.getOptionalDownloadedFileCount()+1, 
                           GluDownloadResMgr.instance.getOptionalFileCount() ));
            }
            
            // update ad-anim
            m_adRotateTimer -= elapseMS;
            
            if( m_adRotateTimer <= 0 )
            {
               // rotate the ad
               GluAds.setAdState( GluAds.ADSTATE_NONE );
               GluAds.setAdState( GluAds.ADSTATE_AD_LARGE );
               
               m_adRotateTimer = AD_ROTATE_TIMER_MS; 
            }
         }
         
         
         // if done, check to see how it went
         if( m_downloadDone )
         {
            // Failure goes to the optional retry prompt; success starts the game.
            if( m_downloadFailed )
            {
               newState = ST_DOWNLOAD_OPTIONAL_ERROR;
            }
            else
            {
               // optional files downloaded; start the app
               newState = ST_PLAY;
            }
         }

         // if back pressed and not done, then signal cancel
         else if( m_backPressed )
         {
            // Cancel only; the state changes once m_downloadDone is reported.
            m_downloadCancelled = true;
         }
         break;
         
      case ST_DOWNLOAD_OPTIONAL_ERROR:
         // Retry re-enters the optional download, which resets the result flags; not now plays
         // with what is present.
         if( m_backPressed )
         {
            newState = ST_EXIT;
         }
         else if( activeWidgetID == WIDGET_ID_OPTIONAL_RETRY_YES )
         {
            newState = ST_DOWNLOADING_OPTIONAL;
         }
         else if( activeWidgetID == WIDGET_ID_OPTIONAL_RETRY_NO )
         {
            newState = ST_PLAY;
         }
         break;
         
      case ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT:
         // Back and no both return to the optional prompt; yes records the refusal through
         // refuseRemainingFiles before playing.
         if( m_backPressed )
         {
            newState = ST_DOWNLOAD_OPTIONAL_PROMPT;
         }
         else if( activeWidgetID == WIDGET_ID_OPTIONAL_NEVER_YES )
         {
            
            // the user does not want to be prompted for adding content again
            GluDownloadResMgr.instance.refuseRemainingFiles();
            newState = ST_PLAY;
            
         }
         else if( activeWidgetID == WIDGET_ID_OPTIONAL_NEVER_NO )
         {
            newState = ST_DOWNLOAD_OPTIONAL_PROMPT;
         }
         break;
         
      case ST_DOWNLOAD_ERROR:
         // Retry goes to the resume prompt when a partial download is recorded, else to the
         // destination prompt.
         if( m_backPressed )
         {
            newState = ST_EXIT;
         }
         else if( activeWidgetID == WIDGET_ID_RETRY_YES )
         {
            if( GluDownloadResMgr.instance.m_mainResFileDownloaded )
            {
               // a previous download exists; offer to resume or restart it
               newState = ST_DOWNLOAD_RESUME;
            }
            else
            {
               newState = ST_DOWNLOAD_PROMPT;   
            }
         }
         else if( activeWidgetID == WIDGET_ID_RETRY_NO )
         {
            newState = ST_EXIT;
         }
         break;
         
      case ST_DOWNLOAD_RESUME:
         // Resuming keeps the recorded destination; for the SD card, prepareSDCard must succeed or
         // the no-SD-card error is shown.
         if( m_backPressed )
         {
            newState = ST_EXIT;
         }
         else if( activeWidgetID == WIDGET_ID_RESUME )
         {
            // since we're resuming, we're re-using the destination file.  make sure 
            // that the sd card is still available if its the destination.
            if( m_downloadToDisk || GluUtil.prepareSDCard() )
            {
               newState = ST_DOWNLOADING;
            }
            else
            {
               m_downloadError = GluUtil.getString( R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD );
               newState = ST_DOWNLOAD_ERROR;
            }
         }
         else if( activeWidgetID == WIDGET_ID_RESTART )
         {
            newState = ST_DOWNLOAD_RESTART_CONFIRM;
         }
         break;
         
      case ST_DOWNLOAD_RESTART_CONFIRM:
         // Back and no both return to the resume prompt.
         if( m_backPressed )
         {
            newState = ST_DOWNLOAD_RESUME;
         }
         else if( activeWidgetID == WIDGET_ID_START_OVER_YES )
         {
            // delete the partial file and go back to the download prompt
            deleteResFile();
            
            // Clearing the recorded flag and saving it makes the next download start from zero,
            // since newState(ST_DOWNLOADING) reads this flag to seed the byte count.
            GluDownloadResMgr.instance.m_mainResFileDownloaded = false;
            GluDownloadResMgr.instance.saveFile();
            
            newState = ST_DOWNLOAD_PROMPT;
         }
         else if( activeWidgetID == WIDGET_ID_START_OVER_NO )
         {
            newState = ST_DOWNLOAD_RESUME;
         }
         break;
         
      case ST_PLAY_DELETE_PROMPT:
         // Delete needs confirmation before anything is removed.
         if( m_backPressed )
         {
            newState = ST_EXIT;
         }
         else if( activeWidgetID == WIDGET_ID_PLAY )
         {
            newState = ST_PLAY;
         }
         else if( activeWidgetID == WIDGET_ID_DELETE )
         {
            newState = ST_DELETE_CONFIRM;
         }
         break;
         
      case ST_DELETE_CONFIRM:
         // Back and no return to the play-or-delete prompt.
         if( m_backPressed )
         {
            newState = ST_PLAY_DELETE_PROMPT;
         }
         else if( activeWidgetID == WIDGET_ID_DELETE_YES )
         {
            newState = ST_DELETE_MESSAGE;
         }
         else if( activeWidgetID == WIDGET_ID_DELETE_NO )
         {
            newState = ST_PLAY_DELETE_PROMPT;
         }
         break;

      case ST_DELETE_MESSAGE:
         // any back press or tap exits
         if( m_backPressed || m_pointerLatched )
         {
            newState = ST_EXIT;
         }
         break;
         
      // Nothing further happens here; entering ST_PLAY in newState already started the game.
      case ST_PLAY:
         break;
         
      default:
         Debug.log( "onTick() unhandled state: "+m_state );
         break;
      } // outer state case
      
      // Runs after the switch in any state: a tooltip click opens its title and text in a dialog
      // without changing state. The cast holds because only GluTooltip is built with this id.
      if( activeWidgetID == WIDGET_ID_TOOLTIP )
      {
         // show the tooltip's text in a modal dialog
         GluUtil.openModalDialog(
                  ((GluTooltip)m_activeWidget).getTitle(), ((GluTooltip)m_activeWidget).getText(), GluUtil.getString( R.string.IDS_OK ));
      }
      
      // if we arent changing the state, these calls basically reset everything for fresh reuse 
      m_pointerLatched = false;
      m_backPressed = false;
      m_activeWidget = null;
      
      // newState() does nothing if newState is ST_INVALID
      newState( newState );
   } 
   
   
   // state transitions ---------------------------------------------------------------------
   
   public void newState( int newState )
   {
      // No change: nothing is rebuilt and m_prevState keeps its value.
      if( newState == ST_INVALID )
      {
         return;
      }
      
      Debug.log( "newState="+newState );
      
      // If index 0 is not the titlebar, as after adjustTextLayoutForAd removed it, the list is
      // cleared and a new titlebar built; otherwise everything after the titlebar is dropped and
      // the titlebar reused.
      if( m_widgets.size() > 0 && !( m_widgets.elementAt( 0 ) instanceof GluTitlebar ))
      {
         // can't recycle at this point, since the titlebar is gone
         m_widgets.removeAllElements();
      }
      
      if( m_widgets.size() == 0 )
      {
         GluTitlebar    gt = new GluTitlebar( GluUtil.getString( R.string.app_name ) );
         // The height argument 0 is ignored; GluTitlebar.setBounds uses the image height, which
         // then sets getUsableY for the layouts below.
         gt.setBounds( 0, 0, m_screenWidth, 0 );
         m_widgets.addElement( gt );
      }
      else
      {
         // reusing mode; remove all widgets besides the titlebar.
         while( m_widgets.size() > 1 )
         {
            m_widgets.removeElementAt( 1 );
         }
      }
      
      switch( newState )
      {
      // Clearing all checksum flags makes the next onTick in ST_CHECKSUM start a new check.
      case ST_CHECKSUM:
         m_checksumDone = false;
         m_checksumPassed = false;
         m_checksumInProgress = false;
         m_checksumError = null;
         this.createTextOnlyLayout( GluUtil.getString( R.string.IDS_CHECKSUM ) );
         break;
      case ST_DOWNLOAD_PROMPT:
         String    dlPromptMsg = "";
         
         // m_state still holds the old state here, since it changes only after this switch, so the
         // checksum error is prefixed only when arriving from the checksum screen.
         if( m_state == ST_CHECKSUM && m_checksumError != null )
         {
            dlPromptMsg += (m_checksumError + "\n");
         }
         
         // The format receives the full resource size as a kilobyte string.
         dlPromptMsg += String.format( GluUtil.getString( R.string.IDS_DOWNLOAD_PROMPT ), 
                                    GluUtil.getKilobyteString( GameLet.RES_FILE_SIZE_TO_USE ) );
         this.createPromptLayout( dlPromptMsg,
                  WIDGET_ID_DOWNLOAD_TO_DISK, GluUtil.getString( R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY ),
                  WIDGET_ID_DOWNLOAD_TO_SDCARD, GluUtil.getString( R.string.IDS_DOWNLOAD_OPTION_SD_CARD ) );
         break;
      case ST_DOWNLOADING:
         // A recorded previous download means resuming, so progress starts at the current file
         // size from getResFileSize; otherwise at 0.
         if( GluDownloadResMgr.instance.m_mainResFileDownloaded )
         {
            m_bytesDownloaded = getResFileSize();
         }
         else
         {
            m_bytesDownloaded = 0;
         }
         
         this.createTextOnlyLayout( 
                  String.format( GluUtil.getString( R.string.IDS_DOWNLOADING ), 
                           GluUtil.getBytesStringNice( m_bytesDownloaded ), 
                           GluUtil.getBytesStringNice( GameLet.RES_FILE_SIZE_TO_USE )  ));
         
         // Paths follow m_downloadToDisk, which the state that leads here sets first.
         if( m_downloadToDisk )
         {
            m_downloadFilename   =  GluUtil.getDiskFilename();
            m_tempFilename       =  GluUtil.getTempDiskFilename();
         }
         else
         {
            m_downloadFilename   =  GluUtil.getSDCardFilename();
            m_tempFilename       =  GluUtil.getTempSDCardFilename();
         }
         
         // All result flags are reset before the download starts, so results left from an earlier
         // attempt cannot end this one on the first tick.
         m_downloadError = null;
         m_downloadDone = false;
         m_downloadFailed = false;
         m_downloadCancelled = false;
         
         
         // kick off the download; progress is tracked in onTick()
         GluDownloadResMgr.instance.downloadResFile();
         break;
      case ST_PREPARING:
         // display a preparing message for PREPARING_TIMER ms, then re-run the checksum
         m_preparingTimer = PREPARING_TIMER;
         this.createTextOnlyLayout( GluUtil.getString( R.string.IDS_PREPARING) );
         break;
      case ST_DOWNLOAD_OPTIONAL_PROMPT:
         // The prompt text receives the app name, the formats, the file count and the total
         // optional size in kilobytes; its three buttons use the three-button layout.
         dlPromptMsg =  String.format( GluUtil.getString( R.string.IDS_OPTIONAL_DOWNLOAD_PROMPT ),
                  GluUtil.getString( R.string.app_name ),
                  GluUtil.getOptionalFileFormats(),
                  GluUtil.getOptionalFileCount(),
                  GluUtil.getKilobyteString( GluUtil.getTotalOptionalDownloadSize() )  
                           );
                  
         this.createPromptLayout( dlPromptMsg,
                  WIDGET_ID_OPTIONAL_YES, GluUtil.getString( R.string.IDS_YES ),
                  WIDGET_ID_OPTIONAL_NOTNOW, GluUtil.getString( R.string.IDS_NOTNOW ),
                  WIDGET_ID_OPTIONAL_NEVER, GluUtil.getString( R.string.IDS_NEVER ) );
         break;
      case ST_DOWNLOADING_OPTIONAL:
         this.createTextOnlyLayout( GluUtil.getString( R.string.IDS_PLEASE_WAIT) );
         
         // Optional downloads set only a temp path next to the resource file; m_downloadFilename
         // keeps its earlier value.
         m_tempFilename = GluUtil.getTempFilenameRelativeToResFile().getAbsolutePath();
         
         m_downloadError = null;
         m_downloadDone = false;
         m_downloadFailed = false;
         m_downloadCancelled = false;
         
         
         // kick off the download; progress is tracked in onTick()
         GluDownloadResMgr.instance.downloadOptionalFiles();
         break;
      case ST_DOWNLOAD_OPTIONAL_ERROR:
         // m_downloadError holds whatever was stored when the optional download failed.
         this.createPromptLayout( m_downloadError, 
                  WIDGET_ID_OPTIONAL_RETRY_YES, GluUtil.getString( R.string.IDS_RETRY ), 
                  WIDGET_ID_OPTIONAL_RETRY_NO, GluUtil.getString( R.string.IDS_NOTNOW ) );
         break;
      case ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT:
         this.createPromptLayout( GluUtil.getString( R.string.IDS_OPTIONAL_DOWNLOAD_NEVER_PROMPT ),
                  WIDGET_ID_OPTIONAL_NEVER_YES, GluUtil.getString( R.string.IDS_YES ), 
                  WIDGET_ID_OPTIONAL_NEVER_NO, GluUtil.getString( R.string.IDS_NO ) );
         break;
      case ST_DOWNLOAD_ERROR:
         // Shows m_downloadError, set by the checksum path, by the SD card checks, or during a
         // failed download.
         this.createPromptLayout( m_downloadError,
                  WIDGET_ID_RETRY_YES, GluUtil.getString( R.string.IDS_RETRY ), 
                  WIDGET_ID_RETRY_NO, GluUtil.getString( R.string.IDS_EXIT ) );
         break;
      case ST_DOWNLOAD_RESUME:
         String     dstStr;
         // The resume prompt names the recorded destination.
         if( m_downloadToDisk )
         {
            dstStr =  GluUtil.getString( R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY );
         }
         else
         {
            dstStr =  GluUtil.getString( R.string.IDS_DOWNLOAD_OPTION_SD_CARD );
         }
         this.createPromptLayout( 
                  String.format( GluUtil.getString( R.string.IDS_DOWNLOAD_RESUME_PROMPT ), dstStr ),
                  WIDGET_ID_RESUME, GluUtil.getString( R.string.IDS_RESUME ),
                  WIDGET_ID_RESTART, GluUtil.getString( R.string.IDS_RESTART ) );
         break;
      case ST_DOWNLOAD_RESTART_CONFIRM:
         this.createPromptLayout( 
                  GluUtil.getString( R.string.IDS_RESTART_CONFIRM ),
                  WIDGET_ID_START_OVER_YES, GluUtil.getString( R.string.IDS_YES ),
                  WIDGET_ID_START_OVER_NO, GluUtil.getString( R.string.IDS_NO ) );
         break;
      case ST_PLAY_DELETE_PROMPT:
         this.createPromptLayout( 
                  GluUtil.getString( R.string.IDS_PLAY_OR_DELETE_PROMPT ),
                  WIDGET_ID_PLAY, GluUtil.getString( R.string.IDS_PLAY ),
                  WIDGET_ID_DELETE, GluUtil.getString( R.string.IDS_DELETE ) );
         break;
      case ST_DELETE_CONFIRM:
         // When optional files take space, a second line with their size in kilobytes is added; 0
         // leaves only the main-file line.
         int spc = GluDownloadResMgr.instance.optionalResourceSpaceUsed();
         this.createPromptLayout( 
                  String.format( GluUtil.getString( R.string.IDS_DELETE_CONFIRM ), GluUtil.getKilobyteString( GameLet.RES_FILE_SIZE_TO_USE ) ) + 
                  ((spc == 0) ? "" : ("\n"+String.format( GluUtil.getString( R.string.IDS_OPTIONAL_DOWNLOAD_DELETE_NOTE ), GluUtil.getKilobyteString( spc )) )),
                  WIDGET_ID_DELETE_YES, GluUtil.getString( R.string.IDS_YES ),
                  WIDGET_ID_DELETE_NO, GluUtil.getString( R.string.IDS_NO ) );
         break;
      case ST_DELETE_MESSAGE:
         // delete the optional files and the resource file on disk
         
         boolean           success = false;
         // Only the disk file is deleted; the play-or-delete prompt that leads here is offered
         // only when resourceIsOnDisk was true.
         File                 fd = new File( GluUtil.getDiskFilename() );
         
         // An exception from deleting optional files skips the main delete and leaves success
         // false, which shows the failure text; otherwise success reflects only File.delete on the
         // main file.
         try
         {
            GluDownloadResMgr.instance.deleteOptionalFiles();
            success = fd.delete();
         }
         catch( Exception exc ) { }
         
         if( success )
         {
            m_deleteMessage = GluUtil.getString( R.string.IDS_DELETE_SUCCESS );
         }
         else
         {
            m_deleteMessage = GluUtil.getString( R.string.IDS_DELETE_FAILED );
         }
         
         this.createTextOnlyLayout( m_deleteMessage );
         
         break;
      case ST_PLAY:
         // The game is started as part of entering ST_PLAY; onTick does nothing further in that
         // state.
         GameLet.instance.startGame();
         
         break; 
      case ST_EXIT:
         // Leaving the app; onTick has no case for ST_EXIT and logs it as unhandled if ticks
         // continue.
         GameLet.instance.finishApp();
         break;
      default:
         Debug.log( "newState() unhandled state: "+newState );
         break;
      } // inner change state case
      
      // state change updates that wish to apply any state-specific layout changes should
      // make sure to overwrite the contents of this variable.
      String tooltipString = null;
      
      // apply state-specific tooltip to this screen
      if( newState == ST_DOWNLOAD_PROMPT || newState == ST_DOWNLOAD_OPTIONAL_PROMPT )
      {
         tooltipString = GluUtil.getString( R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP );
      }
      else if( newState == ST_DOWNLOADING || newState == ST_DOWNLOADING_OPTIONAL )
      {
         tooltipString = GluUtil.getString( R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP )+" "+
                         GluUtil.getString( R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM );
      }
      
      if( tooltipString != null )
      {
         // In large-ad states the tooltip sits at the top with half padding; otherwise it sits
         // below the titlebar with full padding. Example: padding 20 and a titlebar 40 high put it
         // at y 60; a large-ad state puts it at y 10.
         int tooltipY = isLargeAdState(newState) ? 0 : m_titlebarImg.getIntrinsicHeight();
         int padding = (tooltipY == 0) ? (TOOLTIP_PADDING>>1) : TOOLTIP_PADDING;
         GluTooltip tooltip = new GluTooltip( tooltipString );
         // Right-aligned at GluUtil.getScreenWidth minus the icon width and padding and sized to
         // the icon; GluTooltip widens its touch area around these bounds.
         tooltip.setBounds( GluUtil.getScreenWidth() - m_tooltipImg.getIntrinsicWidth() - padding, 
                            tooltipY + padding, 
                            m_tooltipImg.getIntrinsicWidth(), m_tooltipImg.getIntrinsicHeight() );
         m_widgets.addElement( tooltip );
      }
      
      
      // The states change only after the layout is built, so the cases above still see the old
      // state in m_state.
      m_prevState = m_state;
      m_state = newState;
      
      // apply general state-related adstate transition
      if( isLargeAdState(m_state) )
      {
         // Large-ad states shrink or move the text area to make room for the ad; all other states
         // hide it.
         GluAds.setAdState( GluAds.ADSTATE_AD_LARGE );
         // shrink the text area to make room for the ad view
         this.adjustTextLayoutForAd();
      }
      else
      {
         GluAds.setAdState( GluAds.ADSTATE_NONE );
      }
   }

   
   /** returns whether or not the given state will place the download ad in a large area at the top of the screen. */
   private boolean isLargeAdState( int state )
   {
      // Used both for the ad state and for tooltip placement in newState.
      return (state == ST_DOWNLOADING ||              state == ST_PREPARING ||            state == ST_DOWNLOADING_OPTIONAL);
   }
   

   /**
    * Returns the bottom edge of widget 0, the titlebar, where layouts start, or 0 with no widgets.
    * m_dy is inclusive, so a titlebar 40 high at y 0 gives 39.
    */
   public int getUsableY()
   {
      return (m_widgets.size() == 0) ? 0 : m_widgets.elementAt( 0 ).m_dy;
   }
   
   
   /**
    * Text fills from usableY down to two thirds of the remaining height; two buttons split the
    * width in half, each inset by MARGIN on both sides. Example: width 480, height 800, usableY 39
    * and MARGIN 6 put the buttons at y 39 + 761*2/3 = 546, each 228 wide, at x 6 and 246.
    */
   public void createPromptLayout( String msg, int b1ID, String b1str, int b2ID, String b2str )
   {
      int         usableY = getUsableY();
      int  buttonYpos = usableY + (m_screenHeight - usableY)*2/3;
      int  buttonDX = m_screenWidth>>1;

      
      // prompt text
      GluTextArea    gta = new GluTextArea( msg );
      gta.setBounds( MARGIN, usableY, m_screenWidth-(MARGIN<<1), buttonYpos-usableY );
      m_widgets.addElement( gta );
      
      // buttons
      
      GluButton gb   =  new GluButton( b1str, b1ID ); 
      // A height of 0 is replaced by the button image height in GluButton.setBounds.
      gb.setBounds( MARGIN, buttonYpos, buttonDX-(MARGIN<<1),0  );
      m_widgets.addElement( gb );
      
      gb = new GluButton( b2str, b2ID );
      gb.setBounds( MARGIN+buttonDX, buttonYpos, buttonDX-(MARGIN<<1), 0 );
      m_widgets.addElement( gb );
   }
   
   /**
    * Same split with three buttons, each a third of the width. Example: width 480 and MARGIN 6
    * give a 160 step, buttons 148 wide at x 6, 166 and 326.
    */
   public void createPromptLayout( String msg, int b1ID, String b1str, int b2ID, String b2str,  int b3ID, String b3str )
   {
      int         usableY = getUsableY();
      int  buttonYpos = usableY + (m_screenHeight - usableY)*2/3;
      int  buttonDX = m_screenWidth/3;

      
      // prompt text
      GluTextArea    gta = new GluTextArea( msg );
      gta.setBounds( MARGIN, usableY, m_screenWidth-(MARGIN<<1), buttonYpos-usableY );
      m_widgets.addElement( gta );
      
      // buttons
      GluButton gb   =  new GluButton( b1str, b1ID ); 
      gb.setBounds( MARGIN, buttonYpos, buttonDX-(MARGIN<<1),0  );
      m_widgets.addElement( gb );
      
      gb = new GluButton( b2str, b2ID );
      gb.setBounds( MARGIN+buttonDX, buttonYpos, buttonDX-(MARGIN<<1),0  );
      m_widgets.addElement( gb );
      
      gb = new GluButton( b3str, b3ID );
      gb.setBounds( (buttonDX<<1)+MARGIN, buttonYpos, buttonDX-(MARGIN<<1),0  );
      m_widgets.addElement( gb );
   }
   
   
   /**
    * The text spans all the height below the titlebar, so its lines are centered vertically in
    * that space.
    */
   public void createTextOnlyLayout( String msg )
   {
      int         usableY = getUsableY();
      
      // prompt text
      GluTextArea    gta = new GluTextArea( msg );
      gta.setBounds( MARGIN, usableY, m_screenWidth-(MARGIN<<1), m_screenHeight-usableY );
      m_widgets.addElement( gta );
   }
   
   /**
    * Acts only when widget 1 is a text area, as after createTextOnlyLayout; the text area moves to
    * the top and spans the full height minus the ad in portrait, or one FONT_SIZE line in
    * landscape.
    */
   public void adjustTextLayoutForAd( )
   {
      if( m_widgets.size() >= 2 && 
          m_widgets.elementAt( 1 ) instanceof GluTextArea )
      {
         GluTextArea gta = (GluTextArea)m_widgets.elementAt( 1 );
         if( GluUtil.isPortraitMode() )
         {
            gta.setBounds( 0,0, m_screenWidth, m_screenHeight - GluAds.m_adHeight );
         }
         else
         {
            gta.setBounds( 0,0, m_screenWidth, FONT_SIZE );
         }
         
         // only replace the titlebar with a warning marquee if the ad is big enough
         
         if( GluAds.m_adHeight > 150 )
         {
            // For an ad taller than 150 pixels the titlebar at index 0 is removed, so the text
            // area moves to index 0 and a marquee is appended; the next newState then clears the
            // list because index 0 is no longer a titlebar.
            m_widgets.removeElementAt( 0 );
            
            GluMarquee      gm = new GluMarquee( GluUtil.getString( R.string.IDS_ADS_TAPPING_IS_SAFE ));
            // y puts the marquee one text line above the ad, measured from
            // GluUtil.getScreenHeight.
            int             y = GluUtil.getScreenHeight()-GluAds.m_adHeight-FONT_SIZE;
            gm.setBounds( 0, y, GluUtil.getScreenWidth(), y+FONT_SIZE );
            m_widgets.addElement( gm );
         }
      }
   }
   
   
   /**
    * Only buttons and tooltips become the active widget; clicks on other widgets are dropped. A
    * second click before the next tick replaces the first.
    */
   public void onWidgetClicked( GluWidget w )
   {
      if( w != null && (w instanceof GluButton ||
          w instanceof GluTooltip) )
      {
         m_activeWidget = w;
      }
   }
   
   
   // misc. actions ---------------------------------------------------------------------
   
   public void checkResourceFile( )
   {
      // Runs synchronously, testing disk, SD card and then the alternate SD path, and checksums
      // only the first path that exists, so a bad disk file fails the check even if an SD card
      // holds a good copy. performChecksum returns null on success or an error message; no file at
      // any path leaves success false and no message.
      boolean     success = false;
      m_checksumError = null;
      m_checksumInProgress = true;

      String               testPath = GluUtil.getDiskFilename();
      File                 testFile = new File( testPath );

      Debug.log( "testing: "+testPath+"   exists="+testFile.exists() );
      
      if( testFile.exists() )
      {
         m_checksumError = GluUtil.performChecksum( testFile );
         if( m_checksumError == null )
         {
            success = true;
         }
         else
         {
            success = false;
         }
      }
      else
      {
         testPath =  GluUtil.getSDCardFilename();
         testFile = new File( testPath );

         Debug.log( "testing: "+testPath+"   exists="+testFile.exists() );
         
         if( testFile.exists() )
         {
            m_checksumError = GluUtil.performChecksum( testFile );
            if( m_checksumError == null )
            {
               success = true;
            }
            else
            {
               success = false;
            }
         }
         else
         {
            testPath =  GluUtil.getAltSDCardFilename();
            testFile = new File( testPath );
            
            Debug.log( "testing: "+testPath+"   exists="+testFile.exists() );
            
            if( testFile.exists() )
            {
               m_checksumError = GluUtil.performChecksum( testFile );
               if( m_checksumError == null )
               {
                  success = true;
               }
               else
               {
                  success = false;
               }

               // at this point we've actually found the existence of the old alternate path
               
               if( success )
               {
                  m_usesAltSDCardPath = true;
               }
            }
         }
      }
      
      // Result flags are set last; onTick reads m_checksumDone on the next tick.
      m_checksumPassed = success;
      m_checksumDone = true;
      m_checksumInProgress = false;
   }
   
 
   
   // event handlers ---------------------------------------------------------------------
   
   public boolean onTouchEvent( MotionEvent event )
   {
      // Always returns true so the view keeps receiving the gesture. Touch-down presses every
      // widget under the point; touch-up releases those under the point, which report a click if
      // they were pressed, and clears the rest, so sliding off a button before release does not
      // click.
      int        x = (int)event.getX();
      int        y = (int)event.getY();

      switch( event.getAction() )
      {
      case MotionEvent.ACTION_DOWN:
         m_pointerLatched = true;
         
         for( int i=0; i<m_widgets.size(); i++ )
         {
            if( m_widgets.elementAt( i ).containsCoords( x, y ) )
            {
               // Overlapping widgets all receive the press.
               m_widgets.elementAt( i ).pointerPressed( x, y );
            }
         }
         
         break;
         
      case MotionEvent.ACTION_UP:
         for( int i=0; i<m_widgets.size(); i++ )
         {
            if( m_widgets.elementAt( i ).containsCoords( x, y ) )
            {
               m_widgets.elementAt( i ).pointerReleased( x, y );
            }
            else
            {
               m_widgets.elementAt( i ).pointerReleasedElsewhere();
            }
         }
         break;
      }
      
      return true;
   }
   
   
   /**
    * Consumes every key-down by returning true; only key-up is acted on.
    */
   public boolean onKeyDown( int keyCode, KeyEvent event )
   {
      Debug.log( "ResFileDownloadView.onKeyDown("+keyCode+")" );
      
      return true;
   }
   
    
   public boolean onKeyUp( int keyCode, KeyEvent event )
   {
      Debug.log( "ResFileDownloadView.onKeyUp("+keyCode+")" );
      
      // Back sets a flag that the next onTick reads and clears.
      if( keyCode == KeyEvent.KEYCODE_BACK )
      {
          m_backPressed = true;
      }
      
      return true;
   }
   
   
   
   // drawing ---------------------------------------------------------------------
   
   public void onDraw( Canvas g )
   {
      // One tick runs before drawing with the elapsed milliseconds, so state changes appear in the
      // same frame and the update rate follows the redraw rate.
      long	curTime = System.currentTimeMillis();
      onTick( (int)(curTime - m_lastTickTime) );
      m_lastTickTime = curTime;
      
      // Portrait scales the logo to full width keeping its aspect and centers it vertically;
      // landscape scales it to the height minus 60 and centers it both ways. Example: a 480x800
      // portrait screen with a 200x100 logo gives 480x240 at y 280.
      if( m_screenHeight > m_screenWidth )
      {
         // portrait
         int scaledW = m_screenWidth;
         int scaledH = scaledW * m_mutedLogoImg.getIntrinsicHeight() / m_mutedLogoImg.getIntrinsicWidth();
         int  y = (m_screenHeight-scaledH)>>1;
         m_mutedLogoImg.setBounds( 0, y, scaledW, y+scaledH );
      }
      else
      {
         int scaledH = m_screenHeight - 60;
         int scaledW = scaledH * m_mutedLogoImg.getIntrinsicWidth() / m_mutedLogoImg.getIntrinsicHeight();
         int  x = (m_screenWidth-scaledW)>>1;
         int  y = (m_screenHeight-scaledH)>>1;
         m_mutedLogoImg.setBounds( x, y, x+scaledW, y+scaledH );
      }
      
      m_mutedLogoImg.draw( g );
      
      // Widgets are drawn in list order, so later ones paint over earlier ones.
      for( int i=0; i<m_widgets.size(); i++ )
      {
         m_widgets.elementAt( i ).draw( g );
      }

      // Schedules the next frame, 100 ms later while m_downloadThread is set and 10 ms otherwise,
      // which keeps onTick running for as long as the view is drawn.
      if (GluDownloadResMgr.instance.m_downloadThread != null) {
			postInvalidateDelayed(100);
		} else {
			postInvalidateDelayed(10);
		}
   }
   
   
   // gluwidget base struct ---------------------------------------------------------------------------
   
   public static abstract class GluWidget
   {
      /**
       * Base of all widgets: bounds as inclusive corners, a press flag and an id, with subclasses
       * supplying tick and draw and the parent receiving clicks.
       */
      public ResFileDownloadView m_parent;
      
      public int pointerX = 0;
      public int pointerY = 0;
      /**
       * True between a press inside the widget and the next release; buttons draw their selected
       * images while it is set.
       */
      public boolean pointerActive = false;
      
      public abstract void tick( int elapseMS );
      public abstract void draw( Canvas g );
      
      /**
       * m_x, m_y are the top-left corner and m_dx, m_dy the bottom-right corner, both inclusive,
       * as set by setBounds.
       */
      public int m_x = 0;
      public int m_y = 0;
      public int m_dx = 0;
      public int m_dy = 0;

      /** we want the 'activate' rectangle to be bigger than the image by this multiplier */
      public float  m_boundsOverreachFactor = 1.0f;
      public int    m_widgetID;

      public GluWidget( ResFileDownloadView parent, int widgetID )
      {
         m_parent = parent;
         m_widgetID = widgetID;
      }
      
      public void pointerPressed( int x, int y )
      {
         pointerActive = true;
      }

      /**
       * A release counts as a click only after a press on this same widget.
       */
      public void pointerReleased( int x, int y )
      {
         if( pointerActive )
         {
            m_parent.onWidgetClicked( this );
         }
         pointerActive = false;
      }
      
      public void pointerReleasedElsewhere( )
      {
         pointerActive = false;
      }

      
      /**
       * Stores inclusive far corners. Example: x 6 and w 228 give m_dx 233, and a height of 0
       * gives m_dy = y - 1.
       */
      public void setBounds( int x, int y, int w, int h )
      {
         m_x    =  x;
         m_y    =  y;
         m_dx   =  x+w-1;
         m_dy   =  y+h-1;
      }
      
      /**
       * With factor 1 the inclusive rectangle is tested; otherwise each side is pushed out by half
       * the extra span. Example: a span of 63 with factor 2 gives (126>>1) - (63>>1) = 32 extra
       * pixels on each side.
       */
      public boolean containsCoords( int x, int y )
      {
         if( m_boundsOverreachFactor == 1.0f )
         {
            if( x >= m_x && x <= m_dx &&
               y >= m_y && y <= m_dy )
            {
               return true;
            }
         }
         else
         {
            int   xOff = (((int)((m_dx - m_x) * m_boundsOverreachFactor)>>1)-((m_dx-m_x)>>1));
            int   yOff = (((int)((m_dy - m_y) * m_boundsOverreachFactor)>>1)-((m_dy-m_y)>>1));
              
            if( x >= m_x-xOff && x <= m_dx+xOff &&
                y >= m_y-yOff && y <= m_dy+yOff )
            {
               return true;
            }
         }
         
         return false;
      }
      
      public int getID( )
      {
         return m_widgetID;
      }
      
      public void drawImage( Canvas g, Drawable d, int x, int y )
      {
         drawImage( g, d, x, y, false );
      }
      
      /**
       * With right set, x is the right edge and the image is shifted left to end there; bounds end
       * at width - 1 and height - 1.
       */
      public void drawImage( Canvas g, Drawable d, int x, int y, boolean right )
      {
         if( right )
         {
            x -= d.getIntrinsicWidth()-1;
         }
         
         d.setBounds( x, y, x + d.getIntrinsicWidth()-1, y + d.getIntrinsicHeight()-1 );
         d.draw( g );
      }
      
      /**
       * Scales around the unscaled box: each side moves out by half the growth, or in for a factor
       * below 1. Example: a 40-pixel icon at 1.25 gives (50>>1) - 20 = 5 pixels on each side.
       */
      public void drawImageScaled( Canvas g, Drawable d, int x, int y, float scaleFactor )
      {
         int   dx = d.getIntrinsicWidth();
         int   dy = d.getIntrinsicHeight();
         
         int   xOff = (((int)(dx*scaleFactor)>>1)-(dx>>1));
         int   yOff = (((int)(dy*scaleFactor)>>1)-(dy>>1));
         
         d.setBounds( x-xOff, y-yOff, x+dx-1+xOff, y+dy-1+yOff );
         d.draw( g );
      }
   } // widget base struct
   
   
   /**
    * Top bar that tiles the titlebar image across its width and draws the app name left-aligned
    * and vertically centered.
    */
   public static class GluTitlebar extends GluWidget
   {
      public String      m_label;
      public Paint       m_paint;
      
      public GluTitlebar( String label )
      {
         super( instance, WIDGET_ID_GENERIC );
         
         m_label = label;
         m_paint = instance.m_titlebarPaint;
      }
      
      public void setBounds( int x, int y, int w, int h )
      {
         // allow height to be whatever, but set it to the image-derived height of the titlebar
         super.setBounds( x,y,w,instance.m_titlebarImg.getIntrinsicHeight() );
      }
      
      public void tick( int elapseMS )
      {
      }

      public void draw( Canvas g )
      {
         if( instance != null )
         {
            Drawable       titlebarImg = instance.m_titlebarImg;
            int            segmentWidth = titlebarImg.getIntrinsicWidth()-1;
            
            // Tiles step by the image width minus one, so neighbours overlap by a pixel and the
            // last tile may extend past m_dx.
            for( int x=m_x; x<m_dx; x+=segmentWidth )
            {
               drawImage( g, titlebarImg, x, m_y );
            }
            // Baseline at the vertical middle plus half the text size, 10 pixels in from the left
            // edge.
            g.drawText( m_label, m_x+10, m_y + ((m_dy-m_y)/2) + m_paint.getTextSize()/2,  m_paint );
         }
      }
   } // titlebar class
   
   
   /**
    * Button built from left, center and right image slices with a wrapped, centered label; its id
    * is what onTick compares.
    */
   public static class GluButton extends GluWidget
   {
      public String      m_label;
      /** cached info from our bounds and the label-string to wrap address this specific wrap width */
      public Vector<String>   m_wrappedLabel;
      
      public Paint       m_paint;
      
      /**
       * The id-less form gets WIDGET_ID_GENERIC, which no onTick branch matches.
       */
      public GluButton( String label )
      {
         super( instance, WIDGET_ID_GENERIC );
         
         m_label = label;
         m_paint = instance.m_buttonPaint;
      }
      
      public GluButton( String label, int widgetID )
      {
         super( instance, widgetID );
         
         m_label = label;
         m_paint = instance.m_buttonPaint;
      }
      
      /**
       * Height always comes from the left slice image, and the label is rewrapped for the given
       * width here, so setBounds must run before draw.
       */
      public void setBounds( int x, int y, int w, int h )
      {
         super.setBounds( x,y,w,instance.m_buttonImgL.getIntrinsicHeight() );
         
         m_wrappedLabel = GluUtil.wrapText( m_label, w, m_paint );
      }

      public void tick( int elapseMS )
      {
      }

      public void draw( Canvas g )
      {
         if( instance != null )
         {
            Drawable       leftImg = instance.m_buttonImgL;
            Drawable       centerImg = instance.m_buttonImgC;
            Drawable       rightImg = instance.m_buttonImgR;
            
            if( pointerActive )
            {
               leftImg  = instance.m_buttonSelectedImgL;
               centerImg= instance.m_buttonSelectedImgC;
               rightImg=  instance.m_buttonSelectedImgR;
            }
            
            // Slices step by the image width minus one: left at m_x, centers while another still
            // fits before m_dx, right ending at m_dx.
            int            segmentWidth = leftImg.getIntrinsicWidth()-1;
            drawImage( g, leftImg, m_x, m_y );
            
            for( int x=m_x+segmentWidth; x+segmentWidth<m_dx; x+=segmentWidth )
            {
               drawImage( g, centerImg, x, m_y );
            }
            
            drawImage( g, rightImg, m_dx, m_y, true );
            
            // iterate through each wrap line in our label, justifying in the center of the button
            float       height = m_paint.getTextSize();
            int         numLines = m_wrappedLabel.size();
            // Line i is drawn at the middle plus (i + 0.5) text heights, so the first line sits
            // just below center and further lines go downward.
            float       startY = m_y+((m_dy-m_y)/2);
            
            for( int i=0; i<numLines; i++ )
            {
               g.drawText( m_wrappedLabel.elementAt( i ), m_x + ((m_dx-m_x)/2), i*height + startY + height/2,  m_paint );
            }
         }
      }
   } // button class
   
   
   /**
    * Wrapped, horizontally centered text block; onTick replaces its text to show download
    * progress.
    */
   public static class GluTextArea extends GluWidget
   {
      public String      m_text;
      /** cached info from our bounds and the text-string to wrap address this specific wrap width */
      public Vector<String>   m_wrappedText;
      
      public Paint       m_paint;
      
      public GluTextArea( String text )
      {
         super( instance, WIDGET_ID_GENERIC );
         
         m_text = text;
         m_paint = instance.m_textAreaPaint;
      }
      
      public void setBounds( int x, int y, int w, int h )
      {
         super.setBounds( x,y,w,h );
         m_wrappedText = GluUtil.wrapText( m_text, w, m_paint );
      }
      
      /**
       * Rewraps at the current width m_dx - m_x, which is one less than the width passed to
       * setBounds.
       */
      public void setText( String text )
      {
         m_text = text;
         m_wrappedText = GluUtil.wrapText( m_text, m_dx-m_x, m_paint );
      }

      public void tick( int elapseMS )
      {
      }

      public void draw( Canvas g )
      {
         float       height = m_paint.getTextSize();
         int         numLines = m_wrappedText.size();
         // Lines are placed like a button's label: from the vertical middle, half a text height
         // down, then one text height per line.
         float       startY = m_y+((m_dy-m_y)/2);
         
         for( int i=0; i<numLines; i++ )
         {
            g.drawText( m_wrappedText.elementAt( i ), m_x + ((m_dx-m_x)/2), i*height + startY + height/2,  m_paint );
         }
      }
   } // textarea class
   
   
   /**
    * Pulsating icon with a touch area twice its size; onTick opens its title and text in a dialog
    * when it sees WIDGET_ID_TOOLTIP.
    */
   public static class GluTooltip extends GluWidget
   {
      /**
       * Length of one pulse cycle in milliseconds.
       */
      private static final int      FULL_TOOLTIP_PULSATE_TIME = 1000;
      
      public String	m_popupTitle;
      public String	m_popupText;
      public float     m_scaleFactor;
      
      public int       m_elapsedTime = 0;
      
      public GluTooltip( String text )
      {
         super( instance, WIDGET_ID_TOOLTIP );
         
         m_scaleFactor = 1.0f;
         
         m_popupTitle = GluUtil.getString( R.string.IDS_TOOLTIP_TITLE );
         m_popupText = text;
         
         // make the touch area larger than the icon
         m_boundsOverreachFactor = 2.0f;
      }
      
      public String getTitle( )
      {
         return m_popupTitle;
      }
      
      public String getText( )
      {
         return m_popupText;
      }
      
      
      /**
       * Maps time within the cycle to a scale: it rises to 1.125 at 250 ms, returns to 1 at 500,
       * dips to 0.875 at 750 and returns at 1000. Example: 100 ms gives 1 + 100/2000 = 1.05, and
       * 600 ms gives 1 - 100/2000 = 0.95.
       */
      public void tick( int elapseMS )
      {
         m_elapsedTime += elapseMS;
         m_elapsedTime %= FULL_TOOLTIP_PULSATE_TIME;
         
         if( m_elapsedTime < FULL_TOOLTIP_PULSATE_TIME/2 )
         {
            int etTmp = m_elapsedTime;
            if( etTmp > FULL_TOOLTIP_PULSATE_TIME/4 )
            {
               etTmp = FULL_TOOLTIP_PULSATE_TIME/2 - etTmp;
            }
            m_scaleFactor = 1.0f + ((float)etTmp/(FULL_TOOLTIP_PULSATE_TIME*2));
         }
         else
         {
            int etTmp = m_elapsedTime - FULL_TOOLTIP_PULSATE_TIME/2;
            if( etTmp > FULL_TOOLTIP_PULSATE_TIME/4 )
            {
               etTmp = FULL_TOOLTIP_PULSATE_TIME/2 - etTmp;
            }
            m_scaleFactor = 1.0f - ((float)etTmp/(FULL_TOOLTIP_PULSATE_TIME*2));
         }
      }

      public void draw( Canvas g )
      {
         if( instance != null )
         {
            Drawable       img = instance.m_tooltipImg;
            LightingColorFilter      cf = instance.m_tooltipColorFilter;
            // The filter is set only for this draw and removed right after.
            img.setColorFilter( cf );
  
            drawImageScaled( g, img, m_x,m_y, m_scaleFactor );
            
            img.setColorFilter( null );
         }
      }
   } // tooltip class
   
   
   /**
    * One-line text that scrolls left in a loop when wider than its box, pausing REPEAT_DELAY ms
    * before each cycle; otherwise drawn still.
    */
   public static class GluMarquee extends GluWidget
   {
      public static final int REPEAT_DELAY = 1*1000;
      
      public String	m_text;
      public int     m_textWidth;
      public int     m_delayTimer = REPEAT_DELAY;
      public int     m_offset = 0;
      public int     m_cycleTimeElapsed = 0;

      /**
       * Base values the constructor converts through GluUtil.factorRelativeToG1 into
       * PIXELS_PER_SECOND and PIXELS_BETWEEN_REPEAT.
       */
      public final int  g1_PIXELS_PER_SECOND = 30;
      public final int  g1_PIXELS_BETWEEN_REPEAT = 100;
      
      public int        PIXELS_PER_SECOND = 0;
      public int        PIXELS_BETWEEN_REPEAT = 0;
      
      public Paint      m_paint;
      public Paint      m_paintNonMarquee;
      
      public GluMarquee( String text )
      {
         super( instance, WIDGET_ID_GENERIC );
         
         setPixelsPerSecond( g1_PIXELS_PER_SECOND );
         setPixelsBetweenRepeat( g1_PIXELS_BETWEEN_REPEAT );
         
         m_paint = instance.m_marqueePaint;
         m_paintNonMarquee = instance.m_textAreaPaint;
         setText( text );
      }
      
      public void setText( String text )
      {
         m_text = text;
         m_textWidth = (int)GluUtil.getStringWidth( text, m_paint );
      }
      
      public void setPixelsPerSecond( int g1_pps )
      {
         PIXELS_PER_SECOND = GluUtil.factorRelativeToG1( g1_pps );
      }
      
      public void setPixelsBetweenRepeat( int g1_pbr )
      {
         PIXELS_BETWEEN_REPEAT = GluUtil.factorRelativeToG1( g1_pbr );
      }
      
      
      /**
       * Counts down the pause, then derives the offset from the time already spent in the cycle,
       * before this tick is added, so the first moving tick draws at 0. Example: at 30 pixels per
       * second, 2000 ms gives an offset of 60. Once the offset reaches the text width plus the
       * gap, the pause restarts.
       */
      public void tick( int elapseMS )
      {
         m_delayTimer -= elapseMS;
         
         if( m_delayTimer <= 0 )
         {
            // time to move the text position
            m_offset = (m_cycleTimeElapsed * PIXELS_PER_SECOND)/1000;
            
            m_cycleTimeElapsed += elapseMS;
            
            // once a full cycle has scrolled past, reset to the start and wait again
            if( m_offset >= m_textWidth + PIXELS_BETWEEN_REPEAT )
            {
               m_offset = 0;
               m_delayTimer = REPEAT_DELAY;
               m_cycleTimeElapsed = 0;
            }
         }
      }
      
      public void draw( Canvas g )
      {
         // Scrolls only when the text is wider than m_dx - m_x.
         boolean  isMarquee = ( m_textWidth > m_dx-m_x );
         
         if( isMarquee )
         {
            float       height = m_paint.getTextSize();
            
            g.save();
            // The clip keeps the text within the horizontal bounds; two copies spaced
            // PIXELS_BETWEEN_REPEAT apart let the second enter as the first leaves, so the loop
            // has no break.
            g.clipRect( m_x, 0, m_dx, GluUtil.getScreenHeight() );
            
            g.drawText( m_text, m_x - m_offset, m_y+height/2,  m_paint );
            g.drawText( m_text, m_x - m_offset + m_textWidth + PIXELS_BETWEEN_REPEAT, m_y+height/2,  m_paint );
            
            g.restore();
         }
         else
         {
            // the text fits, so just draw it centered horizontally.
            float       height = m_paintNonMarquee.getTextSize();
            g.drawText( m_text, (m_dx-m_x)/2, m_y+height/2,  m_paintNonMarquee );
         }
      }
   } // marquee class

}
