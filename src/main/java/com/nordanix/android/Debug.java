/*
 * Static debugging helpers for logging, file listings, memory reports and EGL config dumps. Most
 * bodies are empty, so calls to them return at once, and both DEBUG flags are compile-time false.
 * printFilesNice and getStringSafe do real work; printFilesNice builds its listing and passes it
 * to log. The overloads of printFreeMemory and printDirectoryRecursive fill in defaults (a null
 * point, a File built from the path, level 0) and pass them on to the fullest form.
 */
package com.nordanix.android;

import java.io.File;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class Debug
{
    /**
     * A compile-time constant, so code guarded by it can be dropped from the build.
     */
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_LOCALES = false;

    public static void log(String s)
    {
    }

    public static void log(String label, String arg)
    {
    }

    public static char[] rawLine = new char[80];

    public static void log(String s, Exception e)
    {
    }

    public static void printFilesNice(File dir)
    {
        // Uses the directory's absolute path as the heading label.
        printFilesNice(dir, dir.getAbsolutePath());
    }

    /**
     * Does nothing unless dir is a directory; each child is shown with its relative name followed
     * by either a directory marker or its size in bytes.
     */
    public static void printFilesNice(File dir, String label)
    {
        if (dir.isDirectory())
        {
            File files[]=dir.listFiles();
            String listing="##in "+label+"##: ";
            // Builds one line per entry, so an empty directory yields just the heading.
            for (int i=0;i<files.length;i++)
            {
                listing+=" " + GluUtil.getRelativeFilename(files[i].getAbsolutePath()) + "    ";
                listing+=(files[i].isDirectory()?"[[directory]]\n":files[i].length()+" bytes\n");
            }

            Debug.log(listing+"\n");
        }
    }

    public static void printPathFiles()
    {
    }

    public static void printHexDump(byte[] data)
    {
    }



    public static void debugEGL(EGL10 egl)
    {
    }

    /**
     * Holds 33 entries, matching the 33 strings in EGL_ATTRIBUTE_NAMES; each named EGL10 constant
     * sits at the same position as its name in that list.
     */
    public static final int[] EGL_ATTRIBUTES=new int[]{
        EGL10.EGL_BUFFER_SIZE,
        EGL10.EGL_ALPHA_SIZE,
        EGL10.EGL_BLUE_SIZE,
        EGL10.EGL_GREEN_SIZE,
        EGL10.EGL_RED_SIZE,
        EGL10.EGL_DEPTH_SIZE,
        EGL10.EGL_STENCIL_SIZE,
        EGL10.EGL_CONFIG_CAVEAT,
        EGL10.EGL_CONFIG_ID,
        EGL10.EGL_LEVEL,
        EGL10.EGL_MAX_PBUFFER_HEIGHT,
        EGL10.EGL_MAX_PBUFFER_PIXELS,
        EGL10.EGL_MAX_PBUFFER_WIDTH,
        EGL10.EGL_NATIVE_RENDERABLE,
        EGL10.EGL_NATIVE_VISUAL_ID,
        EGL10.EGL_NATIVE_VISUAL_TYPE,
        12336,
        EGL10.EGL_SAMPLES,
        EGL10.EGL_SAMPLE_BUFFERS,
        EGL10.EGL_SURFACE_TYPE,
        EGL10.EGL_TRANSPARENT_TYPE,
        EGL10.EGL_TRANSPARENT_RED_VALUE,
        EGL10.EGL_TRANSPARENT_GREEN_VALUE,
        EGL10.EGL_TRANSPARENT_BLUE_VALUE,
        12345,
        12346,
        12347,
        12348,
        EGL10.EGL_LUMINANCE_SIZE,
        EGL10.EGL_ALPHA_MASK_SIZE,
        EGL10.EGL_COLOR_BUFFER_TYPE,
        EGL10.EGL_RENDERABLE_TYPE,
        12354,
    };


    public static final String[] EGL_ATTRIBUTE_NAMES={
        "EGL_BUFFER_SIZE",
        "EGL_ALPHA_SIZE",
        "EGL_BLUE_SIZE",
        "EGL_GREEN_SIZE",
        "EGL_RED_SIZE",
        "EGL_DEPTH_SIZE",
        "EGL_STENCIL_SIZE",
        "EGL_CONFIG_CAVEAT",
        "EGL_CONFIG_ID",
        "EGL_LEVEL",
        "EGL_MAX_PBUFFER_HEIGHT",
        "EGL_MAX_PBUFFER_PIXELS",
        "EGL_MAX_PBUFFER_WIDTH",
        "EGL_NATIVE_RENDERABLE",
        "EGL_NATIVE_VISUAL_ID",
        "EGL_NATIVE_VISUAL_TYPE",
        "EGL_PRESERVED_RESOURCES",
        "EGL_SAMPLES",
        "EGL_SAMPLE_BUFFERS",
        "EGL_SURFACE_TYPE",
        "EGL_TRANSPARENT_TYPE",
        "EGL_TRANSPARENT_RED_VALUE",
        "EGL_TRANSPARENT_GREEN_VALUE",
        "EGL_TRANSPARENT_BLUE_VALUE",
        "EGL_BIND_TO_TEXTURE_RGB",
        "EGL_BIND_TO_TEXTURE_RGBA",
        "EGL_MIN_SWAP_INTERVAL",
        "EGL_MAX_SWAP_INTERVAL",
        "EGL_LUMINANCE_SIZE",
        "EGL_ALPHA_MASK_SIZE",
        "EGL_COLOR_BUFFER_TYPE",
        "EGL_RENDERABLE_TYPE",
        "EGL_CONFORMANT",
    };


    public static void printConfig(EGL10 egl, EGLDisplay dspy, EGLConfig config)
    {
    }

    public static void printFreeMemory()
    {
        // A null point is passed through to the labelled overload.
        printFreeMemory(null);
    }

    public static void printFreeMemory(String point)
    {
    }

    public static void checkDataEmpty(byte[] dataToCheck)
    {
    }

    /**
     * Returns marker strings in place of throwing: "OUTOFRANGE" if index is past the end, "NULL" for
     * a null slot, and "NOTSTRING" for a non-String entry. A negative index still throws.
     */
    public static String getStringSafe(Object[] array, int index)
    {
        if (index>=array.length)
            return "OUTOFRANGE";

        // Example: for {"a", 5} with index 1 the result is "NOTSTRING", and with index 2 it is
        // "OUTOFRANGE".
        return (array[index]==null?"NULL":(array[index] instanceof String ? (String)array[index] : "NOTSTRING"));
    }

    public static void printMapProperties(Map prop)
    {
    }

    public static void printDirectoryRecursive(String path)
    {
        printDirectoryRecursive(new File(path));
    }

    public static void printDirectoryRecursive(File dir)
    {
        // Starts the walk at depth 0.
        printDirectoryRecursive(dir, 0);
    }

    public static void printDirectoryRecursive(File dir, int level)
    {
    }

}
