package glyder2.tests;

import static org.junit.Assert.assertTrue;

import com.nordanix.android.GameLet;
import com.nordanix.android.GluUtil;
import com.nordanix.android.ResFileDownloadView;
import com.nordanix.android.glyder2_free.glyder2;

import glyder2.stubs.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What each test of the app shares: a new process, an SD card, a file server, a launched activity. */
public abstract class AppTest
{
	public static final String RES_PATH = "/glyder2-wvga2.big";
	public static final String MUSIC_PATH = "/glyder2-music.mp3";

	protected FileServer server;
	protected ActivityController<glyder2> controller;
	protected glyder2 activity;
	/**
	 * A fixed seed gives the same bytes and CRC on every run. 150000 bytes shows as "146KB"
	 * (150000 / 1024 = 146.5, cut to 146).
	 */
	protected final byte[] resData = bytes(150000, 1);
	/**
	 * This uses a different seed from resData, so the two files never match. 5000 bytes shows as
	 * "4KB" in the delete note.
	 */
	protected final byte[] musicData = bytes(5000, 2);

	@Before
	public void newDevice() throws IOException
	{
		Device.newProcess();
		Device.mountSdCard();
		server = new FileServer();
		// This runs before any launch, so the game checks each finished download against the bytes
		// this server sends.
		expectServedFile();
	}

	/** The game expects the size and checksum of the resource file that the tests serve. */
	private void expectServedFile()
	{
		GameLet.RES_FILE_SIZE_TO_USE = resData.length;
		GameLet.RES_FILE_CHECKSUM_TO_USE = crc(resData);
	}

	@After
	public void removeDevice()
	{
		// The server binds the fixed PORT, so it must stop before the next test creates a new
		// FileServer on that port.
		server.close();
		Device.removeSdCard();
	}

	public static byte[] bytes(int n, long seed)
	{
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	public static long crc(byte[] data)
	{
		CRC32 c = new CRC32();
		c.update(data);
		return c.getValue();
	}

	public static void write(File f, byte[] data) throws IOException
	{
		// f must have a parent directory. Writing overwrites any existing file.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(data);
		}
	}

	protected void launch()
	{
		controller = Device.launch();
		activity = controller.get();
	}

	/** Starts a new process of the app, as the next start after this activity ended. */
	protected void restart()
	{
		controller = Device.restart(controller);
		activity = controller.get();
	}

	/** dlstatus.dat: the partial flag, 256 reserved bytes, then a status per optional file. */
	protected static void writeStatus(boolean partial, byte optionalStatus) throws IOException
	{
		// 258 bytes = 1 flag byte + 256 reserved bytes + 1 status byte at index 257, so this
		// layout has room for one optional file.
		byte[] data = new byte[258];
		data[0] = (byte) (partial ? 1 : 0);
		data[257] = optionalStatus;
		write(new File(saveDir(), "dlstatus.dat"), data);
	}

	protected static File saveDir()
	{
		return RuntimeEnvironment.getApplication().getDir("save", 0);
	}

	protected static ResFileDownloadView menu()
	{
		return ResFileDownloadView.instance;
	}

	protected void awaitState(int state)
	{
		assertTrue("state " + state + " not reached, at " + menu().m_state,
				Device.until(activity, () -> menu().m_state == state, 3000));
	}

	protected void awaitGame()
	{
		assertTrue("no game view", Device.until(activity, () -> activity.gameView != null, 100));
	}

	/** Launches and starts the main download to the phone from a server that stalls after n bytes. */
	protected CountDownLatch stalledDownload(int n, boolean drop)
	{
		// Callers must count this down. Until then the server thread stays blocked inside its
		// answer.
		CountDownLatch go = new CountDownLatch(1);
		server.answers.put(RES_PATH, FileServer.stall(resData, n, go, drop));
		launch();
		tap("Phone");
		// This waits for exactly n bytes, so the test can act while the download is held mid-file.
		assertTrue(Device.until(activity, () -> menu().m_bytesDownloaded == n, 3000));
		return go;
	}

	/** Skips the preparing wait that follows a download. */
	protected void prepare()
	{
		awaitState(ResFileDownloadView.ST_PREPARING);
		// A single frame 100 ms past PREPARING_TIMER ends the wait. The next frames let the menu
		// act on it.
		Device.frame(activity, ResFileDownloadView.PREPARING_TIMER + 100);
		Device.frames(activity, 3);
	}

	/** Looks at the screen, then taps the button with this label. */
	protected void tap(String label)
	{
		// This draws the current state's widgets before searching them for the label. The two
		// frames afterwards let the tap take effect.
		Device.frames(activity, 1);
		assertTrue("no " + label + " in " + buttons(), Device.tapWidget(activity, label));
		Device.frames(activity, 2);
	}

	protected static String text()
	{
		StringBuilder sb = new StringBuilder();
		for (ResFileDownloadView.GluWidget w : menu().m_widgets)
		{
			if (w instanceof ResFileDownloadView.GluTextArea) sb.append(((ResFileDownloadView.GluTextArea) w).m_text);
		}
		return sb.toString();
	}

	protected static List<String> buttons()
	{
		List<String> labels = new ArrayList<String>();
		for (ResFileDownloadView.GluWidget w : menu().m_widgets)
		{
			if (w instanceof ResFileDownloadView.GluButton) labels.add(((ResFileDownloadView.GluButton) w).m_label);
		}
		return labels;
	}

	protected static String string(int id)
	{
		return GluUtil.getString(id);
	}

	/** The resource file on the phone (the default screen's name, in the save directory). */
	protected static File diskRes()
	{
		return new File(saveDir(), "glyder2-wvga2.big");
	}
}
