/*
 * Walks the download menu's screens through taps, keys and the local file server. It covers the
 * optional music download and its Yes, Not Now and Never choices, deletion of installed files, the
 * tooltip dialog, notifications for downloads that end while paused, button press drawing, and the
 * menu ads. Installed state is set up by writing the resource file and dlstatus.dat before launch.
 * Results are read back from the menu's state, text and buttons, from the status byte on disk and
 * from the requests the server logged.
 */
package glyder2.tests;

import static com.nordanix.android.ResFileDownloadView.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.GluAds;
import com.nordanix.android.GluDownloadResMgr;
import com.nordanix.android.R;

import glyder2.stubs.Device;
import glyder2.stubs.ShadowGluJNI;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuOptionsTest extends AppTest
{
	/**
	 * The optional music file sits beside the resource file in the save directory.
	 */
	private final File music = new File(saveDir(), "glyder2-music.mp3");

	/** A complete resource file on the phone, with the optional file in the given state. */
	private void installed(byte optionalStatus) throws Exception
	{
		write(diskRes(), resData);
		writeStatus(false, optionalStatus);
	}

	private byte optionalStatus() throws Exception
	{
		// Byte 257 is the optional file's status in the layout that writeStatus uses.
		return Files.readAllBytes(new File(saveDir(), "dlstatus.dat").toPath())[257];
	}

	@Test
	public void yesDownloadsTheOptionalFilesThenPlays() throws Exception
	{
		installed(GluDownloadResMgr.DOWNLOAD_STATUS_MISSING);
		server.answers.put(MUSIC_PATH, FileServer.file(musicData));
		launch();
		assertEquals(ST_DOWNLOAD_OPTIONAL_PROMPT, menu().m_state);
		// The size in the prompt is 64KB, although the served file has 5000 bytes.
		assertEquals(String.format(string(R.string.IDS_OPTIONAL_DOWNLOAD_PROMPT), "Glyder 2", ".mp3", 1, "64KB"), text());
		assertEquals(Arrays.asList("Yes", "Not Now", "Never"), buttons());
		// Yes downloads the music and goes on to the game, storing the file and marking its status
		// complete.
		tap("Yes");
		awaitGame();
		assertArrayEquals(musicData, Files.readAllBytes(music.toPath()));
		assertEquals(GluDownloadResMgr.DOWNLOAD_STATUS_COMPLETE, optionalStatus());
	}

	@Test
	public void anOptionalFileAlreadyCompleteCountsOn416() throws Exception
	{
		installed(GluDownloadResMgr.DOWNLOAD_STATUS_PARTIAL);
		write(music, musicData);
		server.answers.put(MUSIC_PATH, FileServer.file(musicData));
		launch();
		tap("Yes");
		awaitGame();
		// The file is already whole with a partial status, so the client resumes at its length,
		// 5000. FileServer.file answers 416 because 5000 is not below the length, and the app
		// counts that as done after exactly one request.
		assertEquals(Collections.singletonList(MUSIC_PATH + " bytes=5000-"), server.requests);
		assertEquals(GluDownloadResMgr.DOWNLOAD_STATUS_COMPLETE, optionalStatus());
	}

	@Test
	public void aFailedOptionalDownloadOffersRetryOrNotNow() throws Exception
	{
		installed(GluDownloadResMgr.DOWNLOAD_STATUS_MISSING);
		server.answers.put(MUSIC_PATH, FileServer.status(404));
		launch();
		tap("Yes");
		// A 404 leaves the status missing and offers Retry and Not Now; the retry then finds the
		// file served and succeeds.
		awaitState(ST_DOWNLOAD_OPTIONAL_ERROR);
		assertEquals(string(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED), text());
		assertEquals(Arrays.asList("Retry", "Not Now"), buttons());
		assertEquals(GluDownloadResMgr.DOWNLOAD_STATUS_MISSING, optionalStatus());
		server.answers.put(MUSIC_PATH, FileServer.file(musicData));
		tap("Retry");
		awaitGame();
		assertTrue(music.exists());
	}

	@Test
	public void notNowAsksAgainNextStartAndNeverIsRemembered() throws Exception
	{
		installed(GluDownloadResMgr.DOWNLOAD_STATUS_MISSING);
		launch();
		// Not Now goes to the game, and the next start prompts again.
		tap("Not Now");
		awaitGame();

		restart();
		assertEquals(ST_DOWNLOAD_OPTIONAL_PROMPT, menu().m_state);
		tap("Never");
		assertEquals(string(R.string.IDS_OPTIONAL_DOWNLOAD_NEVER_PROMPT), text());
		// Never asks for confirmation: No returns to the prompt, and Yes stores the refused
		// status.
		tap("No");
		assertEquals(ST_DOWNLOAD_OPTIONAL_PROMPT, menu().m_state);
		tap("Never");
		tap("Yes");
		awaitGame();
		assertEquals(GluDownloadResMgr.DOWNLOAD_STATUS_REFUSED, optionalStatus());

		restart();
		// After a refusal the menu goes straight to Play/Delete, and over the whole test the
		// server has received no request.
		assertEquals(ST_PLAY_DELETE_PROMPT, menu().m_state);
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void deleteAsksThenDeletesTheResourceAndOptionalFiles() throws Exception
	{
		installed(GluDownloadResMgr.DOWNLOAD_STATUS_COMPLETE);
		write(music, musicData);
		launch();
		tap("Delete");
		// Sizes are cut to whole KB: 150000 bytes give 146KB, and the 5000-byte music gives 4KB.
		assertEquals(String.format(string(R.string.IDS_DELETE_CONFIRM), "146KB") + "\n"
				+ String.format(string(R.string.IDS_OPTIONAL_DOWNLOAD_DELETE_NOTE), "4KB"), text());
		// BACK on the confirmation returns to the Play/Delete prompt without deleting anything.
		Device.key(activity, KeyEvent.KEYCODE_BACK);
		Device.frames(activity, 2);
		assertEquals(ST_PLAY_DELETE_PROMPT, menu().m_state);
		tap("Delete");
		tap("Yes");
		assertEquals(string(R.string.IDS_DELETE_SUCCESS), text());
		assertFalse(diskRes().exists());
		assertFalse(music.exists());
		// After the success message, a tap on the screen finishes the activity.
		Device.tap(activity, 10, 400);
		Device.frames(activity, 2);
		assertTrue(activity.isFinishing());

		restart();
		// With the files gone, the next start asks for the download again.
		assertEquals(ST_DOWNLOAD_PROMPT, menu().m_state);
	}

	@Test
	public void theTooltipOpensTheModalDialogAndASecondOneWaitsOutTheTimer()
	{
		launch();
		tap("tooltip");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(string(R.string.IDS_TOOLTIP_TITLE), shadowOf(dialog).getTitle());
		assertEquals(string(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Device.frames(activity, 1);
		assertFalse(dialog.isShowing());

		// The second tooltip tap returns only after the dialog timer, measured here as at least
		// 700 ms.
		long before = System.nanoTime();
		tap("tooltip");
		long waitedMs = (System.nanoTime() - before) / 1000000;
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotEquals(dialog, second);
		assertTrue(second.isShowing());
		assertTrue("waited " + waitedMs + " ms", waitedMs >= 700);
	}

	@Test
	public void aDownloadEndingWhilePausedSendsANotification() throws Exception
	{
		// The stalled download has sent 1000 bytes. Pausing before releasing it makes its end
		// arrive while the activity is paused, which posts notification 1.
		CountDownLatch go = stalledDownload(1000, false);
		controller.pause();
		go.countDown();
		assertTrue(Device.until(activity, () -> GluDownloadResMgr.instance.m_downloadThread == null, 3000));
		Notification n = notification(1);
		assertEquals(string(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER), n.tickerText.toString());
		assertEquals(string(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT),
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		controller.resume();
		// After resume the download goes through preparing to the optional prompt, where Yes
		// starts the music download.
		prepare();
		CountDownLatch drop = new CountDownLatch(1);
		server.answers.put(MUSIC_PATH, FileServer.stall(musicData, 100, drop, true));
		tap("Yes");
		// The second request is the music one, after the resource request. Its answer sends 100
		// bytes, then drops the connection once released.
		assertTrue(Device.until(activity, () -> server.requests.size() == 2, 3000));
		controller.pause();
		drop.countDown();
		assertTrue(Device.until(activity, () -> GluDownloadResMgr.instance.m_downloadThread == null, 3000));
		// The failure replaces notification 1 with the optional-download failure ticker.
		assertEquals(String.format(string(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_TICKER), 1, 1),
				notification(1).tickerText.toString());
	}

	private static Notification notification(int id)
	{
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void aPressedButtonIsDrawnSelectedAndOnlyAReleaseOnItClicks()
	{
		launch();
		// Widget 2 is the Phone button; x and y average each start with m_dx and m_dy.
		GluButton phone = (GluButton) menu().m_widgets.get(2);
		int x = (phone.m_x + phone.m_dx) / 2, y = (phone.m_y + phone.m_dy) / 2;
		// The colour two pixels inside the button's left edge shows whether it is drawn pressed.
		int normal = Device.frame(activity, 40).getPixel(phone.m_x + 2, y);
		Device.touch(activity, MotionEvent.ACTION_DOWN, x, y);
		Bitmap pressed = Device.frame(activity, 40);
		assertNotEquals(normal, pressed.getPixel(phone.m_x + 2, y));
		Device.touch(activity, MotionEvent.ACTION_UP, x, 20); // lifted elsewhere
		Device.frames(activity, 2);
		// A release off the button clicks nothing and restores the normal drawing.
		assertEquals(ST_DOWNLOAD_PROMPT, menu().m_state);
		assertEquals(normal, Device.frame(activity, 40).getPixel(phone.m_x + 2, y));

		// BACK on the download prompt finishes the activity.
		Device.key(activity, KeyEvent.KEYCODE_BACK);
		Device.frames(activity, 2);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuAdsFollowTheStatesAndRotateWhileDownloading() throws Exception
	{
		CountDownLatch go = new CountDownLatch(1);
		server.answers.put(RES_PATH, FileServer.stall(resData, 1000, go, false));
		launch();
		// On launch both menu ad views already hold their specs but stay hidden until the download
		// starts.
		assertEquals(GluAds.m_adLarge, GluAds.m_adViewLarge.shownSpec);
		assertEquals(GluAds.m_adSmall, GluAds.m_adViewSmall.shownSpec);
		assertEquals(View.GONE, GluAds.m_adViewLarge.getVisibility());
		assertEquals(View.GONE, GluAds.m_adViewSmall.getVisibility());

		tap("Phone");
		assertEquals(View.VISIBLE, GluAds.m_adViewLarge.getVisibility());
		assertEquals(375, GluAds.m_adHeight);
		// The marquee added for the download is the last widget and scrolls as frames pass.
		GluMarquee marquee = (GluMarquee) menu().m_widgets.lastElement();
		assertEquals(string(R.string.IDS_ADS_TAPPING_IS_SAFE), marquee.m_text);
		Device.frames(activity, 40);
		assertTrue(marquee.m_offset > 0);

		List<String> calls = ShadowGluJNI.calls;
		// The count of setHeightAdjust(0) so far; the rotation adds two more.
		int shown = Collections.frequency(calls, "setHeightAdjust(0)");
		// This frame stays just short of the rotation timer; the next 100 cross it, and the large
		// ad stays visible.
		Device.frame(activity, AD_ROTATE_TIMER_MS - 1700);
		assertEquals(shown, Collections.frequency(calls, "setHeightAdjust(0)"));
		Device.frame(activity, 100);
		assertEquals(shown + 2, Collections.frequency(calls, "setHeightAdjust(0)"));
		assertEquals(View.VISIBLE, GluAds.m_adViewLarge.getVisibility());
		// Releases the server thread that the stalled answer holds on the latch.
		go.countDown();
	}
}
