// Stand-in for the native engine behind GluJNI (a Robolectric shadow of its natives; the engine
// itself is not rebuilt). It records each call as text, answers 0 to the init calls (initNativeLibrary
// gives initResult, which a test may set to an error code), and computes nativeChecksum for real: a
// CRC32 of the bytes of the file that it is given.
package glyder2.stubs;

import com.nordanix.android.GluJNI;
import com.nordanix.android.GluUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GluJNI.class)
public class ShadowGluJNI
{
	/** Every call the Java side made into the engine, oldest first. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** What initNativeLibrary answers: 0, or the error code a test sets. */
	public static int initResult = 0;

	private static void record(String call)
	{
		calls.add(call);
	}

	private static String text(byte[] ba)
	{
		return GluUtil.nativeBAToString(ba);
	}

	/** The checksum nativeChecksum gives for this file: CRC32 of all its bytes. */
	public static long checksumOf(String path)
	{
		CRC32 crc = new CRC32();
		try (InputStream in = new FileInputStream(path))
		{
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				crc.update(buffer, 0, n);
			}
		}
		catch (Exception ex)
		{
			return -1;
		}
		return crc.getValue();
	}

	@Implementation
	protected static int initJNILink(byte[] jniLink, int length, int elfSectionStartOffset)
	{
		record("initJNILink(" + text(jniLink) + ")");
		return 0;
	}

	@Implementation
	protected static void initResPaths(byte[] sd, int sdLength, byte[] store, int storeLength,
			byte[] lib, int libLength)
	{
		record("initResPaths(" + text(sd) + ", " + text(store) + ", " + text(lib) + ")");
	}

	@Implementation
	protected static int initNativeLibrary(int width, int height, int mspaceSizeInKb, byte[] locale,
			byte[] language, byte[] deviceID, byte[] major, byte[] minor, byte[] micro, byte[] platform)
	{
		record("initNativeLibrary(" + width + ", " + height + ", " + mspaceSizeInKb + ", " + text(locale)
				+ ", " + text(language) + ", " + text(deviceID) + ", " + text(major) + "." + text(minor)
				+ "." + text(micro) + ", " + text(platform) + ")");
		return initResult;
	}

	@Implementation
	protected static void tickAndDraw(int deltaTimeMS)
	{
		record("tickAndDraw(" + deltaTimeMS + ")");
	}

	@Implementation
	protected static void setHeightAdjust(int heightAdjust)
	{
		record("setHeightAdjust(" + heightAdjust + ")");
	}

	@Implementation
	protected static void systemEvent(int eventId)
	{
		record("systemEvent(" + eventId + ")");
	}

	@Implementation
	protected static void pointerPressed(int x, int y)
	{
		record("pointerPressed(" + x + ", " + y + ")");
	}

	@Implementation
	protected static void pointerDragged(int x, int y)
	{
		record("pointerDragged(" + x + ", " + y + ")");
	}

	@Implementation
	protected static void pointerReleased(int x, int y)
	{
		record("pointerReleased(" + x + ", " + y + ")");
	}

	@Implementation
	protected static void keyPressed(int keycode)
	{
		record("keyPressed(" + keycode + ")");
	}

	@Implementation
	protected static void keyReleased(int keycode)
	{
		record("keyReleased(" + keycode + ")");
	}

	@Implementation
	protected static void requestAudioData()
	{
		record("requestAudioData()");
	}

	@Implementation
	protected static void reportAccelerometerPosition(int x, int y, int z)
	{
		record("reportAccelerometerPosition(" + x + ", " + y + ", " + z + ")");
	}

	@Implementation
	protected static long nativeChecksum(byte[] filename, int filenameLength, int gal,
			int elfSectionStartOffset, int elfSectionLength)
	{
		String path = new String(filename, 0, filenameLength);
		record("nativeChecksum(" + path + ")");
		return checksumOf(path);
	}

	@Implementation
	protected static void setAdOffsets(int topMarginSmall, int topMarginLarge, int heightAdded, int mode)
	{
		record("setAdOffsets(" + topMarginSmall + ", " + topMarginLarge + ", " + heightAdded + ", " + mode + ")");
	}

	@Implementation
	protected static void setJavaGeneratedConstants(int platformID, int startingVersion,
			int upgradeVersion, int discontinuedVersion, int incompatibleVersion)
	{
		record("setJavaGeneratedConstants(" + platformID + ", " + startingVersion + ", " + upgradeVersion
				+ ", " + discontinuedVersion + ", " + incompatibleVersion + ")");
	}
}
