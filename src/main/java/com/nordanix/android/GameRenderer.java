package com.nordanix.android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{
	// CONSTANTS ////////////////////////////////////////////////////////
	public static final int sleepPerTick = 0;
	public static final int THROTTLEhZ = 25;
	/**
	 * Integer division, so 1000 / 25 gives a 40 ms frame budget.
	 */
	public static final int THROTTLEms = 1000 / THROTTLEhZ;
	public static final int MAX_TICK = 0;
	
	// VARIABLES ////////////////////////////////////////////////////////
	public static GameRenderer instance = null;
	/**
	 * Only reset once native init succeeds; until then ticks are not run, so a zero start cannot
	 * produce one huge first delta.
	 */
	public long lastTickTime = 0;
	public int width = 480;
	public int height = 320;
	public boolean m_appDone = false;
	
	// VARIABLES -- debug ///////////////////////////////////////////////
	public int numTicks = 0;
	
	// INTERNAL FLAGS ///////////////////////////////////////////////////
	public boolean m_hasSurface = false;
	
	// CONSTRUCTORS /////////////////////////////////////////////////////
	public GameRenderer()
	{
		instance = this;
	}
	
	/**
	 * Called by the system for every frame.  Handles a queued destroy,
	 * waits out a native suspend, throttles the frame rate and then
	 * ticks and draws the native game.
	 */
	public void onDrawFrame(GL10 gl)
	{
		// Once m_appDone is set this method never ticks again, so a queued destroy is acted on
		// exactly once.
		if(!m_appDone && GameLet.instance != null)
		{
			// See if we need to exit.
			if(GameLet.instance.m_destroyQueued)
			{
		    	GameLet.instance.destroyedFromAndroid = true;
		    	
		    	// The native side hears of the destroy before the activity finishes, so it can
		    	// shut down while the Java side still exists.
		    	GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_DESTROY);
		    	GameLet.instance.finishApp();
		    	
		    	// NOTE!!  Do NOT call onNativeDestroyed here -- it will
		    	// either be called by Android directly (on onDestroy)
		    	// or on the native from the destroyJNI function
		    	
		    	m_appDone = true;
			}else
			{
		    	EGL10 egl = (EGL10) EGLContext.getEGL();
		    	
		    	// eglGetError also clears the pending error, so the lost-context state is seen
		    	// once and then dropped with m_hasSurface.
		    	int eglerror = egl.eglGetError();
		    	if(eglerror != EGL11.EGL_CONTEXT_LOST && m_hasSurface)
		    	{
					// Make sure that the app is not paused
					// Don't freak if we wait too long -- we were
					// probably shut down and thus it doesn't matter.
		    		if(GameLet.instance.m_nativeSuspended)
		    		{
		    			int i = 0;
			    		// Gives up after six waits of 333 ms, about two seconds, and skips this
			    		// frame; the next frame starts the wait again.
			    		while(GameLet.instance.m_nativeSuspended)
			    		{
			    			// Wait a third of a second per try
		    				if(i == 6) return;
		    				GluUtil.sleep(1000 / 3);
		    				i++;
			    		}
		    		}
		    		
			    	// When a dialog box is up, we slow the game way down
			    	// to let the dialog have the CPU.
			    	int throttleHzToUse = (GluUtil.dialogVisible() ? 3 : THROTTLEhZ);
			    	// While a dialog is up this is 1000 / 3 = 333 ms per frame instead of 40 ms.
			    	int throttleMSToUse = (GluUtil.dialogVisible() ? 1000 / throttleHzToUse : THROTTLEms);
		    			
					if(GameLet.instance.m_JNIinit)
					{
						long curTime = System.currentTimeMillis();
						// On the first frame after init this is time since onSurfaceChanged, not
						// since a previous tick.
						long passTime = curTime - lastTickTime;
						
						passTime += sleepPerTick; // just in case.
						
						if(passTime < throttleMSToUse)
						{
							// Example: 15 ms since the last tick with a 40 ms budget sleeps 25 ms.
							long sleepTime = throttleMSToUse - passTime;
							GluUtil.sleep(sleepTime);
							
							// Bump us up to max to be fair.
							passTime = throttleMSToUse;
							
							// Read the clock again after sleeping so that the next frame measures
							// from now and the sleep is not counted twice.
							curTime = System.currentTimeMillis();
						}
						
						// The native side gets at least the budget in ms but can get more when a
						// frame runs late.
						GluJNI.tickAndDraw((int) passTime);
				        lastTickTime = curTime;
					}
					
					// Counts frames reaching this point even before native init, so it is not a
					// count of native ticks.
					numTicks++;
		    	}else
		    	{
		    		Debug.log("Context lost OR surface unavavilable.");
		    		// Once cleared, no ticks run until onSurfaceCreated sets this again.
		    		m_hasSurface = false;
		    	}
			}
		}

	}
	
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		Debug.log("~~ onSurfaceChanged(gl, " +
				  w + ", " + h + ")");
		
		this.width = w;
		this.height = h;
		
		
		
        // The native library is initialized on the first surface change.
		if(GameLet.instance != null && !GameLet.instance.m_JNIinit)
		{
        	// m_JNIinit is set only once init succeeds, so a failed init is tried again on the next
        	// surface change and no tick runs before then.
        	try
        	{
        		int jniError = 0;
        		
        		{
        			// Initialize the job to read the sub file
                    jniError = GluJNI.initResFileJ();
                    Debug.log("Resource file offset: " + jniError);

                    Debug.log("width=" + width +
                    		   "   height=" + height);
                    
                    Debug.printFreeMemory("before init");
                    
            	    // The native library takes this size in kilobytes, so this is 2 MB.
            	    int mspaceSize = 2048; // In KB, remember.

            	    // Init the native library.
            	    jniError = GluJNI.initNativeLibrary(width,
            	    									height,
            	    									mspaceSize,
                                                        GluUtil.charArrayToByteArray(GameLet.instance.m_locale.toCharArray(), true),
                                                        GluUtil.charArrayToByteArray(GameLet.instance.m_language.toCharArray(), true),
                                                        GluUtil.charArrayToByteArray(GameLet.instance.m_deviceID.toCharArray(), true),
                                                        GluUtil.charArrayToByteArray(GameLet.instance.m_versionMajor.toCharArray(), true),
                                                        GluUtil.charArrayToByteArray(GameLet.instance.m_versionMinor.toCharArray(), true),
                                                        GluUtil.charArrayToByteArray(GameLet.instance.m_versionMicro.toCharArray(), true),
                                                        GluUtil.charArrayToByteArray(GameLet.instance.m_platformVersion.toCharArray(), true));

                    Debug.printFreeMemory("after init");
        		}
        		
                // Only -506 and -505 have their own message; every other code, 0 included, goes to
                // the generic log line.
                if(jniError == -506) // applet instance could not be created
                {
                	Debug.log("ERROR: Could not create applet instance.");
            	    
                	// TODO throw -some- kind of error message to the user?
                }else
                if(jniError == -505) // mspace could not be set
                {
                	Debug.log("ERROR: Could not load mspace.");
                	
                	// TODO throw -some- kind of error message to the user?
                }else
                {
                	Debug.log("Native error: " + jniError);
                }
                
                // On failure lastTickTime is left as it was and the success line is not logged.
                if(jniError != 0)
                {
                	return;
                }
            	Debug.log("Native library loaded successfully!");
        	}catch(Exception e)
        	{
        		Debug.log("Exception: " + e);
        		e.printStackTrace();
            	
            	// Ouch.
            	throw new RuntimeException("Failed to load native libraries!");
        	}
        	
        	// Starts frame timing at init, so the first tick's delta is measured from here.
        	lastTickTime = System.currentTimeMillis();
        	GameLet.instance.m_JNIinit = true;
		}
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		m_hasSurface = true;
	}

}
