// Stand-in for OpenGL (a Robolectric shadow of GLSurfaceView; no GL renderer is rebuilt). Once the
// view is attached and laid out, it calls the renderer as the GL thread would, on the main looper:
// onSurfaceCreated, onSurfaceChanged with the view's size, then onDrawFrame every 16 ms (a 60 Hz
// display). Pause or detach stops it and loses the surface; resume creates it again.
package glyder2.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLView extends ShadowGLSurfaceView
{
	public static final int FRAME_MS = 16;

	/** What glGetString(GL_EXTENSIONS) answers on this stand-in device. */
	public static String extensions = "GL_OES_compressed_ETC1_RGB8_texture GL_OES_depth24";

	/** A GL10 whose calls do nothing, except glGetString, which gives the extension list. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				if (type == String.class) return extensions;
				if (type == boolean.class) return false;
				if (type == int.class) return 0;
				return null;
			});

	@RealObject private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running = false;
	private boolean surface = false;

	private final Runnable frame = new Runnable()
	{
		public void run()
		{
			if (!running) return;
			if (!surface)
			{
				if (view.getWidth() == 0)
				{
					handler.postDelayed(this, FRAME_MS);
					return;
				}
				surface = true;
				// Unlike GLSurfaceView, which passes the chosen EGLConfig and calls the renderer
				// on its own GL thread, this stub passes null and calls it on the main looper.
				renderer.onSurfaceCreated(GL, null);
				renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
			}
			else
			{
				renderer.onDrawFrame(GL);
			}
			handler.postDelayed(this, FRAME_MS);
		}
	};

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		this.renderer = renderer;
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
		{
			public void onViewAttachedToWindow(View v)
			{
				start();
			}

			public void onViewDetachedFromWindow(View v)
			{
				stop();
			}
		});
		if (view.isAttachedToWindow())
		{
			start();
		}
	}

	private void start()
	{
		if (!running && renderer != null)
		{
			running = true;
			handler.post(frame);
		}
	}

	private void stop()
	{
		running = false;
		surface = false;
		handler.removeCallbacks(frame);
	}

	@Implementation
	protected void onPause()
	{
		stop();
	}

	@Implementation
	protected void onResume()
	{
		if (view.isAttachedToWindow())
		{
			start();
		}
	}
}
