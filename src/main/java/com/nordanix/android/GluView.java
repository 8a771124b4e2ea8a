package com.nordanix.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Main OpenGL view for the game. Holds the link to the OpenGL renderer and
 * forwards key and touch input to the native side.
 */
public class GluView extends GLSurfaceView
{
	public static GluView instance = null;
	public GameRenderer m_renderer = null;
	
	public static int m_glVersionMinor;
	public static int m_glVersionMajor;
	/**
	 * Pressed-state flags for key codes 0 to 254; codes outside that range are never tracked and
	 * always reach the switch.
	 */
	public boolean[] keyStates = new boolean[255];
	public int m_colorDepth = 0;
	private int[] m_value = new int[1];
	
	/**
	 * Defaults to OpenGL ES 1.1 until something else sets these.
	 */
	static
	{
		GluView.m_glVersionMinor = 1;
		GluView.m_glVersionMajor = 1;
	}
	
	public GluView(Context context) {
		super(context);
	}
	
	public GluView(Context context, AttributeSet attrs)
	{
		// The attributes are not passed on, so XML attributes on this view are ignored apart from
		// the fixed id set here.
		super(context);
		setId(R.id.gameview);
	}
		
	public void init()
	{
		// Must run before input arrives; setRenderer may be called only once per view, so init
		// must not be repeated.
		GluView.instance = this;
		this.m_renderer = new GameRenderer();
		// Asks EGL for an RGB565 surface with a 16-bit depth buffer and no alpha or stencil.
		this.setEGLConfigChooser(5, 6, 5, 0, GameLet.GL_DEPTH_SIZE, GameLet.GL_STENCIL_SIZE);
		this.setRenderer(this.m_renderer);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		Debug.log("~~ onLayout(" + changed + ", " + left + ", " + top + ", "	+ right + ",  " + bottom + ")");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Debug.log("Calling setMeasuredDimension(" + this.getMeasuredWidth() + ", " + this.getMeasuredHeight() + ") in game");
		// Re-applies the size the superclass measured, so the game view takes the full space
		// offered.
		setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredHeight());
        
		// no ad offsets around the game view
        GluJNI.setAdOffsets(0, 0, 0, 0);
	}
	
	public void resetKeyStates()
	{
		for (int i = 0; i < this.keyStates.length; ++i)
		{
			this.keyStates[i] = false;
		}
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus)
	{
		Debug.log("~~ onWindowFocusChanged(" + hasWindowFocus + ")");
		super.onWindowFocusChanged(hasWindowFocus);
	}
		
	@Override
	public void onStartTemporaryDetach()
	{
		Debug.log("~~ onStartTemporaryDetach()");
		super.onStartTemporaryDetach();
	}

	@Override
	public void onFinishTemporaryDetach()
	{
		Debug.log("~~ onFinishTemporaryDetach()");
		super.onFinishTemporaryDetach();
	}

	@Override
	public void onDetachedFromWindow()
	{
		Debug.log("~~ onDetachedFromWindow()");
		super.onDetachedFromWindow();
	}

	@Override
	public void onAttachedToWindow()
	{
		Debug.log("~~ onAttachedToWindow()");
		super.onAttachedToWindow();
	}
	
	/**
	 * Capturing GL Context lost events when they're about to happen.
	 */
	@Override
	public void onWindowVisibilityChanged(int visibility)
	{
		Debug.log("~~ onWindowVisibilityChanged(" + visibility + ")");
		super.onWindowVisibilityChanged(visibility);
		
		// The native side is told only once it is ready; a GONE change before then sends nothing.
		if(GameLet.instance != null && !GameLet.instance.nativeNotReady())
		{
			if (visibility == View.GONE)
			{
				Debug.log("The system destroyed your GL textures. You will have to bring them back upon resuming from this.");
				// GL context lost
				GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_GL_TEXTURES_LOST);
			}
		}
	}
	
	/**
	 * Called when a key is released up.
	 * @param keyCode Key scan code.
	 * @param event Key event.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean retVal = false;
		// With no activity instance every key is consumed so the system does not act on it.
		if(GameLet.instance == null)
		{
			return true;
		}
		
		if(!GameLet.instance.nativeNotReady())
		{
			if (keyCode >= 0 && keyCode < 255)
			{
				// Clearing the flag lets the next press of this key through the repeat filter in
				// onKeyDown.
				this.keyStates[keyCode] = false;
			}
			// Only BACK and MENU reach native code; returning false for others leaves them to
			// default handling.
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_MENU:
					GluJNI.keyReleased(keyCode);
					retVal = true;
					break;
				default:
					retVal = false;
					break;
			}
		}
		else
		{
			// not ready yet, but we handled it, so return true
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Called when a key is pressed down.
	 * @param keyCode Key scan code.
	 * @param event Key event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retVal = false;
		
		if(GameLet.instance == null)
		{
			return true;
		}
		
		if(!GameLet.instance.nativeNotReady())
		{
			if (keyCode >= 0 && keyCode < 255)
			{
				// Auto-repeat delivers further downs while held; these are swallowed so native
				// code sees one press per key up.
				if (this.keyStates[keyCode])
				{
					return true;
				}
				this.keyStates[keyCode] = true;
			}
			
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_MENU:
					GluJNI.keyPressed(keyCode);
					retVal = true;
					break;
				default:
					// not handled here
					retVal = false;
					break;
			}
		}
		else
		{
			// not ready yet, but we handled it, so return true
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Called when a touch event occurs. A touch while the web view is open
	 * closes it; otherwise the pointer is forwarded to the native side.
	 * @param touchEvent Event structure for the touch event.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent touchEvent)
	{
		if(GameLet.instance != null)
		{
			if(!GameLet.instance.nativeNotReady())
			{
				// While the web view is open, touches never reach the game; only a finger-down
				// closes it.
				if(GameLet.instance.m_webViewOpen)
				{
					if(touchEvent.getAction() == MotionEvent.ACTION_DOWN)
					{
						GameLet.instance.closeWebView();
					}
				}
				else
				{
					switch(touchEvent.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						{
							// Coordinates are truncated to whole pixels; only the first pointer is
							// reported.
							GluJNI.pointerPressed((int)touchEvent.getX(), (int)touchEvent.getY());
						}
						break;
			
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						{
							GluJNI.pointerReleased((int)touchEvent.getX(), (int)touchEvent.getY());
						}
						break;
			
						case MotionEvent.ACTION_MOVE:
						{
							GluJNI.pointerDragged((int)touchEvent.getX(), (int)touchEvent.getY());
						}
						break;
					}
				}
			}
		}
		
		// Always consumed so later events of the gesture keep arriving here.
		return true;
	}
}
