/*
 * Static helpers for the app: byte/char/hex conversion, literal-delimiter tokenizing and number
 * formatting, file copying and property loading in the app's private "save" directory, finding the
 * resource file across local and external storage, fitting and wrapping text against a Paint,
 * gradient and tiled drawing on a Canvas, notifications, and tracking of the stored build version.
 * Many methods read or write fields on GameLet.instance, so they assume that instance has been
 * set. Mutable static state (the notification id counter, the shared gradient Paint and the
 * Random) lives here with no synchronization. createRandomizer must run before getRandomInt, and
 * hasBuildBeenUpgraded chains loadBuildStatus and then saveBuildStatus.
 */
package com.nordanix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * All members are static and the class keeps no per-instance state.
 */
public class GluUtil {
        
    /**
     * Blend ratios run from 0 to 128 (1 << 7), and shifting right by this value divides a scaled
     * channel by 128.
     */
    public static final int BLEND_SHIFT = 7;
    
    public static final String LINE_BREAK = "\n";
    public static final int NOTIFICATION_DOWNLOAD_DONE = 1;
    /**
     * Next id for the sendNotification overloads that take no id; it is post-incremented on each
     * such call, so those notifications get fresh ids starting at 100 and do not replace one
     * another.
     */
    public static int sm_notID = 100;
    /**
     * Created lazily by drawGradientRect and reused by later calls.
     */
    public static Paint m_gradientPaint = null;
    /**
     * Stays null until createRandomizer runs; getRandomInt dereferences it.
     */
    public static Random randomizer = null;
    
    /**
     * Goes through the char array, so no charset encoding is applied and each char is cut to its
     * low 8 bits.
     */
    public static final byte[] stringToByteArray(String str) {
        return charArrayToByteArray(str.toCharArray());
    }

    public static final byte[] charArrayToByteArray(char[] ca) {
        return charArrayToByteArray(ca, false);
    }

    /**
     * Narrowing a char to byte keeps only its low 8 bits ('A' = 0x41 stays 0x41; chars above 0xFF
     * lose their high bits). With addNullByte the array is one longer and ends in 0, giving a
     * terminated buffer of the kind nativeBAToString reads back.
     */
    public static final byte[] charArrayToByteArray(char[] ca, boolean addNullByte) {
        byte[] ret = new byte[ca.length + (addNullByte ? 1 : 0)];

        for (int i = 0; i < ca.length; i ++) {
            ret[i] = (byte)ca[i];
        }

        if (addNullByte) {
            ret[ca.length] = '\0';
        }

        return ret;
    }
    
    /**
     * Only strictly positive bytes become true; because Java bytes are signed, 0x80-0xFF are
     * negative and map to false, just as 0 does.
     */
    public static final boolean[] byteArrayToBooleanArray(byte[] ba) {
        boolean[] ret = new boolean[ba.length];
        for (int i = 0; i < ret.length; i ++) {
            ret[i] = ba[i] > 0;
        }
        
        return ret;
    }

    /**
     * Pads the unsigned hex form to 8 digits; 255 gives "0x000000ff", and negatives show as two's
     * complement, so -1 gives "0xffffffff".
     */
    public static String getIntHexNice(int n) {
        String nStr = Integer.toHexString(n);
        while (nStr.length() < 8) {
            nStr = "0" + nStr;
        }
        nStr = "0x" + nStr;
        
        return nStr;
    } 
    
    /**
     * Maps 0-15 to one uppercase hex digit, e.g. 11 -> 'B'; no range check is made.
     */
    public static String getMiniHexValue(int n) {
        char ch;
        if (n <= 9) {
            ch = (char)('0' + n);
        } else {
            ch = (char)('A' + (n - 10));
        }
        
        return "" + ch;
    }
    
    public static String getHexValue(byte b) {
        
        // Adding 256 to a negative byte gives its unsigned value (-1 becomes 255), so the high and
        // low nibbles render as "FF".
        int i = b;
        if (i < 0) {
            i += 256;
        }
        
        return getMiniHexValue(i >> 4) + getMiniHexValue(i & 0x0F);
    }
    
    public static String getPrintableChar(byte b) {
        // Since byte is signed, 0x80-0xFF are negative and fall under the < 32 test, so control
        // and non-ASCII bytes both print as ".".
        return (b < 32 || b > 127) ? "." : ("" + (char)b);
    }    

    public static Vector<String> simpleTokenizer (String tokenizeMe, String delim) {
        return simpleTokenizer(tokenizeMe, delim, null);
    }
    
    /**
     * Splits on the literal delimiter, not a regex, and always appends the piece after the last
     * match, so n delimiters give n+1 tokens including empty ones: "a,,b" gives ["a", "", "b"] and
     * "" gives [""]. Passing vResults lets callers collect tokens from several strings into one
     * list, as trueWrapText does.
     */
    public static Vector<String> simpleTokenizer (String tokenizeMe, String delim, Vector<String> vResults) {
        if (vResults == null) {
            vResults = new Vector<String>();
        }
        int nextStart = 0;
        // Starting at minus the delimiter length makes the first search begin at index 0.
        int j = -delim.length();
        while (true) {
            j = tokenizeMe.indexOf(delim, j + delim.length());
            if (j == -1) {
                break;
            }
            vResults.addElement(tokenizeMe.substring(nextStart, j));
            nextStart = j + delim.length();
        }
        vResults.addElement(tokenizeMe.substring(nextStart));
        
        return vResults;    
    }

    public static String getBytesStringNice(long bytes) {
        return getBytesStringNice((int)bytes);
    }    
    
    public static String getBytesStringNice(int bytes) {    // true computer-style ("1,048,576 bytes" for 1 MB)
        // Groups decimal digits from the right: 1048576 has 7 digits and becomes "1" + "048" +
        // "576" -> "1,048,576". At most two separators are inserted, so a 10-digit value such as
        // 2147483647 becomes "2147,483,647".
        String retval = "" + bytes;
        if (retval.length() > 6) {
            // 7 or more digits; two separators
            retval = retval.substring(0, retval.length() - 6) + "," + retval.substring(retval.length() - 6, retval.length() - 3) + "," + retval.substring(retval.length() - 3);
        } else if (retval.length() > 3) {
            // 4 to 6 digits; one separator
            retval = retval.substring(0, retval.length() - 3) + "," + retval.substring(retval.length() - 3);
        }
        
        return retval;
    }
    
    public static String getKilobyteString(long bytes) {
        return getKilobyteString((int)bytes); 
    }

    public static String getKilobyteString(int bytes) {
        // Shifting right by 10 divides by 1024 and rounds down, e.g. 1536 -> 1 -> "1KB"; the count
        // is then grouped with commas.
        return getBytesStringNice(bytes >> 10) + "KB";
    }
    
    public static String getMegabyteString(long bytes) {
        return getMegabyteString((int)bytes); 
    }
    
    public static String getMegabyteString(int bytes) {
        // Shifting right by 20 divides by 1048576 and rounds down with no grouping, e.g. 3500000
        // -> "3MB".
        return (bytes >> 20) + "MB";
    }
    
    /**
     * String.replace swaps every literal occurrence at once, and the search then resumes past the
     * inserted text. For "/sdcard/glu/x" with "sdcard/" -> "sdcard/sd/", the first pass gives
     * "/sdcard/sd/glu/x" and the next search, starting after the insertion, finds nothing.
     */
    public static String replaceAllNotRegex(String str,String oldString,String newString){
        int start=0;
        while((start=str.indexOf(oldString,start))!=-1){
           str=str.replace(oldString,newString);
           start=start+newString.length();   
       }
       return str;
    }

    /**
     * Copies bytes up to the first 0, or the whole array if there is none. Negative bytes are
     * sign-extended when widened, so -1 becomes the char 0xFFFF.
     */
    public static String nativeBAToString(byte[] nativeBA) {
        int i = 0;
        while (i < nativeBA.length && nativeBA[i] != 0) {
            i ++;
        }
        char[] ca = new char[i];
        for (int j = 0; j < ca.length; j ++) {
            ca[j] = (char)nativeBA[j];
        }
        
        return new String(ca);
    }
    
    /**
     * Expects "k1=v1,k2=v2" and returns the flat array [k1, v1, k2, v2]: index i << 1 holds key i
     * and (i << 1) | 1 holds its value. Only the first '=' splits, so values may contain '='. A
     * piece without '=' (including the single piece of an empty input) or a null input throws, and
     * the whole parse falls back to an empty array.
     */
    public static String[] parseURLParamsAsStringArray(String params) {
        String[] ret = null;
        try {
            Vector<String> v = GluUtil.simpleTokenizer(params, ",");            
            ret = new String[v.size() << 1];
            for (int i = 0; i < v.size(); i ++) {
                String key = v.elementAt(i).substring(0, v.elementAt(i).indexOf('='));
                String value = v.elementAt(i).substring(v.elementAt(i).indexOf('=') + 1);
                ret[i << 1] = key;
                ret[i << 1 | 1] = value;
            }
        } catch (Exception ex) {
            Debug.log("Error parsing URL params: " + params, ex);
            ret = new String[0];
        }
        
        return ret;
    }
    
    public static Hashtable<String, String> parseURLParamsAsHashtable(String params) {
        String[] kvPairs = parseURLParamsAsStringArray(params);
        Hashtable<String, String> ret = new Hashtable<String, String>();
        // Walks the flat pairs two at a time; a repeated key keeps its last value.
        for (int i = 0; i < kvPairs.length; i += 2) {
            ret.put(kvPairs[i], kvPairs[i + 1]);
        }
        
        return ret;
    }
    
    public static Bundle parseURLParamsAsBundle(String params) {
        String[] kvPairs = parseURLParamsAsStringArray(params);
        Bundle ret = new Bundle();
        // Same pairing as the Hashtable version, stored as string extras; a repeated key keeps its
        // last value.
        for (int i = 0; i < kvPairs.length; i += 2) {
            ret.putString(kvPairs[i], kvPairs[i + 1]);
        }
        
        return ret;
    }
    
    public static String safeString(String str) {
        // Null becomes the literal "null"; safeStringNullCheck treats both null and that literal
        // as absent.
        str = (str == null ? "null" : str);
        return str;
    }
    
    public static boolean safeStringNullCheck(String str) {
        return str == null || str.equals("null");
    }
    
    public static String stripCurrency(String str) {
        String ret = "";
        char[] strChars = str.toCharArray();
        for (int i = 0; i < strChars.length; i ++) {
            // Keeps only digits and '.', dropping symbols, commas and signs, e.g. "$1,299.99" ->
            // "1299.99".
            if (strChars[i] == '.' || (strChars[i] >= '0' && strChars[i] <= '9')) {
                ret += strChars[i];
            }
        }
        return ret;
    }
    
    public static float sumFloatArray(float[] arr) {
        float res = 0f;
        for (int i = 0; i < arr.length; i ++) {
            res += arr[i];
        }
        
        return res;
    }

    public static int floatToFixed(float fl) {
        // 16.16 fixed point: multiply by 65536 and truncate toward zero, e.g. 1.5f -> 98304;
        // fixedToFloat divides back.
        return (int)(fl * 65536f);
    }
    
    public static float fixedToFloat(int fixed) {
        return fixed / 65536f;
    }
    
    public static void zero(byte[] arr) {
        for (int i = 0; i < arr.length; i ++) {
            arr[i] = 0;
        }
    }
    
    /**
     * Any parse failure, null included, yields 0, so callers cannot tell "0" from bad input.
     */
    public static int safeParseInt(String str) {
        int ret = 0;
        try {
            ret = Integer.parseInt(str);
        } catch (Exception ex) {
            // do nothing
        }
        return ret;
    }

    public static final String filePathNoEnder(String filePath) {
        // Strips one trailing '/' and maps null, "" and "/" to "."; "/data/x/" -> "/data/x". The
        // second emptiness check catches "/" turning into "" after the strip.
        String ret = ".";
        if (filePath == null || filePath.equals("")) {
            // nothing
        } else {
            if (filePath.endsWith("/")) {
                filePath = filePath.substring(0, filePath.length() - 1);
            }
            if (filePath == null || filePath.equals("")) {
                // nothing
            } else {
                ret = filePath;
            }
        }
        
        return ret;
    }

    public static final String filePathWithEnder(String filePath) {
        // E.g. null -> "./" and "/data/x" -> "/data/x/", so callers can append a bare file name.
        return filePathNoEnder(filePath) + "/";
    }

    /**
     * Reads one char at a time until '\n' or end of stream and trims the result, which also drops
     * a '\r' before the newline. It returns null only at end of stream when nothing was read; a
     * blank line returns "", so callers keep looping.
     */
    public static String readLine(FileReader fr) throws Exception {
        String line = null;
        StringBuffer sb = new StringBuffer("");
        while (true) {
            int i = fr.read();
            if (i == -1) {
                line = sb.toString().equals("") ? null : sb.toString().trim();
                break;
            }
            char ch = (char)i;
            if (ch == '\n') {
                line = sb.toString().trim();
                break;
            }
            sb.append(ch);
        }
        
        return line;
    }

    public static String getRelativeFilename(String absolutePath) {
        // Drops one trailing slash, then keeps the text after the last '/': "/a/b/" -> "b", and
        // "name" stays "name".
        absolutePath = filePathNoEnder(absolutePath);
        String ret = (absolutePath.lastIndexOf('/') == -1 ? absolutePath : absolutePath.substring(absolutePath.lastIndexOf('/') + 1));
        return ret;
    }
        
    /**
     * Copies byte by byte, overwriting the target, and returns true only if the target exists and
     * matches the source length; any exception is logged and returns false.
     */
    public static boolean copyFile(File from, File to) {
        boolean ret = false;
        try {
            FileInputStream fis = new FileInputStream(from);
            FileOutputStream fos = new FileOutputStream(to, false);
            while (true) {
                int ch = fis.read();
                if (ch == -1) {
                    break;
                }
                fos.write((byte)ch);
            }
            fis.close();
            fos.close();
            // The lengths are compared after both streams are closed, once the written size is
            // final.
            ret = to.exists() && from.length() == to.length();
        } catch (Exception ex) {
            ret = false;
            Debug.log("Warning: Cannot copy " + getRelativeFilename(from.getAbsolutePath()) + ": " + ex);
        } 
        
        return ret;
    }

    /**
     * Writes each element followed by "\n", overwriting any existing file. On failure the error is
     * logged and the File is still returned, so its contents may be incomplete.
     */
    public static File saveTextFileToNative(Vector<String> fileContents, String desiredName) {
        File ret = getNativeFilePointer(desiredName);        
        try {
            FileWriter fw = new FileWriter(ret, false);
            for (int i = 0; i < fileContents.size(); i ++) {
                fw.write((fileContents.elementAt(i)) + LINE_BREAK);
            }
            fw.close();
        } catch (Exception ex) {
            Debug.log("Error: Could not save native file " + desiredName, ex);
        }
        
        return ret;
    }
    
    public static File getNativeFilePointer(String name) {
        // getLocalSaveDirectory already ends in '/', so plain concatenation gives a path inside
        // the save directory.
        return new File(getLocalSaveDirectory() + name);
    }
  
    public static void rmrf(File f) {
        // the evil: RECURSIVE REMOVE!
        if (f.isDirectory()) {
            // Children are deleted depth first, with a subdirectory emptied before it is deleted
            // itself, and each result is logged. The argument itself is never deleted, and a plain
            // file passed in is left alone.
            File[] fArr = f.listFiles();
            for (int i = 0; i < fArr.length; i ++) {
                boolean isDir = fArr[i].isDirectory();
                if (isDir) {
                    rmrf(fArr[i]);
                }
                if (fArr[i].delete()) {
                    Debug.log("Deleted " + (isDir ? "directory" : "file") + " successfully: " + fArr[i].getAbsolutePath());
                } else {
                    Debug.log("!!!CANNOT DELETE " + (isDir ? "DIRECTORY" : "FILE") + "!!!: " + fArr[i].getAbsolutePath());
                }
            }
        }    
    }

    public static String getFileExtension(String filename) {
        // Returns the text after the last '.', or null when there is none: "a.b.zip" -> "zip", and
        // "file." -> "".
        return filename.lastIndexOf(".") == -1 ? null : filename.substring(filename.lastIndexOf(".") + 1);

    }
    
    /**
     * Streams the raw properties resource byte by byte into the save directory, overwriting the
     * file that getNativeProperties reads.
     */
    public static void copyPropertiesFileToNative() {
        try {
            InputStream is = GameLet.instance.getResources().openRawResource(R.raw.properties);
            File nativePropertiesFile = GluUtil.getNativeFilePointer(GameLet.NATIVE_PROPERTIES_FILENAME);
            FileOutputStream fos = new FileOutputStream(nativePropertiesFile, false);
            while (true) {
                int c = is.read();
                if (c == -1) {
                    break;
                }
                fos.write((byte)c);
            }
            fos.close();
            is.close();
        } catch (Exception ex) {
            Debug.log("Error: Could not copy properties file.", ex);
        }        
    }

    /**
     * Splits each line on its first '=' and trims both sides; lines starting with '#' and lines
     * without '=' are skipped, and a later duplicate key overwrites an earlier one. A missing or
     * unreadable file returns null rather than an empty table, and the finally block closes the
     * reader on both paths.
     */
    public static Hashtable<String, String> getNativeProperties() {
        FileReader fr = null;
        try {
            Hashtable<String, String> props = new Hashtable<String, String>();
            fr = new FileReader(new File(GluUtil.getLocalSaveDirectory() + GameLet.NATIVE_PROPERTIES_FILENAME));
            while (true) {
                String line = GluUtil.readLine(fr);
                if (line == null) {
                    break;
                }
                if (line.startsWith("#")) {
                    // comment
                } else {
                    int index = line.indexOf("=");
                    if (index != -1) {
                        String key = line.substring(0, index).trim();
                        String value = line.substring(index + 1).trim();
                        props.put(key, value);
                    }
                }
            }
            
            return props;
        } catch (Exception ex) {
            Debug.log("Failed to get native properties: " + ex);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception ex1) {
                    // do nothing
                }
            }
        }
        
        return null;
    }
    
    public static String getOldLocalSaveDirectory() {
        return filePathWithEnder(GameLet.instance.getCacheDir().getAbsolutePath());
    }

    public static String getLocalSaveDirectory() {
        // getDir creates the private "save" directory if needed; the path ends in '/' so callers
        // can append bare file names.
        return filePathWithEnder(GameLet.instance.getDir("save", Context.MODE_PRIVATE).getAbsolutePath());    
    }
    
    /**
     * Throws for a missing file or a directory (outside the try, so the exception reaches the
     * caller), and otherwise returns null on success or a localized error message. The size is
     * checked first, and a mismatch returns before the native checksum is computed; any exception
     * during the checks becomes the generic download-failure text with the exception appended.
     */
    public static String performChecksum(File f) {
        Debug.log("came in performChecksum");
    	if (!f.exists() || f.isDirectory()) {
        	Debug.log("performChecksum() to engineer: Stop passing me bad files!!");
        	Debug.log(f.getAbsolutePath());
        	throw new RuntimeException();  
        }
    	
    	try {
            Debug.log("performChecksum() calling native sie now");
    		long filesize = f.length();
    		if (filesize != GameLet.RES_FILE_SIZE_TO_USE) {
                Debug.log("performChecksum() file size did not match. expected=" + GameLet.RES_FILE_SIZE_TO_USE + "got:" + filesize);
                // The format string receives the actual size first and the expected size second.
                return String.format(getString(R.string.IDS_CHECKSUM_FAILED_SIZE), filesize, GameLet.RES_FILE_SIZE_TO_USE);
    		}
    		// The checksum is computed by GluJNI.nativeChecksumJ and compared with
    		// GameLet.RES_FILE_CHECKSUM_TO_USE.
    		long checksum = GluJNI.nativeChecksumJ(f.getAbsolutePath(), (int)filesize, 1024, 128 * 1024);
    		Debug.log("Checksum result: " + checksum + "   expected: " + GameLet.RES_FILE_CHECKSUM_TO_USE);
            if (checksum != GameLet.RES_FILE_CHECKSUM_TO_USE) {
                return String.format(getString(R.string.IDS_CHECKSUM_FAILED_CHECKSUM), checksum);
            }
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + ex.toString();
       	}
    	
    	Debug.log("Checksum passed.");
    	
    	// checksum passed.
        return null;
    }

    public static boolean prepareSDCard() {
        String state = Environment.getExternalStorageState();
        // A read-only mount only logs and carries on; mkdir then fails there, so false comes back
        // if the directories don't exist yet. Any state other than mounted or read-only returns
        // false at once.
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            Debug.log("Warning: SD card is read only. If res file isn't found, sd card will be unusable.");
        } else if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }

        File gluDir = new File("/sdcard/glu/");
        File gameDir = new File(GameLet.SDCARD_RESOURCE_FILE_LOCATION);

        // The parent directory is created before the game directory because mkdir makes only one
        // level.
        if (!gluDir.exists()) {
            if (!gluDir.mkdir()) {
                return false;
            }
        }

        if (!gameDir.exists()) {
            if (!gameDir.mkdir()) {
                return false;
            }
        }
        
        return true;
    }
    
    public static String getResourceFilename() {
        String assetSize = "";
        // Either side of 1024 or more picks the XGA suffix, both sides above 320 pick the default
        // suffix, and anything else picks the HVGA suffix. E.g. 480x800 -> default, and 320x480 ->
        // HVGA because the width is not above 320.
        if (GameLet.instance.m_screenWidth >= 1024 || GameLet.instance.m_screenHeight >= 1024) {
            assetSize = "-" + GameLet.BIG_NAME_SUFFIX[GameLet.EXTENDED_LIBRARY_XGA_INDEX];
        } else if (GameLet.instance.m_screenWidth > 320 && GameLet.instance.m_screenHeight > 320) {
            assetSize = "-" + GameLet.BIG_NAME_SUFFIX_DEFAULT;
        } else {
            assetSize = "-" + GameLet.BIG_NAME_SUFFIX[GameLet.EXTENDED_LIBRARY_HVGA_INDEX];
        }
        return GameLet.RESOURCE_FILENAME + assetSize + GameLet.RESOURCE_FILENAME_EXT;
    }
    
    public static String getDiskFilename() {
        return getLocalSaveDirectory() + GluUtil.getResourceFilename();
    }
    
    public static String getSDCardFilename() {
        return filePathWithEnder(GameLet.SDCARD_RESOURCE_FILE_LOCATION) + GluUtil.getResourceFilename();
    }

    public static String getTempDiskFilename() {
        return getLocalSaveDirectory() + GameLet.TEMP_FILENAME;
    }
    
    public static String getTempSDCardFilename() {
        return filePathWithEnder(GameLet.SDCARD_RESOURCE_FILE_LOCATION) + GameLet.TEMP_FILENAME;
    }
    
    public static String getAltSDCardFilename() {
        // Inserts "sd/" after "sdcard/" to form the alternate external-storage path.
        return replaceAllNotRegex(getSDCardFilename(), "sdcard/", "sdcard/sd/");
    }

    public static boolean resFileExists() {
        return findResourceFile() != null;
    }
    
    /**
     * Checks the local save directory, then the external storage location, then the alternate
     * "sdcard/sd/" path, and returns the first file that exists or null. Names are rebuilt from
     * the current screen size on each call.
     */
    public static File findResourceFile() {
        File ret = new File(getDiskFilename());
        if (!ret.exists()) {
            ret = new File(getSDCardFilename());
            if (!ret.exists()) {
                File ret2 = new File(getAltSDCardFilename());
                ret = (ret2.exists() ? ret2 : null);
            }
        }
        return ret;
    }
    
    public static File getTempFilenameRelativeToResFile() {
        File f = findResourceFile();
        // The temp file goes in the same directory as whichever resource copy was found; null when
        // none exists.
        return f != null && f.exists() ? new File(f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf("/") + 1) + GameLet.TEMP_FILENAME) : null;
    }
    
    /**
     * Same search order as findResourceFile, applied to a given optional file name.
     */
    public static File findOptionalResourceFile(String filename) {
        File ret = new File(getLocalSaveDirectory() + filename);
        if (!ret.exists()) {
            String sdPath = GameLet.SDCARD_RESOURCE_FILE_LOCATION;
            ret = new File(sdPath + "/" + filename);
            if (!ret.exists()) {
                sdPath = replaceAllNotRegex(sdPath, "/sdcard/", "/sdcard/sd/");
                File ret2 = new File(sdPath + "/" + filename);
                ret = (ret2.exists() ? ret2 : null);
            }
        }
        return ret;
    }
    
    /**
     * A positive resumeAt adds a Range header "bytes=N-" asking for content from byte N on, which
     * lets a partial download resume; the read timeout is 60 seconds. openConnection does not
     * connect yet, so callers can still set request properties.
     */
    public static HttpURLConnection createURLConnection(String address, int resumeAt) throws Exception {
        HttpURLConnection huc = (HttpURLConnection)new URL(address).openConnection();
        if (resumeAt > 0) {
            huc.addRequestProperty("Range", "bytes=" + resumeAt + "-");
        }
        huc.setReadTimeout(60000);
        return huc;
    }

    public static String getString(int id) {
        Resources res = GameLet.instance.getResources();
        return res.getString(id);    
    }
    
    /**
     * Drawables are cached in GameLet.instance.m_imageStore by resource id, so repeated calls
     * return the same object, and bounds set by one caller (as drawImageTiled does) are seen by
     * the next.
     */
    public static Drawable getDrawable(int id) {
        Integer key = id;
        Drawable ret = GameLet.instance.m_imageStore.get(key);
        if (ret == null) {
            Resources res = GameLet.instance.getResources();
            ret = res.getDrawable(id);
            GameLet.instance.m_imageStore.put(key, ret);
        }
        
        return ret;
    }
    
    public static float getStringWidth(String str, Paint p) {
        return p.measureText(str);
    }

    /**
     * Changes p in place, lowering the text size by 2 while above 12 and by 1 below that, until
     * the text fits maxWidth or the size is 6 or less. E.g. starting at 16 and fitting at 11 goes
     * 16 -> 14 -> 12 -> 11.
     */
    public static void scalePaintToFitText(String text, Paint p, int maxWidth) {
        // don't let the text shrink past this. it's not legible. and a lot of times, text shrunk too far is a sign that the view dimensions are too small.
        while (p.getTextSize() > 6f) {
            if (getStringWidth(text, p) > maxWidth) {
                // need to make it smaller
                if (p.getTextSize() > 12f) {
                    p.setTextSize(p.getTextSize() - 2f);
                } else {    // down past size 12, be very careful with scaling
                    p.setTextSize(p.getTextSize() - 1f);
                }
            } else {
                // done; don't need to look any smaller
                break;
            }
        }
        
        if (p.getTextSize() <= 6f) {
            Debug.log("Warning: Cannot scale down wrapped text (single line) -- already down to size 6 or below. Your text will not fit: " + text);
        }
    }

    public static Vector<String> wrapText(String text, int maxWidth, Paint p) {
        // The very large maxHeight means in practice only width wrapping happens and the paint
        // size is left alone.
        return wrapText(text, maxWidth, p, 99999999);
    }
    
    /**
     * Re-wraps at each size and lowers p's text size in the same steps as scalePaintToFitText
     * until line count times text size fits maxHeight. E.g. 5 lines at size 20 with maxHeight 90
     * gives 100 > 90, so the size drops to 18, and 5 x 18 = 90 fits if the rewrap still gives 5
     * lines. The paint keeps its final size after the call.
     */
    public static Vector<String> wrapText(String text, int maxWidth, Paint p, int maxHeight) {
        Vector<String> lines = null;
        while (true) {
            lines = trueWrapText(text, maxWidth, p);
            if (!(lines.size() * p.getTextSize() > maxHeight)) {
                // done; don't need to look any smaller
                return lines;
            }
            // don't let the text shrink past this. it's not legible. and a lot of times, text shrunk too far is a sign that the view dimensions are too small.
            if (p.getTextSize() <= 6f) {
                break;
            }
            // need to decrease text size
            if (p.getTextSize() > 12f) {
                p.setTextSize(p.getTextSize() - 2f);
            } else {    // down past size 12, be very careful with scaling
                p.setTextSize(p.getTextSize() - 1f);
            }
        }
        
        Debug.log("Warning: Cannot scale down wrapped text -- already down to size 6 or below. Your text will not fit.");
        Debug.log(text);

        return lines;
    }
    
    /**
     * Splits first on '\n' and then on spaces into one token list, with "\n" tokens marking forced
     * breaks, then fills lines greedily. A token joins the line when the running width stays
     * within maxWidth, and the first token on a line is always taken. Runs of spaces produce empty
     * tokens.
     */
    private static Vector<String> trueWrapText(String text, int maxWidth, Paint p) {
        Vector<String> lineTokens = GluUtil.simpleTokenizer(text, LINE_BREAK);
        Vector<String> tokens = new Vector<String>();
        for (int i = 0; i < lineTokens.size(); i ++) {
            GluUtil.simpleTokenizer(lineTokens.elementAt(i), " ", tokens);
            if (i + 1 != lineTokens.size()) {
                tokens.addElement(LINE_BREAK);
            }
        }
        Vector<String> lines = new Vector<String>();
        final float widthF = maxWidth * 1f;
        int tokensProcessed = 0;
        while (tokensProcessed < tokens.size()) {
            String line = "";
            float widthSoFar = 0f;
            int lineTokensProcessed = 0;
            while (tokensProcessed < tokens.size()) {
                if (tokens.elementAt(tokensProcessed).equals(LINE_BREAK)) {
                    tokensProcessed ++;
                    break;
                }
                // The width includes the joining space for every token except the first on a line.
                float curWidth = getStringWidth(tokens.elementAt(tokensProcessed) + (lineTokensProcessed == 0 ? "" : " "), p);
                // Requiring at least one token on the line before breaking ensures every pass
                // consumes a token, so the loop always advances.
                if (widthSoFar + curWidth > widthF && lineTokensProcessed > 0) {
                    break;
                }
                
                // either we've fit, or we're alone on this line. so if we can't fit the whole token by itself on this one line, fit a little bit of the token
                if (curWidth > widthF) {
                    String curToken = tokens.elementAt(tokensProcessed);
                    // estimates the number of characters that fit; a 200px token with maxWidth 100px starts at half its length
                    int substringPos = (int)(curToken.length() * (widthF / curWidth));       
                    if (substringPos < 1) {
                        substringPos = 1;
                    }
                    // Steps down one char at a time from the estimate until the prefix fits or
                    // only one char is left, so a single char wider than maxWidth is still placed.
                    while (substringPos != 1) {
                        if (getStringWidth(curToken.substring(0, substringPos), p) <= widthF) {
                            break;
                        }
                        substringPos --;
                    }
                    // The fitting prefix is inserted at the current index and the remainder
                    // replaces the original token right after it. widthSoFar then grows by the
                    // whole token's width, which exceeds maxWidth, so the remainder always starts
                    // the next line.
                    tokens.insertElementAt(curToken.substring(0, substringPos), tokensProcessed);
                    tokens.setElementAt(curToken.substring(substringPos), tokensProcessed + 1);
                }
                widthSoFar += curWidth;
                line += (lineTokensProcessed == 0 ? "" : " ") + tokens.elementAt(tokensProcessed);
                lineTokensProcessed ++;
                tokensProcessed ++;
            }
            lines.addElement(line);
        }
        
        return lines;
    }
    
    public static String viewVisibilityToString(int visibility) {
        // Any value other than the three View constants gives "INVALID".
        return (visibility == View.VISIBLE ? "VISIBLE" : (visibility == View.INVISIBLE ? "INVISIBLE" : (visibility == View.GONE ? "GONE" : "INVALID")));
    } 
    
    public static int factorRelativeToG1(int param) {
        // Scales param by the screen's shorter side over 320 with integer division, e.g. 10 on a
        // 480 short side -> 15.
        param = (Math.min(getScreenWidth(), getScreenHeight()) * param) / 320;

        return param;
    }

    public static int factorRelativeToDroid(int param) {
        // Same as factorRelativeToG1 but over 480, e.g. 10 on a 320 short side -> 6 (6.67
        // truncated).
        param = (Math.min(getScreenWidth(), getScreenHeight()) * param) / 480;

        return param;
    }
    
    public static boolean isQVGA(){
        // Matches only on the exact shorter side; the longer side is ignored.
        int minSide = Math.min(getScreenWidth(), getScreenHeight());
        if (minSide == 240) {
            return true;
        }
        
        return false;
    }
    
    public static boolean isHVGA(){
        int minSide = Math.min(getScreenWidth(), getScreenHeight());
        if (minSide == 320) {
            return true;
        }
        
        return false;
    }
    
    public static boolean isWVGA(){
        int minSide = Math.min(getScreenWidth(), getScreenHeight());
        if (minSide == 480) {
            return true;
        }
        
        return false;
    }
    
    public static final boolean isPortraitMode(){
        // A square screen reports false.
        return (getScreenWidth() < getScreenHeight());
    }

    public static final int getScreenWidth(){
        return GameLet.instance.m_screenWidth; 
    }
    
    public static final int getScreenHeight(){
        return GameLet.instance.m_screenHeight; 
    }
    
    /**
     * Tiles the drawable at its intrinsic size starting at (x, y), clipped to x..endX by y..endY
     * so edge tiles are cut off. save and restore keep the clip from affecting later drawing; the
     * drawable's bounds are left at the last tile.
     */
    public static void drawImageTiled(Canvas g, Drawable drawable, int x, int y, int endX, int endY){
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight(); 
        
        g.save();
        g.clipRect(x, y, endX, endY);
        for (int i = x; i < endX; i += iw) {
            for (int j = y; j < endY; j += ih) {
                drawable.setBounds(i, j, i + iw, j + ih);
                drawable.draw(g);
            }
        }
        g.restore();
    }
    
    public static final int calcPartialBlendedColor(int origColor, int ratio128) {
        // Scales each RGB channel by ratio128 / 128 and drops alpha, e.g. 0x00FF8000 at 64 ->
        // 0x7F4000 (255 * 64 >> 7 = 127, 128 * 64 >> 7 = 64).
        return (((origColor & 0xff0000) >> 16) * ratio128) >> BLEND_SHIFT << 16 | (((origColor & 0xff00) >> 8) * ratio128) >> BLEND_SHIFT << 8 | ((origColor & 0xff) * ratio128) >> BLEND_SHIFT;
    }
    
    public static int findMedianColor(int v, int vLo, int vHi, int color1, int color2) {
        
        int ratio1 = 128, ratio2 = 0;
        
        // Shift binds looser than minus, so this is ((v - vLo) << 7) / (vHi - vLo). E.g. v = 25 in
        // 0..100 gives ratio2 = 32 and ratio1 = 96: three quarters color1 plus one quarter color2.
        // The ratios sum to 128, so channel sums stay within 255.
        ratio2 = (v - vLo << BLEND_SHIFT) / (vHi - vLo);
        ratio1 = 128 - ratio2;        
        
        // Adding 0xff000000 makes the result fully opaque.
        return 0xff000000 + calcPartialBlendedColor(color1, ratio1) + calcPartialBlendedColor(color2, ratio2);
    }

    public static void drawGradientRect(Canvas g, int[] colors, boolean horizontal, int x1, int y1, int x2, int y2) {
         drawGradientRect(g, colors, horizontal, x1, y1, x2, y2, 1);
    }
    
    /**
     * colors are read in pairs: colors[2k] and colors[2k+1] are the start and end of segment k,
     * and x1..x2 is split into colors.length / 2 equal segments, each drawn as lines lineWidth
     * apart. A trailing unpaired color is never read, and fewer than two colors draw nothing.
     */
    public static void drawGradientRect(Canvas g, int[] colors, boolean horizontal, int x1, int y1, int x2, int y2, int lineWidth) {
        if ((colors.length & 1) != 0) {
            Debug.log("Drawing a gradient rect with an odd number of colors. This could crash...");
        }
        
        // The paint is shared and created once; each call sets its own stroke width.
        if (m_gradientPaint == null) {
            m_gradientPaint = new Paint();
            m_gradientPaint.setAntiAlias(false);
        }
        m_gradientPaint.setStrokeWidth(lineWidth);
        
        
        // With horizontal set, x and y are swapped so the same loop walks the y axis and draws
        // horizontal lines.
        if (horizontal) {
            int tmp = y1;
            y1 = x1;
            x1 = tmp;
            
            tmp = y2;
            y2 = x2;
            x2 = tmp;
        }

        final int cycles = colors.length >> 1;       // # of linear gradients. 1 color = solid color = 0 gradients. 2 colors = 1 gradient
        int[] points = new int[cycles + 1];
        points[0] = x1;
        points[points.length - 1] = x2;
        for (int i = 1; i < points.length - 1; i ++) {
            // Interior boundaries use integer division, e.g. x1 = 0, x2 = 100 with 3 segments ->
            // 0, 33, 66, 100.
            points[i] = x1 + (i * (x2 - x1)) / cycles;
        }
        
        for (int cy = 0; cy < cycles; cy ++) {
            int xx1 = points[cy], xx2 = points[cy + 1];
            // lineWidth must be positive for this loop to advance.
            for (int x = xx1; x < xx2; x += lineWidth) {
                m_gradientPaint.setColor(findMedianColor(x, xx1, xx2, colors[cy << 1], colors[cy << 1 | 1]));
                if (horizontal) {
                    g.drawLine(y1, x, y2, x, m_gradientPaint);
                } else {
                    g.drawLine(x, y1, x, y2, m_gradientPaint);
                }
            } 
        }
    }
    
    public static final boolean dialogVisible() {
        // Checks for null at each step, so it is usable before the activity or web view exist.
        return GameLet.instance != null && GameLet.instance.m_webView != null && GameLet.instance.m_webView.isShown();
    }
    
    public static void openModalDialog(String title, String text, String label1) {
        openModalDialog(title, text, label1, null);
    }
    
    /**
     * Stores title, text and labels on GameLet.instance and then calls handlerOpenModalDialog,
     * which reads them. A null title becomes the app name, null text becomes "null" via
     * safeString, and label2 is null from the one-button overload.
     */
    public static void openModalDialog(String title, String text, String label1, String label2) {
        GameLet.instance.m_modalDialogTitle = (title == null ? GluUtil.getString(R.string.app_name) : title);
        GameLet.instance.m_modalDialogText = safeString(text);
        GameLet.instance.m_buttonOneText = label1;
        GameLet.instance.m_buttonTwoText = label2;
        GameLet.instance.handlerOpenModalDialog();
    }
    
    public static boolean isModalDialogOpen() {
        return GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing();
    }
    
    public static void createRandomizer() {
        // Seeded with the current time, so sequences differ between runs.
        randomizer = new Random(System.currentTimeMillis());
    }

    public static int getRandomInt(int endExclusive) {
        // Returns 0..endExclusive - 1, e.g. 6 -> 0..5.
        return getRandomInt(0, endExclusive - 1);
    }
    
    public static int getRandomInt(int begin, int endInclusive) {
        // nextInt needs a positive bound, so endInclusive must be at least begin; e.g. (3, 5) ->
        // nextInt(3) + 3 -> 3..5.
        return randomizer.nextInt(endInclusive - begin + 1) + begin;
    }
    
    public static void sleep(long howLong) {
        try {
           // An interruption ends the sleep early and is only logged.
           Thread.sleep(howLong);
        } catch (Exception ex) {
            Debug.log("Sleep for " + howLong + "ms interrupted...somehow.", ex);
        }
    }

    public static final boolean isAppPaused() {
        return GameLet.instance.m_appPaused; 
    }

    public static void sendNotification(String message) {
        // These overloads all reach the three-argument form; an id from sm_notID keeps each
        // notification separate, and when only a message is given it also serves as the ticker.
        sendNotification(message, sm_notID ++);
    }

    public static void sendNotification(String message, String ticker) {
        sendNotification(message, ticker, sm_notID ++);
    }

    public static void sendNotification(String message, int id) {
        sendNotification(message, message, id);
    }

    public static void sendNotification(String message, String ticker, int id) {
        Debug.log("Sending user notification id#" + id + ": " + message);
        Debug.log("Ticker: " + ticker);
        // Tapping opens GameLet through a PendingIntent, FLAG_AUTO_CANCEL removes the notification
        // on tap, and the timestamp is set 500 ms ahead. Posting again with the same id updates
        // that notification in place.
        Notification notification = new Notification(R.drawable.icon, ticker, System.currentTimeMillis() + 500);
        Intent notificationIntent = new Intent(GameLet.instance, GameLet.class);
        PendingIntent contentIntent = PendingIntent.getActivity(GameLet.instance, 0, notificationIntent, 0);
        notification.setLatestEventInfo(GameLet.instance, GluUtil.getString(R.string.app_name), message, contentIntent);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
     
        ((NotificationManager)GameLet.instance.getSystemService(GameLet.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /**
     * Sums values under KEY_PREFIX_OPTIONAL_RES_SIZE + 0, 1, ... up to the first missing index, so
     * numbering must run unbroken from 0; unparseable values count as 0. m_nativeProperties must
     * be non-null.
     */
    public static int getTotalOptionalDownloadSize() {
        Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;
        int ret = 0;
        for (int i = 0; true; i ++) {
            String value = ht.get(GameLet.KEY_PREFIX_OPTIONAL_RES_SIZE + i);
            if (value != null) {
                ret += GluUtil.safeParseInt(value);
            } else {
                break;
            }
        }
        return ret;
    }
    
    /**
     * Counts indices under the same key prefix with the same rule: it stops at the first missing
     * index.
     */
    public static int getOptionalFileCount() {
        Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;
        int count = 0, i = 0;
        while (true) {
            String value = ht.get(GameLet.KEY_PREFIX_OPTIONAL_RES_SIZE + i);
            if (value == null) {
                break;
            }
            count ++;
            i ++; 
        }
        return count;
    }

    /**
     * Lists distinct extensions of the optional files in first-seen order, e.g. a.ogg, b.png,
     * c.ogg -> ".ogg, .png"; names without '.' are skipped. foundHT serves as a set, and dummy is
     * just a non-null value for it.
     */
    public static String getOptionalFileFormats() {
        Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;
        String ret = "";        
        int count = 0, i = 0;
        Object dummy = new Object();
        Hashtable<String, Object> foundHT = new Hashtable<String, Object>();
        while (true) {
            String value = ht.get(GameLet.KEY_PREFIX_OPTIONAL_RES_FILE + i);
            if (value == null) {
                break;
            }
            String extension = GluUtil.getFileExtension(value);
            if (extension != null && foundHT.get(extension) == null) {
                count ++;
                ret += (count == 1 ? "." : ", .") + extension;
                foundHT.put(extension, dummy);
            }
            i ++; 
        }
        return ret;
    }
    
    // save the current version number to local storage
    public static void saveBuildStatus(){
        // Overwrites the file with three bytes (major, minor, micro), each parsed from the version
        // strings and narrowed to one byte; errors are only logged.
        String filename = getLocalSaveDirectory() + GameLet.BUILD_STATUS_FILENAME;
        
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(new File(filename), false);
            fos.write((byte)Integer.parseInt(GameLet.instance.m_versionMajor));
            fos.write((byte)Integer.parseInt(GameLet.instance.m_versionMinor));
            fos.write((byte)Integer.parseInt(GameLet.instance.m_versionMicro));
            Debug.log("Saving version number: " + GameLet.instance.m_versionMajor + "." + GameLet.instance.m_versionMinor + "." + GameLet.instance.m_versionMicro);
            fos.close();

        } catch (Exception e) {
            Debug.log("Error saving upgrade status: " + e);
        }        
    }
    
    /**
     * Returns false only when the file is missing, leaving the saved fields untouched; otherwise
     * true. A short read leaves the remaining bytes at 0. On an exception the saved fields are set
     * to the current version, so a read failure counts as no upgrade.
     */
    public static boolean loadBuildStatus(){
        String filename = getLocalSaveDirectory() + GameLet.BUILD_STATUS_FILENAME;
        
        FileInputStream fis;
        File f = new File(filename);
        if (!f.exists()) {
            return false;
        }

        try {
            fis = new FileInputStream(f);
            byte[] buffer = new byte[3];
             
            fis.read(buffer);
            fis.close();
            
            GameLet.instance.savedVersionMajor = buffer[0];
            GameLet.instance.savedVersionMinor = buffer[1];
            GameLet.instance.savedVersionMicro = buffer[2];
            Debug.log("Reading saved version number: " + GameLet.instance.savedVersionMajor + "." + GameLet.instance.savedVersionMinor + "." + GameLet.instance.savedVersionMicro);
        } catch (Exception e) {
            GameLet.instance.savedVersionMajor = Integer.parseInt(GameLet.instance.m_versionMajor);
            GameLet.instance.savedVersionMinor = Integer.parseInt(GameLet.instance.m_versionMinor);
            GameLet.instance.savedVersionMicro = Integer.parseInt(GameLet.instance.m_versionMicro);
            
            Debug.log("Not found saved version number! This is a fresh install");
        }
        
        return true;
        
    }
    
    /**
     * Only the major number is compared, so minor and micro changes do not count as upgrades. The
     * current version is saved on every call, so later calls return false until the major number
     * changes again.
     */
    public static boolean hasBuildBeenUpgraded(){
        boolean upgraded = false;
        
        loadBuildStatus();
        
        if (GameLet.instance.savedVersionMajor != Integer.parseInt(GameLet.instance.m_versionMajor)) {
            upgraded = true;
            Debug.log("Saved version number:" + GameLet.instance.savedVersionMajor +  "." + GameLet.instance.savedVersionMinor + "." + GameLet.instance.savedVersionMicro + 
                    " did not match with current build number: " + GameLet.instance.m_versionMajor +  "." + GameLet.instance.m_versionMinor + "." + GameLet.instance.m_versionMicro);

        }
        saveBuildStatus();
        
        if (upgraded) {
            Debug.log("Caution!! Major version number got updated. Will redownload resources...");
        }
        
        return upgraded;
        
    }

}
