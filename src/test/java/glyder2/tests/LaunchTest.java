/*
 * Checks what the first start of the activity sets up before any game runs. It covers the
 * properties that are loaded and stored, the native library and resource file the screen size
 * selects, how old save files are moved, and how a stored build status can remove the resource
 * file. Each test relies on AppTest's new process and SD card and reads the static GameLet and
 * GluUtil values that launching sets.
 */
package glyder2.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordanix.android.GameLet;
import com.nordanix.android.GenSettings;
import com.nordanix.android.GluUtil;
import com.nordanix.android.R;
import com.nordanix.android.ResFileDownloadView;

import glyder2.stubs.ShadowGluJNI;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest
{
	@Test
	public void freshInstallShowsTheDownloadPrompt()
	{
		launch();
		assertEquals("http://localhost:8642/", activity.m_nativeProperties.get("Glu-Res-File-URL"));
		assertTrue(new File(GluUtil.getLocalSaveDirectory(), "properties.dat").exists());
		assertTrue(GameLet.LIBRARY.endsWith("/lib/libglyder2.so"));
		assertTrue(ShadowGluJNI.calls.contains("initJNILink(" + GameLet.LIBRARY + ")"));
		assertEquals(ResFileDownloadView.ST_DOWNLOAD_PROMPT, menu().m_state);
		// The 150000 served bytes show as 146KB: 150000 / 1024 = 146.48, cut to 146.
		assertEquals(String.format(string(R.string.IDS_DOWNLOAD_PROMPT), "146KB"), text());
		assertEquals(Arrays.asList("Phone", "SD Card"), buttons());
	}

	@Test
	public void propertiesWithoutTheResourceUrlStopTheStart()
	{
		// properties.dat cannot be written or read as a file, so no properties hold the URL key
		new File(RuntimeEnvironment.getApplication().getDir("save", 0), "properties.dat").mkdirs();
		try
		{
			// Launching itself throws when the loaded properties lack the URL key.
			launch();
			fail("started without a resource URL");
		}
		catch (RuntimeException ex)
		{
			assertEquals("Critical key: Glu-Res-File-URL missing!", ex.getMessage());
		}
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void smallScreenChoosesTheHvgaLibrary()
	{
		launch();
		// A 320 by 480 dp screen selects entry 0 of each GenSettings array, and the URL key gets
		// the matching -0 suffix.
		assertTrue(GameLet.LIBRARY.endsWith("/lib/" + GenSettings.LIBRARY_ARRAY[0]));
		assertEquals("Glu-Res-File-URL-0", GameLet.RES_FILE_URL_KEY_TO_USE);
		assertEquals(GenSettings.FILE_LENGTH_ARRAY[0], GameLet.RES_FILE_SIZE_TO_USE);
		assertEquals(GenSettings.CHECKSUM_ARRAY[0], GameLet.RES_FILE_CHECKSUM_TO_USE);
		assertEquals("glyder2-hvga.big", GluUtil.getResourceFilename());

		String library = GameLet.LIBRARY;
		controller.pause().stop().destroy();
		// A second launch in the same process keeps the library and key picked the first time.
		launch(); // created again in the same process
		assertEquals(library, GameLet.LIBRARY);
		assertEquals("Glu-Res-File-URL-0", GameLet.RES_FILE_URL_KEY_TO_USE);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void largeScreenChoosesTheXgaLibrary()
	{
		launch();
		assertTrue(GameLet.LIBRARY.endsWith("/lib/" + GenSettings.LIBRARY_ARRAY[1]));
		assertEquals("Glu-Res-File-URL-1", GameLet.RES_FILE_URL_KEY_TO_USE);
		assertEquals(GenSettings.FILE_LENGTH_ARRAY[1], GameLet.RES_FILE_SIZE_TO_USE);
		assertEquals("glyder2-xga.big", GluUtil.getResourceFilename());
		// The prompt shows the size of the large screen's file, not the 146KB of the file the
		// tests serve.
		assertTrue(text().contains("57,697KB"));
	}

	@Test
	public void saveFilesInTheOldDirectoryAreMoved() throws Exception
	{
		File oldDir = RuntimeEnvironment.getApplication().getCacheDir();
		// The .sav file in the cache directory is moved to the save directory, while the .big file
		// there is deleted and not moved.
		write(new File(oldDir, "game.sav"), new byte[] { 1, 2, 3 });
		write(new File(oldDir, "old.big"), new byte[] { 4 });
		launch();
		File moved = new File(GluUtil.getLocalSaveDirectory(), "game.sav");
		assertEquals(3, moved.length());
		assertFalse(new File(oldDir, "game.sav").exists());
		assertFalse(new File(oldDir, "old.big").exists());
		assertFalse(new File(GluUtil.getLocalSaveDirectory(), "old.big").exists());
	}

	@Test
	public void anUpgradedMajorVersionDeletesTheResourceFile() throws Exception
	{
		File saveDir = RuntimeEnvironment.getApplication().getDir("save", 0);
		File res = diskRes();
		write(res, resData);
		// With a resource file but no download status, the first launch offers the optional
		// download.
		write(new File(saveDir, "buildstatus.dat"), new byte[] { 1, 4, 2 });
		launch();
		assertEquals(ResFileDownloadView.ST_DOWNLOAD_OPTIONAL_PROMPT, menu().m_state);

		restart(); // same major version: kept
		assertTrue(res.exists());

		// A stored status with other leading bytes removes the resource file, and the menu asks
		// for the download again.
		write(new File(saveDir, "buildstatus.dat"), new byte[] { 0, 9, 9 });
		restart();
		assertFalse(res.exists());
		assertEquals(ResFileDownloadView.ST_DOWNLOAD_PROMPT, menu().m_state);
	}
}
