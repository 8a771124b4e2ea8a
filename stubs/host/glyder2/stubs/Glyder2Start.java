// The start: launches the activity com.nordanix.android.glyder2_free.glyder2 in Robolectric (its host
// here), runs its frames, takes the steps it is given as a user would, and prints each screen as it
// changes and what the engine was told; the last screen is saved as target/glyder2-screen.png.
//   mvn -B test -Dtest=Glyder2Start [-Dglyder2.resfile=PATH] [-Dglyder2.input="STEP;STEP;..."]
// Steps: tap:LABEL (a menu or dialog button, or "tooltip"), key:BACK or key:MENU, touch:X,Y,
// frames:N, pause, resume, restart (the app ends and starts again as a new process, its data and
// SD card kept). glyder2.resfile names the resource file being served, whose size and
// checksum the game then expects.
package glyder2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.nordanix.android.GameLet;
import com.nordanix.android.GluAds;
import com.nordanix.android.ResFileDownloadView;
import com.nordanix.android.glyder2_free.glyder2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Glyder2Start
{
	private ActivityController<glyder2> controller;
	private String lastScreen = "";
	private int callsShown = 0;
	private Bitmap screen;

	@Test
	public void start() throws Exception
	{
		Device.newProcess();
		Device.mountSdCard();
		String resFile = System.getProperty("glyder2.resfile", "");
		if (!resFile.isEmpty())
		{
			GameLet.RES_FILE_SIZE_TO_USE = new File(resFile).length();
			GameLet.RES_FILE_CHECKSUM_TO_USE = ShadowGluJNI.checksumOf(resFile);
		}
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		try
		{
			controller = Device.launch();
			settle();
			for (String step : System.getProperty("glyder2.input", "").split(";"))
			{
				if (step.trim().isEmpty()) continue;
				System.out.println("> " + step.trim());
				perform(step.trim());
				settle();
			}
			File png = new File("target/glyder2-screen.png");
			try (FileOutputStream out = new FileOutputStream(png))
			{
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved: " + png.getAbsolutePath());
		}
		finally
		{
			Device.removeSdCard();
		}
	}

	private void perform(String step)
	{
		glyder2 activity = controller.get();
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		if (step.startsWith("tap:"))
		{
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing())
			{
				for (Button b : shownButtons(dialog))
				{
					if (arg.equals(b.getText().toString()))
					{
						b.performClick();
						return;
					}
				}
			}
			else if (ResFileDownloadView.instance != null && Device.tapWidget(activity, arg))
			{
				return;
			}
			System.out.println("  (nothing labelled \"" + arg + "\" on this screen)");
		}
		else if (step.startsWith("key:"))
		{
			Device.key(activity, KeyEvent.keyCodeFromString("KEYCODE_" + arg));
		}
		else if (step.startsWith("touch:"))
		{
			String[] xy = arg.split(",");
			Device.tap(activity, Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
		}
		else if (step.startsWith("frames:"))
		{
			for (int i = Integer.parseInt(arg.trim()); i > 0; i--) show(Device.frame(activity, Device.FRAME_MS));
		}
		else if (step.equals("pause"))
		{
			controller.pause();
		}
		else if (step.equals("resume"))
		{
			controller.resume();
		}
		else if (step.equals("restart"))
		{
			controller = Device.restart(controller);
			callsShown = 0;
			lastScreen = "";
		}
		else
		{
			System.out.println("  (unknown step)");
		}
	}

	/** Runs frames until the screen waits for the user (or the game has run for a while). */
	private void settle()
	{
		int still = 0;
		for (int i = 0; i < 5000 && still < 25; i++)
		{
			String before = lastScreen;
			show(Device.frame(controller.get(), Device.FRAME_MS));
			boolean waiting = controller.get().isFinishing() || GameLet.instance == null
					|| GameLet.instance.gameView != null || lastScreen.contains("[")
					|| GameLet.instance.m_appPaused;
			still = (waiting && before.equals(lastScreen)) ? still + 1 : 0;
			if (!waiting)
			{
				sleep();
			}
		}
		printCalls();
	}

	private void show(Bitmap frame)
	{
		screen = frame;
		String now = describe();
		if (!now.equals(lastScreen))
		{
			printCalls();
			System.out.println(now);
			lastScreen = now;
		}
	}

	private String describe()
	{
		glyder2 activity = controller.get();
		if (activity.isFinishing() || GameLet.instance == null)
		{
			return "-- the activity has finished --";
		}
		StringBuilder sb = new StringBuilder();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
		{
			sb.append("-- dialog: ").append(shadowOf(dialog).getTitle()).append(" --\n  ")
					.append(shadowOf(dialog).getMessage()).append("\n ");
			for (Button b : shownButtons(dialog))
			{
				sb.append(" [").append(b.getText()).append("]");
			}
			return sb.toString();
		}
		if (GameLet.instance.gameView != null)
		{
			sb.append("-- game view ").append(GameLet.instance.gameView.getWidth()).append("x")
					.append(GameLet.instance.gameView.getHeight()).append(" --");
			sb.append("\n  small ad: ").append(visible(GluAds.m_gameAdViewSmall)).append(", large ad: ")
					.append(visible(GluAds.m_gameAdViewLarge));
			sb.append("\n  movie: ").append(visible(activity.findViewById(com.nordanix.android.R.id.movieview)))
					.append(", web page: ").append(GameLet.instance.m_webViewOpen ? GameLet.instance.m_webView.getUrl() : "closed");
			return sb.toString();
		}
		ResFileDownloadView menu = ResFileDownloadView.instance;
		if (menu == null)
		{
			return "-- GL probe view --";
		}
		sb.append("-- resource menu --");
		for (ResFileDownloadView.GluWidget w : menu.m_widgets)
		{
			if (w instanceof ResFileDownloadView.GluTitlebar)
				sb.append("\n  title: ").append(((ResFileDownloadView.GluTitlebar) w).m_label);
			else if (w instanceof ResFileDownloadView.GluTextArea)
				sb.append("\n  ").append(((ResFileDownloadView.GluTextArea) w).m_text.replace("\n", "\n  "));
			else if (w instanceof ResFileDownloadView.GluMarquee)
				sb.append("\n  marquee: ").append(((ResFileDownloadView.GluMarquee) w).m_text);
			else if (w instanceof ResFileDownloadView.GluTooltip)
				sb.append("\n  (tooltip)");
		}
		sb.append("\n ");
		for (ResFileDownloadView.GluWidget w : menu.m_widgets)
		{
			if (w instanceof ResFileDownloadView.GluButton)
				sb.append(" [").append(((ResFileDownloadView.GluButton) w).m_label).append("]");
		}
		sb.append("\n  ads: small ").append(visible(GluAds.m_adViewSmall)).append(", large ")
				.append(visible(GluAds.m_adViewLarge));
		return sb.toString();
	}

	private static List<Button> shownButtons(AlertDialog dialog)
	{
		List<Button> shown = new ArrayList<Button>();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_NEUTRAL })
		{
			Button b = dialog.getButton(which);
			if (b != null && b.getVisibility() == View.VISIBLE) shown.add(b);
		}
		return shown;
	}

	private static String visible(View v)
	{
		return (v != null && v.getVisibility() == View.VISIBLE) ? "shown" : "hidden";
	}

	/** Prints the engine calls made since the last print, runs of one call folded into a count. */
	private void printCalls()
	{
		List<String> calls;
		synchronized (ShadowGluJNI.calls)
		{
			calls = new ArrayList<String>(ShadowGluJNI.calls.subList(callsShown, ShadowGluJNI.calls.size()));
		}
		callsShown += calls.size();
		for (int i = 0; i < calls.size(); )
		{
			int j = i;
			while (j < calls.size() && calls.get(j).equals(calls.get(i))) j++;
			System.out.println("  engine: " + calls.get(i) + (j - i > 1 ? " x" + (j - i) : ""));
			i = j;
		}
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(2);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}
}
