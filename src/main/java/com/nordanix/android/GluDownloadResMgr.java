package com.nordanix.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Hashtable;

public class GluDownloadResMgr 
{
	static public final byte DOWNLOAD_STATUS_MISSING  = 0;
	static public final byte DOWNLOAD_STATUS_REFUSED  = 1;
	static public final byte DOWNLOAD_STATUS_PARTIAL  = 2;
	static public final byte DOWNLOAD_STATUS_COMPLETE = 3;
	
	// current instance
	static public GluDownloadResMgr instance = null;

	// set when a main res file download was interrupted with partial data, cleared on completion
	public boolean m_mainResFileDownloaded = false;

	// reserved bytes
	public byte[] m_reserved = new byte[256];

	// optional download statuses
	public byte[] m_optionalDownloadStatuses = null;
	
	// download thread
	public Thread m_downloadThread = null;

	// construction and initialization
	//////////////////////////////////////////////////////////////////
	public GluDownloadResMgr() 
	{
		instance = this;

	    if (dataFileExists()) 
	    {
	      loadFile();
	    } 
	    else 
	    {
	      initialize();
	    }
	}
	
	public boolean dataFileExists() 
	{
		File file = getDataFile();
		return file.exists();
	}

	public void initialize() 
	{
		initialize(true);
	}

	public void initialize(boolean saveFile) 
	{
		int i;
		
		for (i = 0; i < m_reserved.length; i++) 
		{
			m_reserved[i] = 0;
		}
		
		m_optionalDownloadStatuses = new byte[GluUtil.getOptionalFileCount()];

		for (i = 0; i < m_optionalDownloadStatuses.length; i++) 
		{
			m_optionalDownloadStatuses[i] = DOWNLOAD_STATUS_MISSING;
		}

		if (saveFile) 
		{
			saveFile();
		}
	}
	
	/**
	 * Counts the complete statuses in a row from index 0 and stops at the first one that is not
	 * complete.
	 */
	public int getOptionalDownloadedFileCount() 
	{
		int numDownloaded = 0;

		for (numDownloaded = 0; numDownloaded < m_optionalDownloadStatuses.length; numDownloaded++) 
		{
			byte optionalDownloadStatus = m_optionalDownloadStatuses[numDownloaded];
			if (optionalDownloadStatus != DOWNLOAD_STATUS_COMPLETE) 
			{
				return numDownloaded;
			}
		}

		// every optional file is complete
		return 0;
	}
	
	public int getOptionalFileCount()
	{
		return m_optionalDownloadStatuses.length;
	}

	public int getOptionalDownloadedFileSize() 
	{
		long total = 0;

		for (int i = 0;; i++) 
		{
			String filename = GameLet.instance.m_nativeProperties.get(GameLet.KEY_PREFIX_OPTIONAL_RES_FILE + i);
			if (filename == null) 
			{
				break;
			}

			File file = getOptionalFile(filename);
			if (file != null && file.exists()) 
			{
				total += file.length();
			}
		}

		// The long total is narrowed to int for the return.
		return (int)total;
	}

	/**
	 * A status is reset to MISSING only for files that were found on disk, and the data file is
	 * always rewritten.
	 */
	public void deleteOptionalFiles() 
	{
		for (int i = 0;; i++) 
		{
			String filename = GameLet.instance.m_nativeProperties.get(GameLet.KEY_PREFIX_OPTIONAL_RES_FILE + i);
			if (filename == null) 
			{
				break;
			}

			File file = getOptionalFile(filename);
			if (file != null && file.exists()) 
			{
				file.delete();
				m_optionalDownloadStatuses[i] = DOWNLOAD_STATUS_MISSING;
			}
		}
		
		saveFile();
	}

	/**
	 * The file holds 1 flag byte, then 256 reserved bytes, then one status byte per optional file.
	 * With 3 optional files it is 260 bytes.
	 */
	public void loadFile() 
	{
		try 
		{
			File file = getDataFile();

			// Older templates wrote a 1-byte dlstatus.dat holding only the main res flag.
			// Detect that format so it can be rewritten in the current format below.
			boolean bOldTemplate = false;
			if (file.exists())
			{
				if (file.length() == 1)
				{
					bOldTemplate = true;
				}
			}

			// Statuses are reset and sized first, without saving. Bytes that a short file lacks
			// then stay DOWNLOAD_STATUS_MISSING.
			initialize(false);

			FileInputStream fis = new FileInputStream(getDataFile());

			m_mainResFileDownloaded = fis.read() == 1;

			// old template files hold no reserved bytes or optional statuses
			if (!bOldTemplate)
			{
				fis.read(m_reserved);
				fis.read(m_optionalDownloadStatuses);
			}

			fis.close();

			Debug.log("Read resource download data file.");

			// rewrite an old template file in the current format
			if (bOldTemplate)
			{
				Debug.log("Updating old template dlstatus.dat");

				saveFile();
			}
		} 
		catch (Exception e) 
		{
			Debug.log("Error reading resource download data file. Will initialize.",e);
			// Any read failure falls back to defaults and rewrites the file.
			initialize();
		}
	}

	/**
	 * The layout must match loadFile. The flag is written as 1 or 0, and the array lengths set the
	 * file size.
	 */
	public void saveFile() 
	{
		try 
		{
			FileOutputStream fos = new FileOutputStream(getDataFile(),false);
			fos.write(m_mainResFileDownloaded ? 1 : 0);
			fos.write(m_reserved);
			fos.write(m_optionalDownloadStatuses);
			fos.close();
			Debug.log("Wrote resource download data file.");
		} 
		catch (Exception e) 
		{
			Debug.log("Error writing resource download data file.",e);
		}
	}
	
	static public void deleteFile() 
	{
		String localDir = GluUtil.getLocalSaveDirectory();
		
		// delete the dlstatus.dat file
		{
			String filename = localDir + GameLet.DOWNLOAD_STATUS_FILENAME;
			File file = new File(filename);

			try
			{
				if (file.exists())
				{
					file.delete();
				}
			}
			catch (Exception ex)
			{
				
			}
		}
	}

	/**
	 * The status index is the i of the matching Glu-Optional-Res-File-i property. An unknown
	 * filename only logs and writes nothing.
	 */
	public void setFileStatus(byte status,String filename) 
	{
		// find the index of the file
		String existingFilename;
		int i;

		for (i = 0;; i++) 
		{
			existingFilename = GameLet.instance.m_nativeProperties.get(GameLet.KEY_PREFIX_OPTIONAL_RES_FILE + i);

			if (existingFilename == null || existingFilename.equals(filename)) 
			{
				break;
			}
		}

		if (existingFilename == null) 
		{
			Debug.log("Warning: Cannot set file status for " + filename + " (not found)");
			return;
		}

		m_optionalDownloadStatuses[i] = status;
		saveFile();
	}

	/**
	 * Partial files are deleted before being marked refused. Complete files keep their status.
	 */
	public void refuseRemainingFiles() 
	{
		int i;
		for (i = 0;; i++) 
		{
			String filename = GameLet.instance.m_nativeProperties.get(GameLet.KEY_PREFIX_OPTIONAL_RES_FILE + i);
			if (filename == null) 
			{
				break;
			}

			// if partially downloaded and refused, delete file
			if (m_optionalDownloadStatuses[i] == DOWNLOAD_STATUS_PARTIAL) 
			{
				File file = getOptionalFile(filename);
				if (file != null && file.exists()) 
				{
					file.delete();
				}
			}

			// refuse if not downloaded
			if (m_optionalDownloadStatuses[i] != DOWNLOAD_STATUS_COMPLETE) 
			{
				m_optionalDownloadStatuses[i] = DOWNLOAD_STATUS_REFUSED;
			}
		}

		saveFile();
	}

	public int optionalResourceSpaceUsed()
	{
		int spaceUsed = 0;
		
		for (int i = 0;; i++) 
		{
			String filename = GameLet.instance.m_nativeProperties.get(GameLet.KEY_PREFIX_OPTIONAL_RES_FILE + i);
			if (filename == null) 
			{
				break;
			}

			File file = getOptionalFile(filename);
			if (file != null && file.exists()) 
			{
				spaceUsed += file.length();
			}
		}		
		
		return spaceUsed;
	}

	// data file
	//////////////////////////////////////////////////////////////////
	public File getDataFile() 
	{
		return new File(GluUtil.getLocalSaveDirectory() + GameLet.DOWNLOAD_STATUS_FILENAME);
	}

	// optional files
	//////////////////////////////////////////////////////////////////
	public File getOptionalFile(String filename) 
	{
		File resFile = GluUtil.findResourceFile();
		File optionalFile = null;

		// check that the main resource file exists
		if (resFile == null)
		{
			optionalFile = null;
		}
		else
		{
			String resFilePath = resFile.getAbsolutePath();
			// check the path for the "/" for the upper level directory
			if (resFilePath.lastIndexOf("/") != -1)
			{
				// get the base path
				resFilePath = resFilePath.substring(0, resFilePath.lastIndexOf("/") + 1);
				
				optionalFile = new File(resFilePath + filename);
			}
		}
	
		return optionalFile;
	}

	/**
	 * True when every status is COMPLETE or REFUSED, which includes when there are no optional
	 * files at all.
	 */
	public boolean areDesiredOptionalFilesDownloaded() 
	{
		int i;
		for (i = 0; i < m_optionalDownloadStatuses.length; i++) 
		{
			// check if this file was neither downloaded, nor refused
			if (m_optionalDownloadStatuses[i] != GluDownloadResMgr.DOWNLOAD_STATUS_COMPLETE
				&& m_optionalDownloadStatuses[i] != GluDownloadResMgr.DOWNLOAD_STATUS_REFUSED) 
			{
				break;
			}
		}

		// if complete, everything was downloaded or declined
		return (i == m_optionalDownloadStatuses.length);
	}
	
	// downloading
	//////////////////////////////////////////////////////////////////
	// download the resource file
	public void downloadResFile() 
	{
		// The error and failed fields are set before m_downloadDone. A reader that sees done then
		// sees the final result.
		m_downloadThread = new Thread() 
		{
			public void run() 
			{
				ResFileDownloadView.instance.m_downloadError = downloadFile(true,null,null);
				ResFileDownloadView.instance.m_downloadFailed = ResFileDownloadView.instance.m_downloadError != null;
				ResFileDownloadView.instance.m_downloadDone = true;

				// if in the background, notify the user of the download's success/failure
				if (GluUtil.isAppPaused()) 
				{
					if (ResFileDownloadView.instance.m_downloadFailed) 
					{
						Debug.log("===============================================================\n" +
								"= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n" +
								"===============================================================");

						GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT),
							GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER),GluUtil.NOTIFICATION_DOWNLOAD_DONE);
					} 
					else 
					{
						Debug.log("***************************************************************\n" +
								"********************** DOWNLOAD IS DONE ***********************\n" +
								"***************************************************************");

						GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT),
							GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER),GluUtil.NOTIFICATION_DOWNLOAD_DONE);
					}
				}

				m_downloadThread = null;
			}
		};

		m_downloadThread.start();
	}
	
	// download the optional files
	public void downloadOptionalFiles() 
	{
		m_downloadThread = new Thread() 
		{
			public void run() 
			{
				Hashtable<String,String> properties = GameLet.instance.m_nativeProperties;
				int optionalFileCount = GluUtil.getOptionalFileCount();

				// Iteration follows the URL properties and ends at the first missing index. The
				// first failed file stops the loop, and later files keep their status.
				for (int i = 0;; i++)
				{
					String url = properties.get(GameLet.KEY_PREFIX_OPTIONAL_RES_URL + i);
					if (url == null)
					{
						break;
					}

					String filename = properties.get(GameLet.KEY_PREFIX_OPTIONAL_RES_FILE + i);

					ResFileDownloadView.instance.m_downloadError = downloadFile(false,url,filename);

					if (ResFileDownloadView.instance.m_downloadError == null)
					{
						Debug.log("Download " + (i+1) + "/" + optionalFileCount + "complete.");

						if (GluUtil.isAppPaused()) 
						{	
							// if in the background, notify the user of the download's success
							GluUtil.sendNotification(String.format(GluUtil.getString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_SHORT),
								filename,i + 1,optionalFileCount),
								String.format(GluUtil.getString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_TICKER),
								i + 1,optionalFileCount),GluUtil.NOTIFICATION_DOWNLOAD_DONE);
						}
					}
					else
					{
						Debug.log("===============================================================\n" +
								"= !!!!!!!!!!!!!!!!!!! DOWNLOAD " + (i+1) + "/" + optionalFileCount + " FAILED !!!!!!!!!!!!!!!!!!! =\n" +
								"===============================================================");

						if (GluUtil.isAppPaused()) 
						{	
							// if in the background, notify the user of the download's failure
							GluUtil.sendNotification(String.format(GluUtil.getString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_SHORT),
								filename,i + 1,optionalFileCount),
								String.format(GluUtil.getString(R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_TICKER),
								i + 1,optionalFileCount),GluUtil.NOTIFICATION_DOWNLOAD_DONE);
						}
						
						break;
					}
				}

				// Only the last file's result reaches the view. On success that result is null.
				ResFileDownloadView.instance.m_downloadFailed = ResFileDownloadView.instance.m_downloadError != null;
				ResFileDownloadView.instance.m_downloadDone = true;
				m_downloadThread = null;
			}
		};

		m_downloadThread.start();
	}

	private String downloadFile(boolean mainResFile,String optionalUrl,String optionalFilename) 
	{
		String filename;
		String url;

		File file;

		// if optional, store filename
		if (!mainResFile) 
		{
			url = optionalUrl;
			filename = optionalFilename;
			file = getOptionalFile(filename);
		}
		else
		{
			// get the url to use
			url = GameLet.instance.m_nativeProperties.get(GameLet.RES_FILE_URL_KEY_TO_USE) + GluUtil.getResourceFilename();
			filename = ResFileDownloadView.instance.m_downloadFilename;
			file = new File(filename);
		}

		File fileTemp = new File(ResFileDownloadView.instance.m_tempFilename);
		
		{
			Debug.log("Downloading " + (mainResFile ? "res " : "") + "file from URL: " + url);
			
			String error = null;
			
			boolean partial = false;
			
			HttpURLConnection huc = null;
			InputStream is = null;
			FileOutputStream fos = null;
			
			int responseCode = -1;

			// The main res file resumes from the byte count held in memory. Optional files resume
			// from their current length on disk.
			boolean append = ResFileDownloadView.instance.m_bytesDownloaded != 0;
			if (!mainResFile) 
			{
				append = (file.exists() && file.length() > 0);
			}			
			
			int startAt = ResFileDownloadView.instance.m_bytesDownloaded;
			
			// optional files resume from their current size on disk
			if (!mainResFile)
			{    
				long currentFileBytes = file.exists() ? file.length() : 0;
				startAt = (int) (currentFileBytes);
			}
			
			try 
			{				
				// Each probe write and each network read uses this 4092-byte buffer. Because the
				// probe only counts whole buffers, it rounds up: with 10000 bytes left it writes 3
				// chunks, 12276 bytes.
				byte[] buffer = new byte[4096-4];

				// check that there is room for the remaining bytes by writing a temp file of that size
				fos = new FileOutputStream(fileTemp,false);

				int bytesRead = 0;
				boolean couldNotMakeTempFile = false;
				fileTemp.delete();
				fileTemp.createNewFile();

				// The space check covers only what is still to come. With a size of 10000 and 4000
				// bytes already on disk, it probes for 6000 bytes.
				long bytesLeft = GameLet.RES_FILE_SIZE_TO_USE - startAt;

				// A cancel request also stops the space probe early. The code then goes on to
				// connect as if the probe had passed.
				while (bytesRead < bytesLeft && 
						!ResFileDownloadView.instance.m_downloadCancelled) 
				{
					try 
					{
						fos.write(buffer,0,buffer.length);
						bytesRead += buffer.length;
					} 
					catch (IOException e3) 
					{
						// couldn't create temp file
						Debug.log("Could not create temp file. Insufficient storage. bailing...");
						
						couldNotMakeTempFile = true;
						error = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE),GluUtil.getBytesStringNice(GameLet.RES_FILE_SIZE_TO_USE));
						break;
					}
				}

				// close and delete created temp file
				try 
				{
					fos.close();
					fos = null;
				} 
				catch (Exception e2) 
				{
					// probably couldn't close
				}

				try 
				{
					if (fileTemp.exists())
					{
						fileTemp.delete();
					}
				} 
				catch (Exception e2) 
				{
					// probably couldn't delete
				}
				
				// This generic exception is caught by the last catch below. That catch keeps the
				// insufficient-storage message that was set above.
				if (couldNotMakeTempFile)
				{
					throw new Exception();
				}
			
				try
				{
					// startAt is the byte offset the download resumes from. A server that honours
					// it answers 206, and one that ignores it answers 200 with the whole file.
					huc = GluUtil.createURLConnection(url, startAt);
				
					responseCode = huc.getResponseCode();
					
					if (responseCode == 206)
					{
						Debug.log("Resume successful.");
					}
					else
					if (responseCode == 200)
					{
						// we asked to resume, but the server sent everything from the start
						if (startAt != 0)
						{
							Debug.log("Resume not supported.");

							// write the file from scratch instead of appending to the partial
							append = false;
							
							if (mainResFile)
							{
								ResFileDownloadView.instance.m_bytesDownloaded = 0;
							}
						}
					}
					else
					if (responseCode == 416)
					{
						// request range not satisfiable, the requested range is beyond the size of the file, so it's already done
						Debug.log("416: Requested range not satisfiable. The optional resource file is probably fine.");
						// This is thrown as a ProtocolException so the catch below treats 416 as
						// no error. The file already on disk then counts as complete.
						throw new ProtocolException("Everything's fine.");
						
					}
					else
					{
						throw new IOException("Response code: " + responseCode);
					}
					
					is = huc.getInputStream();
				}
				catch (IOException ex)
				{
					Debug.log(ex.getMessage());
					// Every connection IOException is turned into a ProtocolException, which the
					// catch below reports as a failed connection.
					throw new ProtocolException(ex.getMessage());
				}
				
				// Opened only after the response code is known. A 200 answered to a resume request
				// has already switched append off, so the partial file is overwritten.
				fos = new FileOutputStream(file,append);
				int count;

				while (true) 
				{
					count = is.read(buffer);

					if (count == -1) 
					{
						break;
					}

					if (ResFileDownloadView.instance.m_downloadCancelled) 
					{
						break;
					}

					try 
					{							
						fos.write(buffer,0,count);
						if (mainResFile) 
						{
							// if the main res file, save bytes downloaded in memory
							ResFileDownloadView.instance.m_bytesDownloaded += count;
						}
					} 
					catch (IOException ioex) 
					{
						// couldn't save file
						error = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE),GluUtil.getBytesStringNice(GameLet.RES_FILE_SIZE_TO_USE));

						// close the stream
						try 
						{
							fos.close();
							fos = null;

							// update memory to the number of bytes that was actually written
							if (file.exists()) 
							{
								if (mainResFile) 
								{
									ResFileDownloadView.instance.m_bytesDownloaded = (int)file.length();
								}
							}
						} 
						catch (Exception ex)
						{
							// couldn't close the stream
						}

						// throw a generic exception for all of our catch blocks
						throw new Exception();
					}
				}

				fos.close();
				fos = null;

				if (ResFileDownloadView.instance.m_downloadCancelled) 
				{
					error = GluUtil.getString(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER);
				}
			} 
			catch (ProtocolException e0) //required for 416 and other protocol errors
			{
				// A file gets a connection-failed error only when the response was not 416.
				if (responseCode == 416)
				{
					// 416 means the file is already complete
				}
				else
				{
					Debug.log("Connection failed, error: " + responseCode + "  " + e0);
					error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED);
				}
			}
			catch (IOException e1) // connection dropped
			{
				Debug.log("Filename: " + file.getAbsolutePath(),e1);

				error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED);
			}
			catch (Exception e0a)
			{
				// keep an error that was already set before the generic exception was thrown
				if (error == null)
				{
					Debug.log("Unknown download error.",e0a);
					error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_UNKNOWN_REASON) + " (" + e0a.toString() + ")";
				}
			}
			finally 
			{
				// close the stream
				try 
				{
					if (fos != null)
					{
						fos.close();
					}
				} 
				catch (Exception ex)
				{
					// couldn't close the stream
				}

				try 
				{
					if (is != null)
					{
						is.close();
					}
				} 
				catch (Exception ex)
				{
					// couldn't close the stream
				}

				try 
				{
					if (huc != null)
					{
						huc.disconnect();
					}
				} 
				catch (Exception ex)
				{
					// couldn't disconnect
				}
			}		
			
			// A zero-length file is removed so it is never counted as partial. A later attempt
			// then starts again from offset 0.
			if (file.exists()) 
			{
				if (file.length() == 0) 
				{
					// delete zero size file
					file.delete();
				}
				else
				{
					// some data was saved, so the download is at least partial
					partial = true;
				}
			}

			// For the main res file, the in-memory byte count overrides what is on disk. If that
			// count is 0, no partial is recorded and the file is removed.
			if (ResFileDownloadView.instance.m_bytesDownloaded == 0 && mainResFile) 
			{
				// no bytes were downloaded, can't be partial
				partial = false;

				if (file.exists()) 
				{
					// no bytes were downloaded, so remove the file
					file.delete();
				}
			}

			// A missing file with no earlier error still counts as a failure.
			if (!file.exists() && error == null) 
			{
				// file doesn't exist, and no other error was reported
				error = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
			}
			
			if (error == null) 
			{
				if (mainResFile) 
				{
					// main res file complete, clear the partial download flag
					m_mainResFileDownloaded = false;
					saveFile();
				} 
				else 
				{
					// optional downloaded, update status
					setFileStatus(GluDownloadResMgr.DOWNLOAD_STATUS_COMPLETE,filename);
				}
			} 
			else 
			{
				// The flag is only ever set here, never cleared, so an earlier partial stays
				// recorded after a failed retry.
				if (mainResFile) 
				{
					// if the main res file and it was partial, remember that we've downloaded partially
					m_mainResFileDownloaded = m_mainResFileDownloaded || partial;
				} 
				else 
				{
					if (partial) 
					{
						// if the optional file and it was partial, update status
						setFileStatus(GluDownloadResMgr.DOWNLOAD_STATUS_PARTIAL,filename);
					} 
					else 
					{
						// not a partial, which means it didn't download
						setFileStatus(GluDownloadResMgr.DOWNLOAD_STATUS_MISSING,filename);
					}
				}
			}
			
			return error;
		}
	}

}
