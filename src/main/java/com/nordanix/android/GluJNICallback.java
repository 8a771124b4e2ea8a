/*
 * Static entry points that take integer event IDs and byte-array arguments and hand them to the
 * DeviceSound, DeviceMovie and GameLet singletons. Integer flags are read as true when nonzero,
 * and boolean results go back as 1 or 0. The audio setup, vibration, sound-event, audio-write and
 * audio-buffer methods log and return when DeviceSound.instance is null. mp3Event, movieEvent and
 * the GameLet forwarders use their instance without that check. Ad events are not handled
 * directly; they are posted as messages to a handler owned by GameLet.
 */
package com.nordanix.android;

public class GluJNICallback
{
	/**
	 * Initialize audio playback.
	 * 
	 * @see DeviceSound#initAudioPlayback(int, int, int)
	 */
	public static void initAudioPlayback(int bitrate, int channels, int samplesPerSecond)
	{
		Debug.log("java initAudioPlayback()");
		
		if(DeviceSound.instance == null)
		{
			Debug.log("initAudioPlayback() called with DeviceSound instance null.");
		}else
		{
			DeviceSound.instance.initAudioPlayback(bitrate, channels, samplesPerSecond);
		}
	}
	
	/**
	 * Launch an event to the VibratorManager.  It will either vibrate or
	 * stop vibrating based on the parameter.
	 * 
	 * @see DeviceSound#vibrationEvent(boolean, int)
	 */
	public static void vibrationEvent(int vibrate, int duration)
	{
		if(DeviceSound.instance == null)
		{
			Debug.log("vibrationEvent() called with DeviceSound instance null.");
		}else
		{
			// The int flag becomes a boolean: 0 means stop, any other value means vibrate.
			DeviceSound.instance.vibrationEvent(vibrate != 0, duration);
		}
	}
	
	/**
	 * Pause or resume the sound event.
	 * 
	 * @see DeviceSound#pause()
	 * @see DeviceSound#resume()
	 */
	public static void soundEvent(int soundEventID)
	{
		if(DeviceSound.instance == null)
		{
			Debug.log("javaSoundEvent() called with DeviceSound instance null.");
		}else
		{
			// IDs outside the four listed events fall through every branch and are ignored.
			if(soundEventID == DeviceSound.SOUND_EVENT_PAUSE)
			{
				DeviceSound.instance.pause();
			}else
			if(soundEventID == DeviceSound.SOUND_EVENT_RESUME)
			{
				DeviceSound.instance.resume();
			}else
			if(soundEventID == DeviceSound.SOUND_EVENT_DESTROY)
			{
				// nothing to do
			}else
			if(soundEventID == DeviceSound.SOUND_EVENT_USER_TURNED_SOUND_ON)
			{
				// Mark the sound as forced by the user while the OEM audio track is playing.
				if(DeviceSound.isOEMAudioPlaying())
				{
					// The flag is only set while OEM audio is playing; otherwise a user sound-on
					// event changes nothing here.
					DeviceSound.instance.m_soundForcedByUser = true;
				}
			}
		}
	}
	
	/**
	 * Write audio data from the native code to the sample audio track.
	 * 
	 * @see DeviceSound#writeAudioData(byte[], int)
	 */
	public static void writeAudioData(byte[] audioData, int length)
	{
		if(DeviceSound.instance == null)
		{
			Debug.log("writeAudioData() called with DeviceSound instance null.");
		}else
		{
			DeviceSound.instance.writeAudioData(audioData, length);
		}
	}
	
	/**
	 * Shut down the Java code and destroy what is setup.
	 * 
	 * @see GameLet#onNativeDestroyed()
	 */
	public static void destroy()
	{
		GameLet.instance.onNativeDestroyed();
	}
	
	/**
	 * Queue a shutdown of the app.
	 * 
	 * @see GameLet#queueDestroy()
	 */
	public static void queueDestroy()
	{
		GameLet.instance.queueDestroy();
	}
	
	/**
	 * Show the dialog!
	 * 
	 * @see GameLet#upgradeLaunch()
	 */
	public static void upgrade()
	{
		GameLet.instance.upgradeLaunch();
	}
	
	public static void gnsEvent(int id, int intParam, byte[] clientData)
	{
	}
	
	public static void screenlockAcquire()
	{
		GameLet.instance.getWakelock();
	}
	
	public static void screenlockRelease()
	{
		GameLet.instance.releaseWakelock();
	}
	
	public static void moreGames()
	{
		GameLet.instance.moreGamesLaunch();
	}
	
	public static int oemAudioIsPlaying()
	{
		// Converts the boolean to 1 or 0 for the integer return.
		return (DeviceSound.isOEMAudioPlaying() ? 1 : 0);
	}
	
	public static void mp3Event(int mp3EventID, int intParameter, byte[] byteArrayParameter)
	{
		// An ID that matches none of the MP3 events is ignored.
		if(mp3EventID == DeviceSound.MP3_EVENT_PLAY)
		{
			// The byte array is turned into the file name with nativeBAToString, and a nonzero
			// intParameter becomes the boolean second argument.
			DeviceSound.instance.playMP3(GluUtil.nativeBAToString(byteArrayParameter),
										 intParameter != 0);
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_PAUSE)
		{
			DeviceSound.instance.pauseMP3();
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_RESUME)
		{
			DeviceSound.instance.resumeMP3();
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_SEEK)
		{
			DeviceSound.instance.seekToMP3(intParameter);
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_STOP)
		{
			DeviceSound.instance.stopAndDestroyMP3();
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_SOUND_DISABLED)
		{
			DeviceSound.instance.disableMP3();
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_SOUND_ENABLED)
		{
			DeviceSound.instance.enableMP3();
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_VOLUME_UP)
		{
			DeviceSound.instance.volumeUpMP3(intParameter);
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_VOLUME_DOWN)
		{
			DeviceSound.instance.volumeDownMP3(intParameter);
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_VOLUME_MUTE)
		{
			DeviceSound.instance.volumeMinMP3(intParameter);
		}else
		if(mp3EventID == DeviceSound.MP3_EVENT_VOLUME_MAX)
		{
			DeviceSound.instance.volumeMaxMP3(intParameter);
		}
	}
	
	public static void facebookEvent(int facebookEventID, byte[] parameter)
	{
	}
	
	public static void adEvent(int adEventID)
	{
		// The event ID is sent as the message's what value, so the ad state change runs later on
		// the handler's thread rather than on the calling thread.
		GameLet.instance.m_adStateFromGameHandler.sendEmptyMessage(adEventID);
	}
	
	public static int movieEvent(int movieEventID, byte[] parameter)
	{
		if(movieEventID == DeviceMovie.MOVIE_EVENT_PLAY)
		{
			// The parameter array is ignored; play always uses this fixed file under the SD card
			// resource location.
			String filename = GameLet.SDCARD_RESOURCE_FILE_LOCATION + "/Gman_intro.3gp";
			
			if(!DeviceMovie.instance.play(filename))
			{
				// Returns 0 only when play reports failure.
				return 0;
			}else
			{
				return 1;
			}
		}else
		if(movieEventID == DeviceMovie.MOVIE_EVENT_PAUSE)
		{
			DeviceMovie.instance.pause();
			return 1;
		}else
		if(movieEventID == DeviceMovie.MOVIE_EVENT_RESUME)
		{
			DeviceMovie.instance.resume();
			return 1;
		}else
		if(movieEventID == DeviceMovie.MOVIE_EVENT_STOP)
		{
			DeviceMovie.instance.destroy();
			return 1;
		}else
		if(movieEventID == DeviceMovie.MOVIE_EVENT_CHECKACTIVE)
		{
			if(DeviceMovie.instance.isActive())
			{
				return 1;
			}else
			{
				return 0;
			}
		}
		
		// An unrecognized movie event ID still returns 1.
		return 1;
	}
	
	public static void iapRequest(byte[] productID, byte[] itemName, byte[] itemDescription, byte[] dcurrencyAndPrice)
	{
		// Not implemented.
	}
	
	public static void platformRequest(byte[] url)
	{
		// The URL bytes are decoded with the platform default charset, and false is passed as the
		// second argument.
		GameLet.instance.platformRequest(new String(url), false);
	}
	
	public static byte[] getAudioDataArray(final int length)
	{
		if(DeviceSound.instance == null)
		{
			Debug.log("getAudioDataArray(" + length + ") called with DeviceSound instance null.");
			// Callers get null instead of a buffer when no DeviceSound exists.
			return null;
		}else
		{
			return DeviceSound.instance.getAudioDataArray(length);
		}
	}
}
