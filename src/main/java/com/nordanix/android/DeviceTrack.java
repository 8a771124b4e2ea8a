package com.nordanix.android;

import android.media.AudioTrack;

/**
 * The streaming track that DeviceSound feeds with the native engine's PCM data.
 */
public class DeviceTrack extends AudioTrack
{
	public DeviceTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
			int bufferSizeInBytes, int mode)
	{
		super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
	}
}
