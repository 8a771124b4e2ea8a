// Stand-in for the device and its screen (Robolectric runs layouts but draws nothing by itself).
// It starts the activity as the launcher does, draws the window into a bitmap each frame (which is
// what runs ResFileDownloadView.onDraw and so ticks the menu), runs the main looper with the clock
// moved on by the frame's time, delivers taps and keys as a user makes them, mounts an SD card at
// /sdcard, and resets the app's static fields as a new process would have them.
package glyder2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.Checksum;
import com.nordanix.android.DeviceMovie;
import com.nordanix.android.DeviceSound;
import com.nordanix.android.GameLet;
import com.nordanix.android.GameRenderer;
import com.nordanix.android.GluAds;
import com.nordanix.android.GluDownloadResMgr;
import com.nordanix.android.GluUtil;
import com.nordanix.android.GluView;
import com.nordanix.android.ResFileDownloadView;
import com.nordanix.android.glyder2_free.glyder2;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public final class Device
{
	public static final int FRAME_MS = 40;
	private static final File SDCARD = new File("/sdcard");
	private static boolean madeSdCard = false;

	private Device() {}

	/** Static fields as a new process has them, and an empty engine record. */
	public static void newProcess()
	{
		GameLet.LIBRARY = GameLet.LIBRARY_DEFAULT;
		GameLet.RES_FILE_URL_KEY_TO_USE = GameLet.KEY_RES_FILE_URL;
		GameLet.RES_FILE_CHECKSUM_TO_USE = Checksum.RESOURCE_FILE_CHECKSUM;
		GameLet.RES_FILE_SIZE_TO_USE = Checksum.RESOURCE_FILE_SIZE;
		GameLet.instance = null;
		GluAds.cleanup();
		GluAds.m_currentAdState = -1;
		GluAds.m_adHeight = 0;
		GluUtil.sm_notID = 100;
		GluUtil.m_gradientPaint = null;
		ResFileDownloadView.instance = null;
		GameRenderer.instance = null;
		GluView.instance = null;
		DeviceMovie.instance = null;
		DeviceSound.instance = null;
		GluDownloadResMgr.instance = null;
		ShadowGluJNI.calls.clear();
		ShadowGluJNI.initResult = 0;
	}

	/** An SD card at /sdcard, mounted. */
	public static void mountSdCard()
	{
		if (!SDCARD.exists())
		{
			madeSdCard = SDCARD.mkdir();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Removes what the game wrote on the SD card (and the mount point, if this made it). */
	public static void removeSdCard()
	{
		delete(new File(SDCARD, "glu"));
		if (madeSdCard)
		{
			SDCARD.delete();
			madeSdCard = false;
		}
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File c : children) delete(c);
		}
		f.delete();
	}

	/** Starts the activity as the launcher does and lets its first frames run. */
	public static ActivityController<glyder2> launch()
	{
		ActivityController<glyder2> controller = Robolectric.buildActivity(glyder2.class).setup();
		frames(controller.get(), 3);
		return controller;
	}

	/** Ends the activity as when the player leaves it, then starts the app again as a new process on this
	 * device: data folder and SD card kept, and the resource file's expected size and checksum. */
	public static ActivityController<glyder2> restart(ActivityController<glyder2> controller)
	{
		if (!controller.get().isDestroyed())
		{
			controller.pause().stop().destroy();
		}
		long size = GameLet.RES_FILE_SIZE_TO_USE;
		long checksum = GameLet.RES_FILE_CHECKSUM_TO_USE;
		newProcess();
		GameLet.RES_FILE_SIZE_TO_USE = size;
		GameLet.RES_FILE_CHECKSUM_TO_USE = checksum;
		return launch();
	}

	/** One frame: the looper and clock run for ms, then the window is drawn. */
	public static Bitmap frame(Activity activity, int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		return screen;
	}

	public static Bitmap frames(Activity activity, int count)
	{
		Bitmap screen = null;
		for (int i = 0; i < count; i++)
		{
			screen = frame(activity, FRAME_MS);
		}
		return screen;
	}

	/** Runs frames until the condition holds; false if it still fails after maxFrames. */
	public static boolean until(Activity activity, BooleanSupplier condition, int maxFrames)
	{
		for (int i = 0; i < maxFrames; i++)
		{
			if (condition.getAsBoolean()) return true;
			frame(activity, FRAME_MS);
			if (!condition.getAsBoolean())
			{
				sleep(2);
			}
		}
		return condition.getAsBoolean();
	}

	/** Touches the window at (x, y) and lifts the finger there. */
	public static void tap(Activity activity, int x, int y)
	{
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}

	public static void touch(Activity activity, int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps the menu button with this label, or the tooltip for "tooltip"; false if none shows. */
	public static boolean tapWidget(Activity activity, String label)
	{
		ResFileDownloadView view = ResFileDownloadView.instance;
		for (ResFileDownloadView.GluWidget w : view.m_widgets)
		{
			if ((w instanceof ResFileDownloadView.GluButton && label.equals(((ResFileDownloadView.GluButton) w).m_label))
					|| (w instanceof ResFileDownloadView.GluTooltip && label.equals("tooltip")))
			{
				int[] at = new int[2];
				view.getLocationInWindow(at);
				tap(activity, at[0] + (w.m_x + w.m_dx) / 2, at[1] + (w.m_y + w.m_dy) / 2);
				return true;
			}
		}
		return false;
	}

	/** Presses and releases a key. */
	public static void key(Activity activity, int keyCode)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}
}
