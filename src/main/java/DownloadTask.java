import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Downloads the file.
 */

public final class DownloadTask implements Runnable, CommandListener
{
	/** Size of transfer data buffer in kilobytes */
	public static int bufferKb = 5;
	
	/** Auto file naming option  */
	public static boolean autoName = true;
	
	/** Auto-increment option */
	public static boolean useLastName = true;
	
	/** Send user agent in request header option */
	public static boolean useUserAgent = false;
	
	/** Send referer in request header option */
	public static boolean sendReferer = false;
	
	/** Session flag */
	public static boolean sessionFlag = false;
	
	
	//------- Current download item
	
	/** Download item name */
	private String itemName = "";
	
	/** Redirected URL */
	private String redirectUrl = "";
	
	/** Source download URL */
	private String url = "";
	
	/** Source page URL */
	private String referer;
	
	/** 
	 * Whether resource fetch by byte range allowed.
	 * True if resource supports Range request
	 */
	public boolean resumable; 
	
	/** HTTP response status */
	private int responseCode;
	
	/** Background save option */
	public static boolean silent;
	
	/** Download history storage option */
	public static Vector history;
	
	
	//------- Native parameters
	
	/** Command for downloaded file handling */
	private Command openCommand;
	
	/** Primary download task */
	public boolean primary = true;
	
	/** Path for saving downloaded data */
	public String savePath = "";
	
	/** Cancel flag */
	public boolean cancelled = false;
	
	/** File access object */
	private FileStore fileStore;
	
	/** HTTP connection interface */
	private HttpConnection connection;
	
	/** Input stream */
	private InputStream inputStream;
	
	/** Output file stream */
	private OutputStream outputStream;
	
	/** Progress display */
	public TransferProgress transfer;
	
	/** Pause flag */
	public static boolean pausing = false;
	
	/** Batch mode flag */
	public static boolean batchMode = false;
	
	/** Batch queue */
	public static Vector batchQueue;
	
	/** Current queue item number */
	private int stepIndex;
	
	/** Queue list size */
	private int batchSize;
	
	/** Special header field - resource length (accept ranges) */
	public static String contentRange;
	
	/** "Append with zeros" flag */
	public static boolean allowZeroFill = false;
	
	/** Last/current error message */
	private String errorMessage;
	
	/** Vibrate upon completion option */
	public static boolean vibrateOnFinish = false;
	
	/** Vibrate during download option */
	public static boolean vibrateOnProgress = false;
	
	/** Time of last outgoing activity (requests, receives) */
	public long lastActivity;
	
	/** Authentication cookie */
	private String cookie;
	
	/** Save path given at download start */
	private String defaultPath;
	
	/** Range flag = true, if continuing download of part of source file to disk */
	private boolean useRange;
	
	/** Range flag = true, if range is sent */
	private boolean rangeSent;
	
	/** Resource part to continue downloading */
	private long rangeStart;
	
	/** Resource part - to be downloaded by Range header parameter */
	private long rangeEnd;
	
	/** Processing stage, reported in error messages */
	public int stage;
	
	/** Response header log */
	private Vector logLines;
	
	/** History mode flag */
	private boolean historyMode;
	
	/** Stop flag set by abort */
	private boolean stopped;
	
	/** Timer for inactivity watchdog */
	private Timer timer;
	
	/**
	 * Instantiate DownloadTask
	 */
	public DownloadTask()
	{
		App.downloading = false;
		url = ("");
		openCommand = new Command(Browser.getString(257), Command.SCREEN,
				3);
		
		// set default download path by file system type
		String sym = "a/";
		String pun = "0:/";
		String dosd = "c:/";
		String dosb = "c/";
		String rms = "RMS:/";
		
		if (App.fsType == 1 || App.fsType == 5)
		{
			initBaseDir(sym);
		} else if (App.fsType == 2)
		{	
			initBaseDir(pun);
		} else if (App.fsType == 3)
		{
			if (App.platform == 1)
			{
				initBaseDir(dosb);
			} else if (App.platform == 2)
			{
				initBaseDir(pun);
			} else
			{
				initBaseDir(dosd);	
			}
		} else if (App.fsType == 4) { 
			initBaseDir(rms);
		}
		
		App.updatePaths();		
	}

	
	/**
	 * Sets base directory if needed
	 * @param dir Base directory
	 */
	private static void initBaseDir(String dir)
	{
		App.baseDir = 
			App.baseDir .length() == 0 ? dir : App.baseDir ;
	}
	
	
	/**
	 * Processes entered file name.
	 * @param text Entered path
	 */
	public final void setFileName(String text)
	{
		if (text != null)
		{
			savePath = new StringBuffer().append(text).append(stripQuery (
					TextUtil.fileName(autoName ? App.sanitizeName(url) : savePath))).toString();
		}
		
		App.canvas.showScreen(17458);
	}

	
	/**
	 * Initiates single download task.
	 * @param text Save path
	 */
	public final void startDownload(String text)
	{
		fileStore = App.openStore(fileStore);
		if (fileStore != null)
		{
			savePath = text;
			defaultPath = text;
			Thread downloadThread = App.startThread(this);
			downloadThread.setPriority(Thread.MAX_PRIORITY);
		}
	}
	
	
	/**
	 * Handles cancel action.
	 */
	public final void cancel()
	{
		cancelled = true;
		App.canvas.updateScreen(false, transfer.screen);
	}
	
	
	/**
	 * Runs download or download details request.
	 */
	public final void run()
	{
		try
		{
			if (transfer != null && transfer.screen != null     // uses same progress object
					&& App.isShown(transfer.screen, false))
			{
				transfer.screen = App.canvas.mainView;
			} else
			{
				transfer = null;	// unload existing
				transfer = 
					new TransferProgress(App.canvas.mainView);	// and create new
				transfer.compact = false;
			}
			
			// reset flags
			App.canvas.updateScreen(false, transfer.screen);
			cancelled = false;
			stopped = false;
			resumable = false;
			
			App.freeMemory();
			// download to disk
			if (primary) 
			{
				App.downloading = true;
				if (App.background) // means operation was started in background
				{
					transfer.screen.close(false);
				} else 
				{
					transfer.screen.mode = 2;
				}
				
				// download batch, if active
				if (batchMode && batchQueue != null && (batchSize = batchQueue.size()) != 0)
				{
					stepIndex = 1;

					for (int i = 0; i < batchQueue.size() && !cancelled; i++)
					{
						String[] dt = (String[]) batchQueue
								.elementAt(i);
						// get path from list if want to save to last pre-saved name
						itemName = dt[0];
						url = dt[1];
						referer = dt[2];
						savePath = !autoName && useLastName ? defaultPath : dt[3];

						// download
						if (transferData() && i < batchQueue.size())
						{
							batchQueue.removeElementAt(i);
							--i;
						}
						stepIndex++;

						// notify
						if (vibrateOnProgress)
						{
							App.canvas.display.vibrate(500);
						}
					}
				} else // single
				{
					stepIndex = 1;
					batchSize = 1;
					transferData();
				}
			} else // or preview
			{
				transfer.screen.mode = 1;
				transfer.screen.setContent(Browser.getString(17462),
						false, 
						false, 
						null,""); // place title, sub-header [,text]
				App.canvas.addScreen(
						true, transfer.screen);
	
				errorMessage = "";  
				
				String ck = cookie;
				String ref = referer;
				int retries = 0;
				String rf = null;
				StringBuffer text = new StringBuffer(0);
				
				
				// send preview download request
				try
				{
					while (true)
					{
						ref = resolveUrl(ref, retries);
						if (cancelled)
							break;
						
						startTimer();
						url = normalizeUrl (url);
						
						String[] account = App.findAccount (
							App.hostKey( url ), 
							5);
						
						if (account != null)
							url = new StringBuffer().
							append( url.startsWith("https://") ? "https://" : "http://" ).
							append( account[1] ).
							toString();
						
						retries ++;
						connection = (HttpConnection) Connector.open(
								url,
								Connector.READ_WRITE,
								App.useTimeouts);
						
						if (connection == null)
							throw new Exception();
						
						// stop conn, if needed
						if (cancelled)
							break;
						
						// construct fields
						setRequestHeaders(connection, 
								ck, 
								ref, 
								null, 
								account);
						
						if (cancelled)
							break;
						
						// read headers
						ck = readResponseHeaders(connection, true);
						
						stopTimer();
						
						if (cancelled)
							break;
						
						if (responseCode != 307 && responseCode != 302 && responseCode != 301)
						{	
							rf = connection.getHeaderField("Content-Disposition");
						} else // redirect
						{
							redirectUrl = connection.getHeaderField("Location");
							if (redirectUrl != null)
							{
								redirectUrl = 
									(!isAbsoluteUrl(redirectUrl) ?
											Browser.encodeUrl(redirectUrl, false, true) :
											redirectUrl);
							}

							// increment traffic as for byte stream of file
							if (redirectUrl != null)
							{
								int length = redirectUrl.length(); 
								App.bytesIn += 
									length;
								App.totalBytes += 
									length;
							}

							// log
							if (logLines != null)
								logLines.addElement("\ufffd");
	
							// do it again; else the last answer is shown
							if (redirectUrl != null && 
									retries <= 5)
							{
								// prepare for the next loop
								App.close(connection);
								connection = null;
								continue;
							}
						}
					
						// parse filename		
						rf = parseFileName(rf, true);
						
						// stop if canceled
						if (cancelled)
							break;
						
						// get size
						long cl = connection.getLength(); 
						if (cl == -1)
						{
							inputStream = connection.openInputStream();
							cl = inputStream.available();
						}
						
						// show text
						text
							.append(Browser.getString(280)).append('\0').append(url).append('\0');

						// put real file name
						if (rf.length() > 0) 
							text.append(Browser.getString(375)).append('\0').append(rf).append('\0');

						// set headers
						text
							.append(Browser.getString(281)).append('\0').append(App.formatDate(connection.getDate(), true)).append('\0')
							.append(Browser.getString(282)).append('\0').append(App.formatDate(connection.getLastModified(), true)).append('\0')
							.append(Browser.getString(283)).append('\0').append(connection.getResponseMessage()).append('\0')
							.append(Browser.getString(284)).append('\0').append(connection.getResponseCode()).append('\0')
							.append(Browser.getString(285)).append('\0').append(cl).append('\0')
							.append(Browser.getString(286)).append('\0').append(resumable ? Browser.getString(11) : Browser.getString(12)).append('\0')
							.append('\u0001').append('\0')
							;
						
						// get traffic log
						text.append(getLogText());

						// set new save path for display by default name
						if (autoName)
						{
							savePath = new StringBuffer().
								append(
										App.baseDir).
								append(
										rf.length() != 0 ? 
												rf : 
												stripQuery(TextUtil.fileName(App.sanitizeName(url)))).
								toString();
						}
						break;
					}
				} catch (Throwable t)
				{
					throw new Exception(getLogText()+"\0"+
							"\0"+
							t.toString());
				} 
				finally
				{
					// reset flags & apply
					transfer.screen.mode = 0;
					logLines = null;
					
					// release streams
					closeStreams();
					
					// reset flags
					App.canvas.updateScreen(false, transfer.screen);
					
					// show summary text 
					if (!cancelled)
					{
						transfer.screen.setContent(Browser.getString(17462),
							false, 
							false, 
							null,text.toString()); // place title, sub-header [,text]
					}
				}
			}
		} catch (java.lang.SecurityException e1)
		{
			App.canvas.showError(Browser.getString(267));
		} catch (Throwable e) // general error
		{
			// cancel action immediately implies stopped execution
			if (!cancelled && !(e instanceof EOFException) && "".equals(errorMessage))
			{
				errorMessage = e.toString();
			}
		} 
		finally
		{
			App.downloading = false;
			// reset flags
			App.canvas.updateScreen(true, transfer.screen);
			
			// error message available?
			if (errorMessage != null && errorMessage.length() > 0 &&
					((batchMode && errorMessage.indexOf( "ConnectionNotFoundException" ) != -1 ) ||
							!batchMode)			
					)
				// == show error message screen ==
			{
				if (primary)
				{
					transfer.sendAction(1);
				}
				else
					transfer.screen.setContent(Browser.getString(17462),
						false, 
						false, 
						null,errorMessage); // place title, sub-header [,text]

				// and show alert again
				App.canvas.showError(errorMessage);
			} else if (primary) // no user or other error
			{
				if ( ! cancelled && !App.quietFinish )
				{
					// show popup for primary
					App.canvas.showAlert(null, 
							Browser.getString(274), 
							null, 
							0);

					// notify that task complete
					if (!App.background || 
							(App.background && silent))
					{
						transfer.sendAction(1);
					}
				} else if (!cancelled && App.quietFinish && (!App.background ||
						(App.background && silent)))   	// hide transfer
				{
					finishTask(false);
				}
				else if ( cancelled )
				{
					transfer.sendAction(1);					
				}
			}
			
			App.onTaskEnd();
			
			// notify
			if (vibrateOnFinish || vibrateOnProgress)
			{
				App.canvas.display.vibrate(500);
			}
			
			// if this is download task... 
			if (primary)
			{
				contentRange = "";
				// and successful... 
				if (!cancelled && App.quietFinish)
				{
					savePath = "";
				}
			}
			// prepare and exit
			primary = true;
			batchMode = false;
		}
	}

	
	/**
	 * Handles transfer from remote server to local filesystem.
	 * @return True if the download completed
	 */
	private boolean transferData() throws Exception
	{
		responseCode = -1;
		long startTime;
		errorMessage = "";
		transfer.startTime = 0;
		stage = 0;
		rangeStart = 0;
		rangeEnd = -1;

		// set indication
		if ((!App.background || silent))
			transfer.setDetails(true, "", Browser.getString(21), "", "", 0, 0, true, null);

		stage = 1;
		try
		{
			// enable range download
			useRange	=
					App.resumeMode && // option enabled...
					TextUtil.isFilePath(savePath) &&  // ...requested...
					fileStore.openShared((App.fsType != 4 ? "file:///" : "") +
							savePath) &&
							fileStore.sharedExists(); // ...and available

			// send request
			transfer.startTimer();
			connection = openConnection();
			if (connection == null)
			{
				transfer.stopTimer();
				if (!cancelled)
					throw new Exception(Browser.getString(269) + ' ' + errorMessage);
				return false;
			}
			transfer.stopTimer();
			
			// set file manager
			stage = 2;
			if (stripQuery( savePath ).length() > 0 &&
					fileStore.openShared((App.fsType != 4 ? "file:///" : "") +
							savePath))
			{
				// file handle set up
				boolean fe;
				
				// check file existence
				stage = 3;
				fe = 
					fileStore.sharedExists();

				// exit if filesystem operation canceled
				if (cancelled)
					return false;

				// rename or overwrite, but skip when downloaded with Range
				stage = 4;
				if (!App.resumeMode && rangeEnd == -1 && fe && useLastName)
				{
					String ext = TextUtil.extension(stripQuery(savePath)); // keep file ext
					String save = 
						savePath.substring(0, savePath.length() - ext.length());
					int bak = 1;
					StringBuffer bf = new StringBuffer(0);

					// rename, if same filenames
					do
					{
						// close previous file
						try
						{
							fileStore.closeShared();
						} catch (Exception e)
						{/*no counter-action*/
						}

						bf.setLength(0);
						savePath = 
							bf.append(save).append('[').append(bak).append(']').append(ext).toString();
						bf.setLength(0);
						if (!fileStore.openShared((App.fsType != 4 ? "file:///" : "") +
								savePath))
							throw new Exception(Browser.getString(270));
						bak++;
					} while (!cancelled && (fe = fileStore.sharedExists()));
				} else if (!App.resumeMode && rangeEnd == -1 && fe)
				{
					int res = App.canvas.ask(Browser.getString(260), false);	// ask to overwrite
					if (res == 1)
					{
						try
						{
							fileStore.sharedConnection.delete();
							fe = false;
						} catch (Exception e)
						{
							throw new Exception(Browser.getString(271) +
									e.toString());
						}
					} else
					{
						abort(true);
						return false;
					}
				}

				// create the file if not exists
				stage = 5;
				if (!fe)
					try
					{
						fileStore.sharedConnection.create();
					} catch (Exception e)
					{
						throw new Exception(Browser.getString(272) +
								e.toString());
					}

				// === DOWNLOAD BODY 
				// record download in history
				String[] rec = new String[ 4 ];
				rec[0] = App.safe( itemName ); 
				rec[1] = App.safe( url );
				rec[2] = App.safe( referer );
				rec[3] = App.safe( savePath );

				if (history == null)
					history = new Vector(1);	
				// remove first duplicate (as identical strings)
				int idx;
				if ( ( idx = indexOfEntry( history, rec ) ) != -1)
					history.removeElementAt(idx);
				// add to end
				history.addElement(rec);
				// remove by item count limit
				if (history.size() > 30)
					history.removeElementAt(0);

				Browser.settingsChanged = true;

				// get ready to download
				stage = 6;
				long esmem; 
				if (App.fsType == 4)
				{
					App.freeMemory();	
					esmem = App.min(Runtime.getRuntime().freeMemory() - 
							15000L,	// reserve 15K for system
									fileStore.sharedAvailableSize() -
									1024L); 	// reserve last kilobyte of filesystem
				} else
					esmem = fileStore.sharedAvailableSize() - 	// reserve last kilobyte of filesystem
					1024L;

				// === receiving data ===
				// redefine start position for Ranges to keep rangeEnd
				stage = 7;
				long startOffset = fileStore.sharedFileSize();
				startTimer();

				// send range request if not sent yet
				if ( !rangeSent && App.resumeMode && ( App.fsType == 2 || App.fsType == 3 ) )
				{
					stage = 8;
					rangeStart = startOffset;
					connection.setRequestProperty(
							"Range",
							new StringBuffer().append("bytes=").
								append(	rangeStart).
								append('-').
								toString());
					responseCode = connection.getResponseCode();
				}				

				// === check range support
				String acceptRanges; 
				acceptRanges = connection.getHeaderField(
						"Accept-Ranges");
				if (acceptRanges == null)
					acceptRanges = connection.getHeaderField(
							"Content-Range");
				if (acceptRanges != null && !"NONE".equals( acceptRanges.toUpperCase()))
				{
					resumable = true;				
				}
				else
				{
					resumable = false;	
					if (App.resumeMode && !resumable)
					{
						throw new IOException(Browser.getString(273));
					}
				}
				
				stopTimer();
				// the progress screen heads with the file name and tells whether it resumes
				AppConfig.settings.title = TextUtil.fileName(savePath);
				AppConfig.settings.footerOn = resumable;

				// allow writing file
				stage = 9;
				outputStream = 
					fileStore.openSharedOutputStream(); 
				
				// fill the gap before range start with zeros
				if (rangeEnd != -1 && rangeStart > startOffset && allowZeroFill && 
						(App.fsType == 2 || App.fsType == 3))
				{
					for (int i = 0; i < rangeStart - startOffset; i++)
						outputStream.write(0);
					
					outputStream.flush();
					outputStream.close();
					outputStream = 
						fileStore.openSharedOutputStream(); 
				}

				stage = 10;

				// reads remote file size in bytes
				startTimer();
				long esize = connection.getLength();
				stage = 11;

				// get input stream
				inputStream = connection.openInputStream();
				stopTimer();
				stage = 12;

				// check available space against connection length
				String text = null;										
				boolean rangeSupport =
						App.fsType != 4 && resumable;
				StringBuffer bf = new StringBuffer(0);
				if (esmem < esize)
						text =
						App.fsType != 4 &&
						!rangeSupport && !App.streamMode ?
							bf.append(Browser.getString(261)).append('\n').
							append(Browser.getString(262)).append(esmem).
							append('\n').
							append(Browser.getString(263)).append(esize) .
							toString() :

								App.fsType != 4 && !App.streamMode ? 
								bf
								.append(Browser.getString(265)).append('\n').
								append(Browser.getString(262)).append(esmem).
								append('\n').
								append(Browser.getString(263)).append(esize).append('\n').
								append( Browser.getString( 266 ) ).
								toString() : 
									bf.append(Browser.getString(264)).append('\n')
									.append(Browser.getString(262)).append(esmem).append('\n')
									.append(Browser.getString(263)).append(esize)
									.toString();

				if (text != null	&& 
						App.canvas.ask(text, false) != 1) // no
				{
					abort(true);
					return false;
				}
				if (App.resumeMode 			// append request...
						&& rangeEnd == -1) // ...to full-size file
				{ 
					esize+=rangeStart;
				}
				
				if (rangeEnd != -1)
				{
					esize = rangeEnd - rangeStart; // we will write bytes from zero to esize in the new file 
					rangeStart = 0;
				}

				//Check connection response code
				if (responseCode != 200 && responseCode != 206)
				{
					throw new Exception(
							new StringBuffer().
							append("HTTP ").
							append(responseCode).
							append(": ").
							append(connection.getResponseMessage()).
							toString());
				}				

				// start download if not complete yet
				if ((rangeStart == 0 || 
						(esize >= 0 && rangeStart < esize)))
				{
					startTime = 
						System.currentTimeMillis();
					transfer.startTime = startTime;
					long len = rangeStart;

					if ((!App.background || silent))
					{
						transfer.updateProgress(
								true, 
								0,
								esize,
								len,        //Bytes currently downloaded
								0,
								true,  						   
								transfer.buildText(stepIndex, "/", batchSize, null, -1, null));
					}

					stage = 13;
					byte[] buf;
					try
					{
						if (App.fsType == 4 && esize == -1)
							esize = esmem - 15000L;
						
						buf = new byte[ ( App.fsType == 4 ?
								(int)esize : 
									bufferKb << 10)
									];
					}catch (Exception e)
					{
						throw new Exception(e.toString());
					}
					catch (OutOfMemoryError e)
					{
						System.gc();
						if (App.fsType == 4)
						{
							throw new Exception(e.toString());
						}else 
						{
							buf = new byte[1024];
						}
					}
					stage = 14;
					transfer.startTimer();


					if (App.fsType == 4)
					{
						int len2;
						do
						{
							// timer for inactivity watchdog
							startTimer();
							if (cancelled || 
									((len2 = 
									inputStream.read(buf,
									(int)( len), 
									(int)( esize - len) 
									)) == -1 ) || len >= esize)
								break;

							len	+=len2;

							App.bytesIn += 
								len2+40;
							App.totalBytes += 
								len2+40;
							Thread.sleep(40);

							if ((!App.background || silent))
							{
								transfer.updateProgress(
										false, 
										startTime, 
										esize, 
										len, 
										rangeStart, 
										false,
										transfer.buildText(stepIndex, "/", batchSize,
												null, -1, null));
							}

							if (cancelled)
								break;
						} while (true);
						
						stopTimer();
						
						fileStore.writeBytesRange(buf, 
								0, 
								(int)len);
					} else
					{
						int len2;
						do
						{
							// timer for inactivity watchdog
							startTimer();
							if (cancelled || 
									(len2 = 
									inputStream.read(buf)) == -1)
								break;

							len += len2;
							App.bytesIn += 
								len2+40;
							App.totalBytes += 
								len2+40;
							Thread.sleep(40);
							
							outputStream.write(buf, 
									0, 
									len2);
							if (App.platform == 12)
							{ 
								outputStream.flush(); 
							}
							if ((!App.background || silent))
							{
								transfer.updateProgress(
										false, 
										startTime, 
										esize, 
										len, 
										rangeStart, 
										false,
										transfer.buildText(stepIndex, "/", batchSize,
												null, -1, null));
							}
						
							if (cancelled)
								break;
						} while (true);
						stopTimer();
						
						outputStream.flush();
					}
					stage = 15;

					// # increment counter and octets
					App.bytesOut += 160;
					App.bytesIn += 400;
					App.totalBytes += 560L;
				}
			} else // no, cannot create file
				throw new Exception(Browser.getString(270));
		} catch (Throwable e)
		{
			if (!stopped)	// on cancel media closes, => exception
				errorMessage = 
					new StringBuffer(32).append(e).append(" errcode=").append(stage).toString();
				
			return false;
		} finally
		{
			stopTimer();
			transfer.stopTimer();
			closeStreams();
			Menus.needsRefresh = true;
		}
		// ret
		return stage == 15 && !cancelled;
	}

	/**
	 * Closes streams, file stores and so on.
	 */
	private void closeStreams() throws Exception
	{
		// stop timer and close streams in a separate task
		stopTimer();
		ProgressTask task = new ProgressTask(26);
		task.resources.addElement(inputStream);
		task.resources.addElement(outputStream);
		task.resources.addElement(connection);
		AppConfig.runTask(task);
		inputStream = null;
		outputStream = null;
		connection = null;
		// close storage
		try
		{
			fileStore.closeShared();
		} catch (NullPointerException npe)
		{
		} catch (Exception e)
		{
			throw new Exception(
					new StringBuffer(Browser.getString(276)).
					append(e.toString()).
					append(Browser.getString(277)).
					toString());
		}

		// clear memory
		App.freeMemory();
	}

	/**
	 * Checks and corrects URL.
	 * @param normalized URL
	 * @return Normalized URL
	 */
	private static String normalizeUrl(String normalized)
	{
		int offset;
		int len;
		if (normalized != null && (len = normalized.length()) > 0)
		{
			if (!App.endsWith(normalized, '/'))
			{
				offset = normalized.indexOf("://");
				if (offset == -1)
					offset = 0;
	
				if (len > offset + 3 && normalized.indexOf('/', offset + 3) == -1)
					normalized = App.appendSlash(normalized);
			}
		}
		
		return normalized;
	}
	
	
	/**
	 * Opens HTTP connection following redirects.
	 * @return HTTP connection or null
	 */
	private HttpConnection openConnection()
	{
		HttpConnection http = null;
		String rf = null;
		String ck = cookie;
		String ref = referer;
		
		int retries = 0;
		
		try
		{
			do
			{
				ref = resolveUrl(ref, retries);
				
				startTimer();
				url  = normalizeUrl (url );
				
				String[] account = App.findAccount (
						App.hostKey( url ),
						5);
				
				if (account != null)
					url = new StringBuffer().
					append( url.startsWith("https://") ? "https://" : "http://" ).
					append( account[1] ).
					toString();
				
				// open HTTP connection
				http = (HttpConnection) Connector.open(
					url,
					Connector.READ_WRITE,
					App.useTimeouts);
				
				if (http == null || App.stopRequested)
					break;
				
				// check for previous range restrictions/request
				String rs = "";
				long tot = 0;
				if (useRange)
				{
					rangeStart = fileStore.sharedFileSize();
					rs = new StringBuffer().
						append("bytes=").
						append(rangeStart).
						append('-').
						toString();
				}
				
				// explicit range from previous response
				if (contentRange !=  null && contentRange.length() > 2 &&
						(tot = contentRange.indexOf('-')) != -1)
				{
					rangeStart = App.parseLong(contentRange.substring(0, (int)tot), -1);
					rangeEnd = App.parseLong(contentRange.substring((int)tot + 1), -1);
					if (rangeEnd < 0 || rangeStart < 0 ||
							rangeEnd <= rangeStart)
						throw new ArrayIndexOutOfBoundsException("check Range");
					
					rs = new StringBuffer().
						append("bytes=").
						append(rangeStart).   // start
						append('-').
						append(rangeEnd !=-1 ? String.valueOf(rangeEnd) : ""). // end or nothing
						toString();
				}
				
				// construct fields
				setRequestHeaders(http, 
						ck, 
						ref, 
						rs, 
						account);
				retries++;
				
				if (cancelled)
				{
					App.close(http);
					http = null;						
					break;
				}
				
				// read headers
				ck = readResponseHeaders(http, false);
				
				if (cancelled)
				{
					App.close(http);
					http = null;
					break;
				}
				
				if (responseCode != 307 && responseCode != 302 && responseCode != 301)
				{
					// get filename for further naming
					rf = http.getHeaderField("Content-Disposition");
					// re-open to send range request later
					if (!rangeSent && 
							App.resumeMode && 
							( App.fsType == 2 || App.fsType == 3 ) )
					{
						App.close(http);
						
						http = (HttpConnection) Connector.open(
							url,
							Connector.READ_WRITE,
							App.useTimeouts);
						
						// the same fields as the first request, but for its method and range
						setRequestHeaders(http, ck, ref, "", account);
						int bytes;
						
						if (App.platform != 0)
						{
							http.setRequestProperty("User-Agent",
									App.userAgent);
							bytes = 12+2+App.userAgent.length();
							App.bytesOut += 
								bytes;		// set octets counter
							App.totalBytes += bytes;
							
						}
					}
					break;
				} else // redirect
				{
					redirectUrl = http.getHeaderField("Location");
					if (redirectUrl != null)
					{
						redirectUrl = 
							(!isAbsoluteUrl(redirectUrl) ?
									Browser.encodeUrl(redirectUrl, false, true) :
									redirectUrl);
					}

					// increment traffic as for byte stream of file
					if (redirectUrl != null)
					{
						int length = redirectUrl.length(); 
						App.bytesIn += 
							length;
						App.totalBytes += 
							length;
					}

					// prepare for the next loop
					App.close(http);
					http = null;
				}
			} while (redirectUrl != null && retries < 5);
		} catch (Exception e)
		{
			http = null;
			errorMessage = e.toString();
		}
		stopTimer();
		
		if (http != null)
		{
			// parse filename
			rf = parseFileName(
					rf, 
					true);
			
			if (rf.length() != 0 && autoName)
				savePath = new StringBuffer().
				append(App.baseDir).
				append(rf).
				toString();
			else if (autoName) 
				savePath = new StringBuffer().
				append(App.baseDir).
				append( stripQuery( TextUtil.fileName( url ) ) ).
				toString();
			
			savePath = App.sanitizeName (savePath);
			
			// suggest filename if none
			if (TextUtil.fileName(savePath) == null ||
					TextUtil.fileName(savePath).length() == 0)
				savePath = 
				new StringBuffer(App.baseDir).
					append(http.getHost()).
					append('_').
					append(
						TextUtil.stripSymbols(App.formatDate(System.currentTimeMillis(), true)).
						replace(
							' ', 
							'_')
						).
						append(".ext").
						toString();
		}
		
		// ret
		return http;
	}
	
	/**
	 * Extracts filename from Content-Disposition header value.
	 * @param rf Header value
	 * @param s Unused flag
	 * @return Filename
	 */
	private static String parseFileName(String rf, boolean s)
	{
		String fi = "";
		if (rf != null)
		{
			int m;
			if ((m = rf.indexOf("filename=")) != -1)
				fi = rf.substring(m + 9);
			if (App.startsWith(fi, '"'))
				fi = fi.substring(1);
			if ((m = fi.indexOf('"')) != -1)
				fi = fi.substring(0, m);
		}
		// trim leading slash
		if (fi != null && fi.length() > 1 && fi.charAt(0) == '/')
			fi = fi.substring(1);
		
		// try convert charset
		String converted = App.decodeName(fi);
		
		// fall back if conversion lost more than half of the name
		if (fi != null && converted.length() < (fi.length() >> 1))
			converted = TextUtil.fixName(fi);
		
		// ret
		return converted;
	}

	
	/**
	 * Sets request headers. 
	 * Next implemented HTTP headers: User-Agent, Cookie, Referer, Range, Authorization  
	 * @param con Local HTTP connection
	 * @param ck Cookie
	 * @param ref Referer
	 * @param range Range for continuing download
	 * @param account Account entry with credentials, or null
	 */
	private void setRequestHeaders(
			HttpConnection con, 
			String ck, 
			String ref, 
			String range, 
			String[] account) throws IOException
	{
		if (range == null && App.useHead )
		{
			con.setRequestMethod(HttpConnection.HEAD);
		}
		
		// estimated request size
		int bytes = url.length() + 220;
		
		if (ck != null && ck.length() > 0)
		{
			bytes += 10 + ck.length();
			con.setRequestProperty("Cookie", 
					ck);
		}

		if (sendReferer && 
				ref != null && 
				ref.length() > 0)
		{
			bytes += 11 + ref.length();
			con.setRequestProperty(
					"Referer", 
					ref);
		}
		
		if (useUserAgent)
		{
			if (App.userAgent == null || App.userAgent.length() == 0)
			{
				App.userAgent = "Opera/8.01 (J2ME/MIDP; Opera Mini/2.0.4509/1630; ru; U; ssr)";
				App.userAgentDefaulted = true;
			}

			con.setRequestProperty("User-Agent",
					App.userAgent);
			bytes += 14+ App.userAgent.length();
		}
		
		if (range != null && range.length() > 0) 
		{
			con.setRequestProperty("Range",
					range); 
			bytes += range.length();
			rangeSent = true;
		} else
			rangeSent = false;

		// also set authorization from account credentials
		if (account != null)
		{
			String key;
			if ((key = 
				new StringBuffer().
				append(App.safe(account[3])).
				append(':').
				append(App.safe(account[4])).
				toString()).length() > 1)
			{
				byte[] kb = key.getBytes();
				String bk = new String(TextUtil.base64(kb, 
						0, 
						kb.length));
				con.setRequestProperty("Authorization", 
						new StringBuffer().
						append("Basic ").
						append(bk).
						toString());
				bytes += 19 + bk.length();
			}
		}
		
		// set octets counter
		App.bytesOut += bytes;
		App.totalBytes += 
			bytes;
	}

	
	/**
	 * Resolves redirect target and referer.
	 * @param ref Referer
	 * @param retries Retry number
	 * @return Resolved referer
	 */
	private String resolveUrl(String ref, int retries)
	{
		if (ref == null || ref.length() == 0)
			ref = url;
		
		// prepare urls
		if (retries > 0)
		{
			ref = url;
			// complete relative redirect url
			if (!isAbsoluteUrl(redirectUrl))
			{
				redirectUrl = completeUrl(url, redirectUrl);
			}
			url = redirectUrl;
		}
		return ref;
	}
	
	
	/**
	 * Completes a relative URL.
	 * @param base URL it is relative to
	 * @param redirectUrl Relative URL
	 * @return Absolute URL
	 */
	static String completeUrl(String base, String redirectUrl)
	{
		if (App.startsWith(redirectUrl, '/'))
		{
			redirectUrl = getBaseUrl(base) + redirectUrl.substring(1);
		} else
		{	
			redirectUrl = // concatenate extracted base dir with redirect url
				App.parentUrl(base) + redirectUrl;
		}
		return redirectUrl;
	}
	
	
	/**
	 * Checks for absolute URL.
	 * @param redir Redirect
	 * @return True if URL is absolute
	 */
	private static boolean isAbsoluteUrl(String redir)
	{
		if (redir != null && 
			(redir.startsWith("http://") || redir.startsWith("https://") || 
			 redir.startsWith( Browser.encodeUrl("http://", true, true ))))
			return true;
		else
			return false;
	}
	
	/**
	 * Returns base URL without file(name)
	 * @param url Base URL
	 * @return Base URL
	 */
	public static String getBaseUrl(String url)
	{
		int i = url.indexOf('/', isAbsoluteUrl(url)  ? url.indexOf("://") + 3 : 0);	// exclude http:// or https:// if absolute
		return App.appendSlash(i != -1 ? url.substring(0, i + 1) : url); 
	}
	
	/**
	 * Reads response headers.
	 * @param con Local HTTP connection
	 * @param logHeaders Whether to log headers and update content range
	 * @return Cookie
	 */
	private String readResponseHeaders(HttpConnection con, boolean logHeaders)
	{
		// response
		responseCode = 0;
		
		// log all headers
		if (logHeaders)
		{
			try
			{
				if (logLines == null)
					logLines = new Vector(0);
	
				String key = null;
				String value = null;
				StringBuffer bf = new StringBuffer(0);
				int i = 0;
				int bytes = 0;
				
				// log request
				logLines.addElement(new StringBuffer().
						append("GET ").
						append(url).
						toString());
				
				while ((key = con.getHeaderFieldKey(i)) != null && 
						(value = con.getHeaderField(i++)) != null)
				{
					logLines.addElement(bf.
							append(key).
							append(':').
							append(value).
							toString());
					bf.setLength(0);
					bytes += key.length() + value.length();
				}
	
				// bytes statistics
				App.bytesIn += 
					bytes;
				App.totalBytes += 
					bytes;
			}catch (Exception e)
			{
				//Do nothing
			}
		}
		String ck = null;

		// response code
		try
		{
			responseCode = 
					con.getResponseCode();
			
			ck = con.getHeaderField("Set-Cookie");
		} catch (Exception e){}
		
		String ar = null;
		try
		{
			if ((ar = con.getHeaderField("Accept-Ranges")) == null)
			{
				ar = con.getHeaderField("Content-Range");
			}
			
			if (logHeaders) // update  
			{
				if (ar != null && !ar.startsWith("bytes="))
				{	
					contentRange = con.getHeaderField("Content-Range");
				} else 
					contentRange = ar;
				// keep range part between unit and total length
				contentRange = contentRange.substring(6,contentRange.indexOf('/'));
			}
		} catch (Exception e)
		{
		}
		// restore or check state
		resumable = ar != null && !ar.toUpperCase().equals("NONE");

		// ret
		return ck;
	}

	
	/**
	 * Prepares and returns (limited) debugging details.
	 * @return Traffic log details
	 */
	private String getLogText()
	{
		StringBuffer bf = new StringBuffer(0);
		int len;
		
		// construct traffic log
		if (logLines != null && (len = logLines.size()) > 0)
		{
			int i = 0;
			while (i < len) 
			{
				bf.append((String)logLines.elementAt(i++)).append('\0');
			}
		}
		
		return bf.toString();
	}

	
	/**
	 * Shows download list.
	 * @param historyMode Whether list contains history items
	 * @param selected Currently selected item
	 */
	public final void showList(boolean historyMode, int selected)
	{
		if (!historyMode && 
				batchQueue == null)
			batchQueue = new Vector(0);
		if (historyMode && 
				history == null)
			history = new Vector(0);
		
		List fileList = new List(historyMode ? Browser.getString(289) :
			new StringBuffer().append(Browser.getString(481)).append(batchQueue.size()).toString(), 
				List.IMPLICIT);
		String value;
		
		// add commands
		fileList.setSelectCommand(App.canvas.selectCommand);
		fileList.addCommand(App.canvas.deleteCommand);
		fileList.addCommand(openCommand);
		fileList.addCommand(App.canvas.backCommand);
		if (!historyMode)	// manage queue
		{
			fileList.addCommand(Menus.startQueueCommand);
			fileList.addCommand(Menus.loadQueueCommand);
		}
		fileList.addCommand(App.clearCommand);
		fileList.setCommandListener(this);

		// fill list
		Vector src = historyMode ? 
			history : 
			batchQueue;
		int size = src.size();
		for (int i = 0; i < size; i++)
		{
			value = ((String[])src.
					elementAt(i)
					)[0];		// itemName

			fileList.append(value, null);
		}

		// replace selection
		if (selected != -1 && selected < fileList.size())
			fileList.setSelectedIndex(selected, true);

		// show screen
		this.historyMode = historyMode;
		Browser.show(fileList);
	}

	
	/**
	 * Processes list commands.
	 * @param c Command
	 * @param s Screen issued the command
	 */
	public final void commandAction(Command c, Displayable s)
	{
		// select item
		if (c == App.canvas.selectCommand)
		{
			if (s instanceof List)
			{
				// take values of selected item
				List list = (List)s;
				int selected;
				if ((selected = list.getSelectedIndex()) != -1)
				{
					Vector src = historyMode ? 
						history : 
						batchQueue;
					itemName = ((String[])src.elementAt(selected))[0];	
					url =  		((String[])src.elementAt(selected))[1];	// set as default task  
					referer = 	((String[])src.elementAt(selected))[2];
					savePath =	((String[])src.elementAt(selected))[3];
						App.canvas.showScreen(17458);
				}
				return;
			}
		} else // open item
		if (c == openCommand)
		{
			if (s instanceof List)
			{
				// show current item details
				List list = (List)s;
				int selected;
				if ((selected = list.getSelectedIndex()) != -1)
				{
					Vector src = historyMode ? 
						history : 
						batchQueue;
					App.canvas.showInfo(Browser.getString(280), 
							((String[])src.elementAt(selected))[0] +
							Browser.getString(290) +
							((String[])src.elementAt(selected))[3]
								, s);
				}
				return;
			}
		} else
		if (c == Menus.startQueueCommand)
		{
			if (s instanceof List 			// row selected
					&& !batchQueue.isEmpty())// and exists
			{
				Menus.runAction(23);
				return;
			}
		} else
		if (c == Menus.loadQueueCommand)
		{
			if (s instanceof List)
			{
				Menus.runAction(24);
				return;
			}
		} else // remove item or clear list
		if (c == App.canvas.deleteCommand || c == App.clearCommand)
		{
			if (s instanceof List)
			{
				// remove current item
				List list;
				int selected;
				if ((list = (List)s).size() == 0)
					return;
				if ((selected = list.getSelectedIndex()) != -1)
				{
					Vector src = historyMode ? 
						history : 
						batchQueue;
					try
					{
						if (c == App.clearCommand)
							src.removeAllElements();
						else
							src.removeElementAt(selected);
						Browser.settingsChanged = true;
					} catch (ArrayIndexOutOfBoundsException e){}
					
					// show rest of list, or leave if empty
					if (!src.isEmpty())
						showList(historyMode, selected - 1);
					else 
						App.canvas.showScreen(17458);
				}
				return;
			}
		} else
		if (c == App.canvas.backCommand)
		{
			Browser.show(App.canvas);
		}
	}
	
	/**
	 * Stops download and releases resources.
	 * @param finish Whether to finish primary task
	 */
	public final void abort(boolean finish)
	{
		App.canvas.mainView.mode = 0;
		
		// close streams 
		cancelled = true;
		stopped = true;
		try
		{
			closeStreams();
		}catch (Exception e)
		{
		}
		transfer.stopTimer();
		App.canvas.updateScreen(false,
				transfer.screen);
		if (finish)
		{
			// complete primary context
			App.background = false;
			finishTask(true);
		}
	}
	
	/**
	 * Cancels single or primary download job.
	 */
	public final void requestCancel()
	{
		cancelled = true;
		App.background = false;
	}

	/**
	 * Finishes primary download job.
	 * @param openMain Whether to open main screen instead of hiding transfer
	 */
	public final void finishTask(boolean openMain)
	{
		silent = false;
		
		// reset flags
		App.canvas.mainView.mode = 0;
		if ( ! openMain )
		{
			// hide transfer
			transfer.screen.close(false);
		} else
		{			
			App.canvas.mainView.loadByCode(
					17458);
		}
	}
	
	/**
	 * Sets name to current download item.
	 * @param name Download item name
	 */
	public final void setItemName(String name)
	{
		itemName = name;
	}
	
	/**
	 * Gets name to current download item.
	 * @return itemName download item name
	 */
	public final String getItemName()
	{
		return itemName;
	}
	
	
	/**
	 * Gets current source url from selection.
	 * @return Source URL
	 */
	public final String getSourceUrl()
	{
		if (App.canvas.mainView.currentPage != null)
		{
			String href;
			
			if (App.isBlank(
					(href = App.resolveLink(App.canvas.mainView.currentPage.
					getLinkUrl(App.canvas.mainView.focusIndex), false))
					) )
				return 
					referer;
			else
				return 
					href;
		}
		return 
			null;
	}
	
	
	/**
	 * Trims query part, if present.
	 * @param name Entered filename 
	 * @return String without query string if present
	 */
	private static String stripQuery( String name )
	{
		int m;
		// drop query if present
		if ((m = name.indexOf('?')) != -1)
			return name.substring(0, m);
		return name;
	}
	
	/**
	 * Starts inactivity watchdog timer.
	 * @return True
	 */
	private boolean startTimer()
	{
		stopTimer();
		ProgressTask task = new ProgressTask(20);
		lastActivity = task.startTime = System.currentTimeMillis();
		if (timer == null)
			timer = new Timer();
		timer.scheduleAtFixedRate(
			task, 
			0, 1000);
		
		return true;
	}
	/**
	 * Stops timer thread.
	 */
	public final void stopTimer()
	{
		lastActivity = -1;
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	
	
	/**
	 * Parses and extracts filename from URL.
	 * @param url URL
	 * @return Name
	 */
	public static String resolveFileName(String url)
	{
		String nm = App.saveDialog.fileName;
		App.saveDialog.fileName = "";
		String name = new StringBuffer().append(App.baseDir).append(stripQuery(TextUtil.fileName(url))).toString();
		return nm != null && nm.length() != 0 ? nm : name;
	}
	
	
	/**
	 * Sets current task and optionally adds it to queue.
	 * @param href Download url
	 * @param ck Authentication cookie
	 * @param source Source page
	 * @param name Resolved filename
	 * @param enqueue Whether to add to queue
	 */
	public final void addToQueue(String href, String ck, String source, String name, boolean enqueue)
	{
        // add progress indicator if not yet added
		if (transfer == null || transfer.screen == null     // uses same progress object
				|| !App.isShown(transfer.screen, false))
		{
			transfer = null;	// unload existing
			transfer = 
				new TransferProgress(App.canvas.mainView);	// and create new
			transfer.compact = false;
		}
		
		// reset flags
		transfer.screen.mode = 0;
		App.canvas.updateScreen(false, transfer.screen);
		
		// array construct
		href = App.safe( href );
		String[] rec;
		if (href.length() < 1 || 
				("http://").equals( href ) )
			return;
		rec = new String[ 4 ];
		url =
			rec[1] = href;
		itemName = rec[0] = href;
			
		// source & dest 
		referer = rec[2] = App.safe( source );
		savePath = rec[3] = App.sanitizeName ( App.safe( name ) );
		cookie = App.safe( ck );
		
		// add to queue, if queuing requested 
		if (enqueue)
		{
			if (batchQueue == null)
				batchQueue = new Vector(1);
			if (indexOfEntry(batchQueue, rec) == -1)
			{
				batchQueue.addElement(rec);
				App.canvas.showAlert("info", 
							new StringBuffer().
							append(Browser.getString(0)).
							append(" [").append(batchQueue.size()).append("]").
							toString(),
							Browser.getString(482),
							400);
			}

			Browser.settingsChanged = true;
			savePath = "";		// ensure cleared
			contentRange = "";
		}
	}
	
	
	/**
	 * Checks given list for presence of specific entry.
	 * @param list Vector list
	 * @param rec Entry to find
	 * @return Zero-base index, or -1 if element not found
	 */
	private static int indexOfEntry(Vector list, String[] rec)
	{
		if (list != null && !list.isEmpty())
		{
			int i = list.size();
			String[] tk;
			
			// from end to start
			while (--i >= 0)
			{
				tk = (String[])list.
					elementAt(i);
				if (tk != null && 
					tk[0].equals(rec[0]) &&	//itemName
					tk[1].equals(rec[1]) &&	//url
					tk[2].equals(rec[2]) &&	//referer
					tk[3].equals(rec[3]))   //savePath
					return i;
				}
			}
		return -1;
	}
	
	
	/**
	 * Gets cookie as persistent authorization.
	 * @return Cookie
	 */
	public final String getCookie()
	{
		return
			cookie;
	}
}
