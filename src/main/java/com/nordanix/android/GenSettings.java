package com.nordanix.android;

// This class comprises all generated settings.  They are
// all static and thus cannot be modified at run time.
public class GenSettings
{
	public static final boolean DEBUG = false;
	/**
	 * The three arrays line up by index, one entry per library, so they must be kept the same
	 * length and order.
	 */
	public static final String[] LIBRARY_ARRAY = { "libgamealt0.so", "libgamealt1.so" };
	public static final long[] CHECKSUM_ARRAY = { 106660438913L, 246494509027L };
	public static final long[] FILE_LENGTH_ARRAY = { 25527441L, 59082034L };
	
	public static final boolean ADS_ENABLED = true;
}
