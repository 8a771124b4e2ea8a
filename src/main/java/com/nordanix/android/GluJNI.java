package com.nordanix.android;

import java.io.FileDescriptor;

/**
 * This class performs the high-level JNI functions that make
 * the native library work.
 */
public class GluJNI {
	public static final int COLOR_RGB888 = 888;
	public static final int COLOR_RGB565 = 565;
	public static final int COLOR_RGB444 = 444;
	
    public static final int SYSTEM_EVENT_SUSPEND = 1;
    public static final int SYSTEM_EVENT_RESUME = 2;
    public static final int SYSTEM_EVENT_DESTROY = 3;
    public static final int SYSTEM_EVENT_GL_TEXTURES_LOST = 4;
    public static final int SYSTEM_EVENT_IAP_RESUME = 5;
    public static final int SYSTEM_EVENT_DIMENSIONS_CHANGED = 6;

    
	
	// Standard init JNI link method for the file-offset-prefixed native library.
    public static int initJNILinkJ(byte[] jniLibArray)
    {
        // The length comes from the array, so a null array throws here before any native call.
        return initJNILink(jniLibArray, jniLibArray.length, 0);
    }
    
    public static long nativeChecksumJ(String filename, int GAL,
    					int elfSectionStartOffset, int elfSectionLength)
    {
    	// The byte length is taken from the converted array, not from the string.
    	byte[] filenameBA = GluUtil.charArrayToByteArray(filename.toCharArray());
    	
    	return nativeChecksum(filenameBA, filenameBA.length, GAL,
				    		  elfSectionStartOffset, elfSectionLength);
    }
    
    // Hand the SD card, save directory and resource file paths to the native code.
    public static int initResFileJ()
    {
    	String sdPath = GameLet.SDCARD_RESOURCE_FILE_LOCATION;
    	// Reads ResFileDownloadView.instance, so that view must already exist when this is called.
    	if(ResFileDownloadView.instance.m_usesAltSDCardPath)
    	{
    		// Only the first path part changes: "/sdcard/glu/glyder2" becomes
    		// "/sdcard/sd/glu/glyder2".
    		sdPath = GluUtil.replaceAllNotRegex(sdPath, "/sdcard/", "/sdcard/sd/");
    	}
    	
    	byte[] sdBA = GluUtil.stringToByteArray(sdPath);
    	byte[] storeDirBA = GluUtil.stringToByteArray(GluUtil.filePathNoEnder(GluUtil.getLocalSaveDirectory()));
    	byte[] resFileNameBA = GluUtil.stringToByteArray(GluUtil.getResourceFilename());
    	
    	initResPaths(sdBA, sdBA.length,
    				 storeDirBA, storeDirBA.length,
    				 resFileNameBA, resFileNameBA.length);
    	// Always returns 0; GameRenderer logs this as the resource file offset.
    	return 0;
    }
	
	/* CONSTRUCTORS ************************************************************************/
	public GluJNI() {}
	
	/* NATIVE METHODS **********************************************************************/
    public static native int initJNILink(byte[] jniLink, int length, int elfSectionStartOffset);
    
    // Set up all of the graphical attributes needed to initialize the native library.
    public static native void initGLAttributes(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize);
    
    // Initialize a non-standard resource file pointer for use with native functions in other
    // developer support libraries.
    public static native int initResFile(FileDescriptor sharedLibFileDesc, byte[] path, int offset, int length);
    
    public static native void initResPaths(byte[] sdDirectory, int sdLength,
    									   byte[] storeDirectory, int storeLength,
    									   byte[] sharedLibraryName, int libraryLength);
    
    /**
     * Each byte array is passed as is; GameRenderer builds them with charArrayToByteArray(...,
     * true).
     */
    public static native int initNativeLibrary(int width, int height, 
    										    int MspaceSizeInKb,
                                                byte[] m_locale,
                                                byte[] m_language,
                                                byte[] m_deviceID,
                                                byte[] m_versionMajor,
                                                byte[] m_versionMinor,
                                                byte[] m_versionMicro,
                                                byte[] m_platformVersion);
    /**
     * Takes the elapsed time since the previous tick, in ms.
     */
    public static native void tickAndDraw(int deltaTimeMS);
    /**
     * GluAds sends 50 only while the small ad shows and 0 in every other state.
     */
    public static native void setHeightAdjust(int heightAdjust);
    /**
     * Takes one of the SYSTEM_EVENT_ values above.
     */
    public static native void systemEvent(int event_id);
	
	public static native void pointerPressed(int x, int y);
    
    public static native void pointerDragged(int x, int y);

    public static native void pointerReleased(int x, int y);

    public static native void keyPressed(int keycode);

    public static native void keyReleased(int keycode);
    
    public static native void requestAudioData();
    
    
    // Main sensor event forwarder.
    public static native void reportAccelerometerPosition(int x, int y, int z);
    
    // Calculate the checksum of a section of a file.
    // Parameters:
    // filename -- the name of the file
    // GAL -- start point in the file
    // elfSectionStartOffset -- the beginning of the section to read
    // elfSectionLength -- the length of the section to read
    public static native long nativeChecksum(byte[] filename, int filenameLength, int GAL,
    										int elfSectionStartOffset, int elfSectionLength);
    
    public static native void setAdOffsets(int topMarginSmall, int topMarginLarge, int heightAdded, int mode);
    
    public static native void javaToNativeFacebook(int functionNumberCaller,
					                 int errorNumber,
					                 byte[] errorString);
    
    public static native void setFBAppIDs(byte[] appID, byte[] fbWallID, byte[] gameID);
    
    public static native void setJavaGeneratedConstants(int gnsPlatformID, int gnsStartingVersion,
    													int gnsUpgradeVersion, int gnsDiscontinuedVersion,
    													int gnsIncompatibleVersion);
}
