/*
 * Drives the resource-file menu of ResFileDownloadView through Robolectric launches and checks the
 * state, text and buttons it shows. The cases cover a complete, damaged, partial or missing
 * resource file, and each outcome a download from the test file server can have. Each test sets up
 * the file on disk, the saved status and the server's answers with helpers from AppTest. It then
 * taps labelled buttons or presses keys. Assertions read the menu's m_state, text and widgets, the
 * engine calls recorded in ShadowGluJNI.calls, the bytes written to disk and the server's request
 * log.
 */
package glyder2.tests;

import static com.nordanix.android.ResFileDownloadView.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.nordanix.android.GluAds;
import com.nordanix.android.GluDownloadResMgr;
import com.nordanix.android.GluUtil;
import com.nordanix.android.R;

import glyder2.stubs.Device;
import glyder2.stubs.ShadowGluJNI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceMenuTest extends AppTest
{
	/**
	 * Where the resource file lives on the SD card; the SD-card tests expect the download here and
	 * no copy in the phone's data folder.
	 */
	private static final File SD_RES = new File("/sdcard/glu/glyder2/glyder2-wvga2.big");

	/**
	 * Reads the whole file so a finished download can be compared byte for byte with resData.
	 */
	private byte[] onDisk(File f) throws Exception
	{
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void aCompleteResourceFileOffersPlayOrDelete() throws Exception
	{
		// A complete file plus a complete status still gets checksummed through the engine, which
		// the recorded nativeChecksum call proves.
		write(diskRes(), resData);
		writeStatus(false, GluDownloadResMgr.DOWNLOAD_STATUS_COMPLETE);
		launch();
		assertEquals(ST_PLAY_DELETE_PROMPT, menu().m_state);
		assertEquals(Arrays.asList("Play", "Delete"), buttons());
		assertTrue(ShadowGluJNI.calls.contains("nativeChecksum(" + diskRes().getAbsolutePath() + ")"));
	}

	@Test
	public void aResourceFileOnTheSdCardGoesStraightToPlay() throws Exception
	{
		// A file on the SD card wins over a refused status: the game starts without any menu
		// prompt.
		write(SD_RES, resData);
		writeStatus(false, GluDownloadResMgr.DOWNLOAD_STATUS_REFUSED);
		launch();
		awaitGame();
	}

	@Test
	public void aDamagedResourceFileLeadsToTheDownloadPromptWithItsError() throws Exception
	{
		// Truncating to 1000 bytes fails the size check; the message gets both sizes as longs and
		// is followed by a newline and more text.
		write(diskRes(), Arrays.copyOf(resData, 1000));
		launch();
		assertEquals(ST_DOWNLOAD_PROMPT, menu().m_state);
		assertTrue(text(), text().startsWith(String.format(string(R.string.IDS_CHECKSUM_FAILED_SIZE), 1000L, (long) resData.length) + "\n"));

		// Same length but one bit flipped in byte 7, so the size check passes and the checksum
		// message names the file's own crc.
		byte[] other = resData.clone();
		other[7] ^= 1;
		write(diskRes(), other);
		restart();
		assertTrue(text(), text().startsWith(String.format(string(R.string.IDS_CHECKSUM_FAILED_CHECKSUM), crc(other)) + "\n"));
	}

	@Test
	public void downloadingToThePhoneShowsProgressThenPreparesChecksAndPlays() throws Exception
	{
		CountDownLatch go = stalledDownload(60000, false);
		// While the latch is held the menu stays downloading, and after two frames the text reads
		// 60,000 of 150,000 bytes, grouped by thousands.
		assertEquals(ST_DOWNLOADING, menu().m_state);
		Device.frames(activity, 2);
		assertEquals(String.format(string(R.string.IDS_DOWNLOADING), "60,000", "150,000"), text());
		assertEquals(View.VISIBLE, GluAds.m_adViewLarge.getVisibility());
		// During a download a marquee is the last widget, and the tooltip at index 1 gains the
		// downloading addendum.
		assertTrue(menu().m_widgets.lastElement() instanceof GluMarquee);
		assertEquals(string(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP) + " " + string(R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM),
				((GluTooltip) menu().m_widgets.get(1)).getText());
		go.countDown();
		prepare();
		assertTrue(ShadowGluJNI.calls.contains("nativeChecksum(" + diskRes().getAbsolutePath() + ")"));
		assertArrayEquals(resData, onDisk(diskRes()));
		// Exactly one request, sent with no range ("null"), fetched the file.
		assertEquals(Arrays.asList(RES_PATH + " null"), server.requests);
		assertEquals(ST_DOWNLOAD_OPTIONAL_PROMPT, menu().m_state);
	}

	@Test
	public void downloadingToTheSdCard() throws Exception
	{
		// The whole file is served; choosing SD Card must write only SD_RES and leave the phone
		// copy absent.
		server.answers.put(RES_PATH, FileServer.file(resData));
		launch();
		tap("SD Card");
		prepare();
		assertArrayEquals(resData, onDisk(SD_RES));
		assertFalse(diskRes().exists());
		tap("Not Now");
		awaitGame();
	}

	@Test
	public void downloadErrorsShowTheirMessageAndRetryOrExit() throws Exception
	{
		launch();
		// A 500 answer is reported as a failed connection, with Retry and Exit.
		server.answers.put(RES_PATH, FileServer.status(500));
		tap("Phone");
		awaitState(ST_DOWNLOAD_ERROR);
		assertEquals(string(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED), text());
		assertEquals(Arrays.asList("Retry", "Exit"), buttons());

		tap("Retry");
		assertEquals(ST_DOWNLOAD_PROMPT, menu().m_state);
		// An empty body is reported as a file that could not be saved.
		server.answers.put(RES_PATH, FileServer.whole(new byte[0]));
		tap("Phone");
		awaitState(ST_DOWNLOAD_ERROR);
		assertEquals(string(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE), text());

		tap("Retry");
		// With the SD card removed the error appears at once, without waiting for frames or
		// contacting the server.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap("SD Card");
		assertEquals(ST_DOWNLOAD_ERROR, menu().m_state);
		assertEquals(string(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD), text());

		tap("Retry");
		// a full disk: the space check writes into /dev/full
		Files.createSymbolicLink(Paths.get(GluUtil.getTempDiskFilename()), Paths.get("/dev/full"));
		tap("Phone");
		awaitState(ST_DOWNLOAD_ERROR);
		assertEquals(String.format(string(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), "150,000"), text());
		// Only the two earlier attempts reached the server; the missing SD card and the full disk
		// stopped the download before any request.
		assertEquals(0, server.requests.size() - 2);

		tap("Exit");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anInterruptedDownloadResumesWithARange() throws Exception
	{
		// The latch is released at once, and this download is expected to end as a dropped
		// connection; the later resume range shows 50000 bytes were kept.
		stalledDownload(50000, true).countDown();
		awaitState(ST_DOWNLOAD_ERROR);
		assertEquals(string(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED), text());

		restart(); // the partial download is remembered across starts
		assertEquals(ST_DOWNLOAD_RESUME, menu().m_state);
		assertEquals(String.format(string(R.string.IDS_DOWNLOAD_RESUME_PROMPT), "Phone"), text());
		assertEquals(Arrays.asList("Resume", "Restart"), buttons());
		server.answers.put(RES_PATH, FileServer.file(resData));
		tap("Resume");
		prepare();
		// The resume asks for an open-ended range from the first byte not yet on disk.
		assertEquals(RES_PATH + " bytes=50000-", server.requests.get(1));
		assertArrayEquals(resData, onDisk(diskRes()));
		assertEquals(ST_DOWNLOAD_OPTIONAL_PROMPT, menu().m_state);
	}

	@Test
	public void aFailedResumeKeepsThePartialAndAServerIgnoringTheRangeStartsOver() throws Exception
	{
		// A 40000-byte partial whose status flag is true opens on the resume prompt, so Resume and
		// Restart are offered.
		write(diskRes(), Arrays.copyOf(resData, 40000));
		writeStatus(true, GluDownloadResMgr.DOWNLOAD_STATUS_MISSING);
		server.answers.put(RES_PATH, FileServer.status(503));
		launch();
		tap("Resume");
		awaitState(ST_DOWNLOAD_ERROR); // a failed connection keeps the partial file
		assertEquals(string(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED), text());
		tap("Retry");
		assertEquals(ST_DOWNLOAD_RESUME, menu().m_state);
		// The failed resume left the partial at its full 40000 bytes.
		assertEquals(40000, diskRes().length());
		server.answers.put(RES_PATH, FileServer.whole(resData));
		tap("Resume");
		prepare();
		// Both attempts asked for the same range. The second answer sends the whole file anyway,
		// and the result equals resData, so the partial was replaced rather than appended to.
		assertEquals(Arrays.asList(RES_PATH + " bytes=40000-", RES_PATH + " bytes=40000-"), server.requests);
		assertArrayEquals(resData, onDisk(diskRes()));
	}

	@Test
	public void restartingAskesFirstThenDeletesThePartialFile() throws Exception
	{
		write(diskRes(), Arrays.copyOf(resData, 40000));
		writeStatus(true, GluDownloadResMgr.DOWNLOAD_STATUS_MISSING);
		launch();
		tap("Restart");
		assertEquals(string(R.string.IDS_RESTART_CONFIRM), text());
		// Back dismisses the restart confirmation; two frames let the menu return to the resume
		// prompt.
		Device.key(activity, KeyEvent.KEYCODE_BACK);
		Device.frames(activity, 2);
		assertEquals(ST_DOWNLOAD_RESUME, menu().m_state);
		tap("Restart");
		tap("No");
		assertEquals(ST_DOWNLOAD_RESUME, menu().m_state);
		assertTrue(diskRes().exists());
		tap("Restart");
		tap("Yes");
		assertEquals(ST_DOWNLOAD_PROMPT, menu().m_state);
		assertFalse(diskRes().exists());
		// Confirming deletes the partial and clears the flag that marks the main file as
		// downloaded.
		assertFalse(GluDownloadResMgr.instance.m_mainResFileDownloaded);
	}

	@Test
	public void backCancelsADownload() throws Exception
	{
		// The download is held at 30000 bytes while Back is pressed. The latch is released only
		// after two frames, so the cancel is seen before the transfer can go on.
		CountDownLatch go = stalledDownload(30000, false);
		Device.key(activity, KeyEvent.KEYCODE_BACK);
		Device.frames(activity, 2);
		go.countDown();
		awaitState(ST_DOWNLOAD_ERROR);
		assertEquals(string(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER), text());
		tap("Retry");
		// Retry after a cancel leads to the resume prompt, so the cancelled partial still counts
		// as resumable.
		assertEquals(ST_DOWNLOAD_RESUME, menu().m_state);
	}
}
