/*
 * Holds a fixed checksum and byte size for a resource file.
 */
package com.nordanix.android;

public class Checksum
{
	public static final long RESOURCE_FILE_CHECKSUM = 132327584510L;
	public static final long RESOURCE_FILE_SIZE = 31735378L;
}
