/*
 * Runs the last wizard step of a Wi-Fi Direct file transfer, as receiver or as sender depending on
 * P.isReciever(). On the receiver, a FileServerAsyncTask listens on port 8988 and takes one
 * connection per file. It reads a 1024-byte header holding the sender's path and an optional
 * folder name, writes the body to a temp file and renames it under the output folder, then starts
 * a fresh task on the same ServerSocket until a finish header arrives. On the sender, the chooser
 * result (several files, or one folder walked recursively) feeds a chain of FilesSendAsyncTask
 * instances; each sends the file at the static fileIndex over a new connection and starts the next
 * from onPostExecute. After the last file a dialog offers "send more" or "finish", where finish
 * sends the finish header on its own connection; both sides restart the wizard after about 60
 * seconds unless P.sleepLoopCancel is set.
 */
package com.pelmetia.wifidirect.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class ForthStep extends BaseWizard {
	protected static final int CHOOSE_FILE_RESULT_CODE = 20;
	/**
	 * The receiver's current listening task. FileServerAsyncTask.onPostExecute replaces this field
	 * with a new task for each file, so close() on this field reaches whichever task is listening
	 * now.
	 */
	private FileServerAsyncTask fileServerAsyncTask = null;
	private NotificationManager notificationManager;
	/**
	 * Set by the "send more" button and read by the sender's 60-second countdown, which then skips
	 * the automatic finish and clears the flag again.
	 */
	boolean continueSendingFilesFlag = false;
	/**
	 * Body of the finish header. The receiver compares the trimmed 1024-byte header with it to end
	 * the session.
	 */
	private static final String FINISH_STR = "###finish###";
	/**
	 * Position in the shared files list of the file the current send task handles. It is static so
	 * it carries over between chained task instances, and it goes back to 0 after the last file.
	 */
	private static int fileIndex = 0;
	/** Set, like fileIndex, when a file of the chain fails, so the last dialog shows the failure. */
	private static boolean isAnySendFailed = false;
	/**
	 * Sender side. Set by the folder constructor of FilesSendAsyncTask; while it is non-null,
	 * copyFileOut appends the delimiter and the folder's last name to every header. It is cleared
	 * on finish, on "send more" and for an empty folder.
	 */
	private LocalFile folder2send = null;
	/**
	 * Separates the sent path from the folder name in a header. The receiver passes it to
	 * String.split, which treats it as a regex; ":::" holds no regex metacharacters.
	 */
	private String META_DELIMITER = ":::";
	/**
	 * Receiver side. copyFileIn sets it from each header, to the sender's folder name or to null
	 * for a single file, and doInBackground reads it to choose between the flat and the folder
	 * layout.
	 */
	private String folderFromSend = null;
	
	// Handler from share operations activity
	private final int GOT_RECIEVER_HOST = 345;
	/**
	 * Bound to the main looper, so the send task is created and executed on the main thread even
	 * though the message is posted from ShareOperAsyncTask's background thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.i("WifiDirect","Handler got message");
			if (msg.what == GOT_RECIEVER_HOST) {
				Log.i("WifiDirect","GOT_RECIEVER_HOST");
				
				List<LocalFile> files = new ArrayList<LocalFile>();
				// The shared item is sent as a one-element list, through the same path as files
				// picked in the chooser.
				LocalFile file = new LocalFile(sharePath);
				files.add(file);
				
				// Port 8988 is the port the receiver's ServerSocket listens on.
				new FilesSendAsyncTask(getApplicationContext(), files, P.getHostAdress(), 8988).execute();
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The flag is cleared after the wait starts, so a later resume does not start a second
		// wait and a second send.
		if (isShareOper) {
			// Get the host ready
			new ShareOperAsyncTask().execute();
			isShareOper = false;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("WifiDirect","ForthStep onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forth_step);
        
        
        initNavButtons();
        
        Button backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.i("WifiDirect","backButton step4 clicked");
				
				// Restarting from this step needs confirmation, because on the receiver it also
				// stops the listener.
				AlertDialog.Builder builder = new AlertDialog.Builder(ForthStep.this);
				builder.setTitle(getString(R.string.restart_title))
				   .setMessage(getString(R.string.restart_msg))
				   .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   // The listener is closed only when the restart goes ahead.
		            	   if (fileServerAsyncTask != null) {
		            		   fileServerAsyncTask.close();
		            	   }
		            	   restartWiz();
		               }
				   }).setNegativeButton(getString(R.string.cancel),  new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    Log.i("WifiDirect", "cancel clicked, doing nothing");
		               }
				   });
				AlertDialog restartDialog = builder.create();
				restartDialog.show();
			}
		});
        
        Button nextButton = (Button)findViewById(R.id.next_button);
        // This is the last step, so there is nothing to go forward to.
        nextButton.setEnabled(false);
        
        final Button selectFilesButton = (Button)findViewById(R.id.button_select_files);
        selectFilesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectFiles();
			}
		});
        
        final Button selectFolderButton = (Button)findViewById(R.id.button_select_folder);
        selectFolderButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// A value of 1 means pro. Any other value allows folder sending until
				// P.isTrialOver reports the trial has ended; after that only a closing dialog is
				// shown.
				int isPro = P.isPro(getApplicationContext());
				if (isPro == 1) {
					Log.i("WifiDirect", "pro, selectFolderButton clicked");
					selectFolder();
				} else if (P.isTrialOver(getApplicationContext())) {
					
					String title = getString(R.string.trial_over);
					String msg = getString(R.string.trial_over_msg);
		        	
		        	AlertDialog.Builder builder = new AlertDialog.Builder(ForthStep.this);
					builder.setTitle(title)
							.setMessage(msg)
							.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				    	});
					AlertDialog trialOverDialog = builder.create();
					trialOverDialog.show();
				} else {
					Log.i("WifiDirect", "selectFolderButton clicked");
					selectFolder();
				}
			}
		});
        
        
        // In the reciever
        if (P.isReciever()) {
        	// From here on the layout is switched to receiver mode: the selection controls are
        	// hidden and a disconnect button is shown instead.
        	Button disconnectBtn = (Button)findViewById(R.id.btn_disconnect);
        	
        	disconnectBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Log.i("WifiDirect", "disconnectBtn clicked," + 
							"fileServerAsyncTask.close(), going back one step, and disconnecting");
					Log.i("WifiDirect","backButton step4 clicked");
					
					// These flags are set before callNextAct(false) so the other steps can tell
					// that the move came from a disconnect here. fileServerAsyncTask is set
					// further down in this same receiver branch.
					P.isBackStep4Clicked = true;
					fileServerAsyncTask.close();
					ThirdStep.isDisconnectFromForthStep = true;
					callNextAct(false);
				}
			});
			disconnectBtn.setVisibility(View.VISIBLE);
			TextView selectTip = (TextView)findViewById(R.id.folder_select_tip);
			selectTip.setVisibility(View.GONE);
			selectFilesButton.setVisibility(View.GONE);
			selectFolderButton.setVisibility(View.GONE);
			TextView forthStepText = (TextView)findViewById(R.id.text_forth_step);
			forthStepText.setText(getString(R.string.waiting_for_files));
			// start the service - it will be closed when onDestroy()
        	Log.i("WifiDirect", "FileServerAsyncTask started listening...");
        	// The ServerSocket is opened inside doInBackground, so the port is not bound until the
        	// task runs.
        	fileServerAsyncTask = new FileServerAsyncTask();
        	fileServerAsyncTask.execute();
        }
	}
	
	/**
	 *  Select folder mode
	 */
	private void selectFolder() {
		Log.d("WifiDirect", "Select button is clicked");
		// The chooser starts at the root of external storage; the trailing slash marks it as a
		// folder path.
		String pickPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		Intent intent = new Intent(getApplicationContext(), FileChooserActivity.class);
		intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
		// With the DirectoriesOnly mode the chooser returns folders, which the request code 36
		// branch of onActivityResult expects.
		intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
		// Request code 36 selects the folder branch in onActivityResult.
		startActivityForResult(intent, 36);
	}

	/**
	 *  Select file mode
	 */
	private void selectFiles() {
		Log.d("WifiDirect", "Select button is clicked");
		String pickPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		Intent intent = new Intent(getApplicationContext(), FileChooserActivity.class);
		intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
		// enable multiple selection
		intent.putExtra("multi_selection", true);
		startActivityForResult(intent, 34);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("WifiDirect", "ForthStep onActivityResult called");
		// The chooser returned no intent, for example when it was left without a choice; no
		// request code is handled then.
		if (data == null) {
			Log.d("WifiDirect", "data is null, probabliy back after file selection");
		} else if (requestCode == 35) {
			Log.i("WifiDirect", "requestCode is BROWSE_FOLDER");
			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
				// Only the first result is used; its path is handed to callIntentOnPath.
				LocalFile file = files.get(0);
				String filePath = file.getAbsolutePath();
				callIntentOnPath(filePath);
			}
		} else if (requestCode == 36) {
			Log.i("WifiDirect", "requestCode is CHOOSE_FOLDER_CODE");
			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
				// Exactly one result that is a directory is accepted. Anything else is logged and
				// ignored.
				if (files.size() == 1 && files.get(0).isDirectory()) {
					String path = files.get(0).getAbsolutePath();
					Log.i("WifiDirect", "OK, got folder from selector: " + path);
					// The folder constructor sets folder2send and walks the folder at once, so
					// task.files is already complete when it is checked below.
					FilesSendAsyncTask task = new FilesSendAsyncTask(getApplicationContext(), files.get(0), P.getHostAdress(), 8988);
					// An empty folder starts no transfer, and a later file is not sent as part of it.
					if (task.files.size() > 0) {
						task.execute();
					} else {
						folder2send = null;
					}
				} else {
					Log.w("WifiDirect", "No folder selected");
				}
			}
		} else {
			Log.i("WifiDirect", "requestCode is FILES SELECT");
			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
				// An empty selection starts no transfer; otherwise the chain starts at the current
				// fileIndex.
				if (files.size() > 0) {
					new FilesSendAsyncTask(getApplicationContext(), files, P.getHostAdress(), 8988).execute();
				}
			}
		}
	}
	
	
	
	/**
     * A simple server socket that accepts a connection and receives one file
     * from the stream.
     */
    public class FileServerAsyncTask extends AsyncTask<Void, Integer, String> {
    	/**
    	 * Created on the first publishProgress, once a sender has connected. Each chained task
    	 * starts with none and makes its own.
    	 */
    	private ProgressDialog fsProgressDialog = null;
        /**
         * Taken only after accept() returns, so a receiver that is just waiting keeps no wake
         * lock; the finally block in doInBackground releases it.
         */
        PowerManager.WakeLock wakeLock = null;
        /**
         * Opened by the first task and handed to each following task through the constructor, so
         * the port stays bound across files.
         */
        ServerSocket serverSocket = null;
        Socket client = null;
        /**
         * Set from the dialog's buttons on the main thread and read by the copy loop on the
         * background thread.
         */
        boolean isCanceled = false;
        /**
         * Set by a finish header or by "Cancel All". It stops the chain of tasks and shows the
         * finished dialog instead.
         */
        boolean isFinished = false;
        /**
         * Cleared by close(), so onPostExecute of this task starts no follow-up task.
         */
        boolean isEnabled = true;
       
        public FileServerAsyncTask() {
        	
        }

        /**
         * Used for every task after the first, so they all accept on the same ServerSocket.
         */
        public FileServerAsyncTask(ServerSocket serverSocket) {
        	this.serverSocket = serverSocket;
        }
        
        public void setEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
		}

		
        /**
         * Closing the ServerSocket makes a pending accept() throw, so doInBackground returns null.
         * Because isEnabled is false by then, onPostExecute does not start another listener.
         */
        public void close() {
        	isEnabled = false;
        	
        	Log.i("WifiDirect", "trying to close ServerSocket...");
        	if (serverSocket != null) {
        		try {
					serverSocket.close();
				} catch (IOException e) {
					Log.e("WifiDirect", "failed to close ServerSocket");
				}
        	} else {
        		Log.i("WifiDirect", "ServerSocket is null, not closing");
        	}
        	
        	// Just to be safe
        	if (wakeLock != null) {
        		if (wakeLock.isHeld()) {
            		wakeLock.release();
            		Log.i("WifiDirect", "Wake lock released");
            	}
        	} else {
        		Log.i("WifiDirect", "Wake lock is already released, doing nothing");
        	}
        	
        	Log.i("WifiDirect", "ServerSocket closed.");
        }
        
        /**
         * Reads one file from the connection. The first 1024 bytes are the header; every byte
         * after that goes to out. Returns the sender's file path, or null for a finish header or
         * an I/O error.
         */
        public String copyFileIn(InputStream inputStream, OutputStream out) {
	        byte buf[] = new byte[1024];
	        int len = 0;
	        boolean firstReadSection = true;
	        String ret = null;
	   
	        try {
	        	
				// isCanceled is checked after each read, so a cancel takes effect at the next
				// 1024-byte block; doInBackground drops the partial temp file.
				while ((len = inputStream.read(buf)) != -1 && !isCanceled) {
					if (!firstReadSection) {
					    out.write(buf, 0, len);
					} else {
						// get the metadata; a read may return less than the whole header
						new DataInputStream(inputStream).readFully(buf, len, buf.length - len);
						// The sender pads the header with NUL characters, which trim() removes
						// along with other characters up to the space.
						String meta = new String(buf).trim();
						Log.d("WifiDirect", "copyFileIn, first buf: " + meta);
						if (meta.contains(META_DELIMITER)) {
							// Example: "/sdcard/docs/a/b.txt:::docs" gives the path
							// "/sdcard/docs/a/b.txt" and the folder "docs".
							String[] strs = meta.split(META_DELIMITER);
							ret = strs[0];
							folderFromSend = strs[1];
						} else {
							// no folder in the metadata, so it is probably a single file
							folderFromSend = null;
							ret = meta;
							// lastly, check that its not a finish message
							
							if (ret.equals(FINISH_STR)) {
								Log.i("WifiDirect", "=== got finish str on the reciever===");
								// The finish header ends the whole session: onPostExecute sees
								// isFinished and shows the finished dialog instead of listening
								// again.
								isFinished = true;
								ret = null;
								break;
							}
							
						}
					}
					firstReadSection = false;
				}
				
				if (isCanceled) {
					Log.i("WifiDirect", "broke out of the recieve loop.");
				}
				
			
	            // Closing the socket's input stream also closes the client socket, so each
	            // connection carries exactly one file.
	            out.close();
	            inputStream.close();
			} catch (IOException e) {
				Log.d("WifiDirect", e.toString());
				// A connection that breaks off gives no path, so doInBackground drops what came.
				ret = null;
				GeneralUtils.closeAll(out, inputStream);
			}
			
	        return ret;
		    
		}
        
        /**
         * Rebuilds the sender's sub-folder under the output folder. Example: folderName "docs",
         * sentFilePath "/sdcard/docs/a/b.txt" gives strs[1] "/a/b.txt", subFolderPath "docs/a"
         * and a result of outputFolder + "/docs/a". Returns null when that path would leave the
         * output folder.
         */
        private String createFolder(String folderName, String sentFilePath, String outputFolder) {
        	String newFolderPath = null;
        	
        	// Strips the characters ()!?=<>@ from both values the same way, so the folder name can
        	// still be found in the path; a folder whose name contains them is saved without them.
        	folderName = folderName.replaceAll("[()!?=<>@]", "");
        	sentFilePath = sentFilePath.replaceAll("[()!?=<>@]", "");
        	
        	// split cuts once, at the first path element named folderName, so a name that repeats
        	// below it stays in strs[1].
        	String[] strs = sentFilePath.split(Pattern.quote("/" + folderName) + "(?=/)", 2);
        	
        	Log.d("WifiDirect", strs[0] + " " + strs[1]);
        	// Drops the file name from strs[1]. Example: strs[1] "/a/b.txt" becomes "/a", giving
        	// "docs/a".
        	String subFolderPath = folderName + strs[1].substring(0,strs[1].lastIndexOf("/"));
        	
        	
        	Log.d("WifiDirect", subFolderPath);
        	
        	newFolderPath = outputFolder + "/" + subFolderPath;
        	Log.d("WifiDirect", "newFolderPath: " + newFolderPath);
        	// The check runs before mkdirs, so a header with ".." never creates folders outside
        	// the output folder.
        	if (!isInsideFolder(new File(newFolderPath), outputFolder)) {
        		Log.w("WifiDirect", "folder path is outside the output folder: " + newFolderPath);
        		return null;
        	}
        	// mkdirs returns false when the folder already exists, as it does for the second file
        	// in the same sub-folder. The result is only logged.
        	boolean isDirCreated = new File(newFolderPath).mkdirs();
        	Log.d("WifiDirect", "isDirCreated: " + isDirCreated);
        	
        	return newFolderPath;
        }
        
        /**
         * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
         * appended so that base "/out" does not accept "/out2/x"; the base folder itself also
         * fails, because "/out" does not start with "/out/".
         */
        private boolean isInsideFolder(File file, String folderPath) {
        	try {
        		String base = new File(folderPath).getCanonicalPath();
        		if (!base.endsWith(File.separator)) {
        			base += File.separator;
        		}
        		return file.getCanonicalPath().startsWith(base);
        	} catch (IOException e) {
        		Log.w("WifiDirect", "failed to resolve path: " + e.getMessage());
        		return false;
        	}
        }
        
        @Override
        protected String doInBackground(Void... params) {
        	Log.i("WifiDirect", "FileServerAsyncTask doInBackground started");
        	
        	try {
            	// Only the first task opens the socket; the following tasks get the open socket
            	// from the constructor.
            	if (serverSocket == null) {
            		serverSocket = new ServerSocket(8988);
            		Log.d("WifiDirect", "Server: Socket opened");
            	}
                
                // Blocks until a sender connects, or throws once close() closes the ServerSocket.
                client = serverSocket.accept();
                Log.d("WifiDirect", "Server: connection done");
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FT_LOCK");
                Log.i("WifiDirect", "Acquire wake lock");
				wakeLock.acquire();
                
                // The value is not shown; the call only makes onProgressUpdate create the
                // receiving dialog on the main thread.
                publishProgress(10);
               
                String outputFolderPath = null;
                // The output folder preference is used when it is set; otherwise files go to
                // wifi_direct_files on external storage.
                String outputFolderFromPrefs = P.getOutputFolder(getApplicationContext());
                
                if (outputFolderFromPrefs == null) {
                	Log.w("WifiDirect", "outputFolderFromPrefs no set, using default");
                	outputFolderPath = Environment.getExternalStorageDirectory() + "/wifi_direct_files";
                }else {
                	Log.i("WifiDirect", "outputFolderFromPrefs is set: " + outputFolderFromPrefs );
                	outputFolderPath = outputFolderFromPrefs;
                }
                	
                
                // Every file is first written to this fixed temp name and renamed afterwards, so a
                // partly received file never carries its final name.
                String tmpPath =  outputFolderPath + "/wifip2pshared";
                
                File f = new File(tmpPath);
                File dirs = new File(f.getParent());
                if (!dirs.exists())
                    dirs.mkdirs();
                f.createNewFile();
                Log.d("WifiDirect", "server: copying files " + f.toString());
                InputStream inputstream = client.getInputStream();
                // returns file path
                String path = copyFileIn(inputstream, new FileOutputStream(f));
                if (isCanceled) {
                	// a cancelled file is dropped, not kept under its sent name
                	f.delete();
                	return null;
                }
                
                if (path != null) {
                	if (folderFromSend == null) {
                		Log.d("WifiDirect", "file copy");
                		// Only the last name of the sender's path is kept. Example:
                		// "/sdcard/Download/x.pdf" becomes outputFolder + "/x.pdf".
                		String fileName = GeneralUtils.getFileNameFromFilePath(path);
                		String fullPath = outputFolderPath + "/" + fileName;
                		Log.d("WifiDirect", "Rename to: " + fullPath);
                		File f2 = new File(fullPath);
                		if (!isInsideFolder(f2, outputFolderPath)) {
                			Log.w("WifiDirect", "file path is outside the output folder: " + fullPath);
                			f.delete();
                			return null;
                		}
                		// The rename result is only logged; the returned path is f2 in either
                		// case.
                		boolean isRenameOK =  f.renameTo(f2);// temp -> filename
                		Log.d("WifiDirect", "isRenameOK: " + isRenameOK);
                		
                		return f2.getAbsolutePath();
                		
                	} else {
                		Log.d("WifiDirect", "folder copy");
                		// it is a folder
                		String folderPath = createFolder(folderFromSend, path, outputFolderPath);
                		if (folderPath == null) {
                			f.delete();
                			return null;
                		}
                		
                		String fileName = GeneralUtils.getFileNameFromFilePath(path);
                		String fullPath = folderPath + "/" + fileName;
                		Log.d("WifiDirect", "trying to rename to: " + fullPath);
                		File f2 = new File(fullPath);
                		if (!isInsideFolder(f2, outputFolderPath)) {
                			Log.w("WifiDirect", "file path is outside the output folder: " + fullPath);
                			f.delete();
                			return null;
                		}
                		boolean isRenameOK = f.renameTo(f2);// temp -> filename
                		Log.d("WifiDirect", "isRenameOK: " + isRenameOK);
                		return f2.getAbsolutePath();
                		
                	}
                } else {
                	// no path means a finish message, or a connection that broke off or sent nothing
                	Log.i("WifiDirect", "Got finished message from sender");
                	f.delete();
                	return null;
                }
                
            } catch (IOException e) {
                Log.e("WifiDirect", e.getMessage());
                return null;
            } finally {
            	// The wake lock covers a single file, so it is released here whatever the outcome.
            	if (wakeLock != null) {
            		if (wakeLock.isHeld()) {
                		wakeLock.release();
                		Log.i("WifiDirect", "Wake lock released");
                	}
            	} else {
            		Log.i("WifiDirect", "Wake lock is already released, doing nothing");
            	}
            }
        }
        
        @Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (fsProgressDialog == null) {
				fsProgressDialog = new ProgressDialog(ForthStep.this);
				
				fsProgressDialog.setMessage(getString(R.string.recieving_file));
				fsProgressDialog.setCancelable(true);
				fsProgressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	Log.i("WifiDirect", "Cancel clicked");
		            	isCanceled = true;
		            }
				});
				fsProgressDialog.setButton2(getString(R.string.cancel_all), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	Log.i("WifiDirect", "Cancel All Clicked");
		            	isCanceled = true;
		            	isFinished = true;
		            	
		            }
		       
				});
				fsProgressDialog.show();
			}

		}

        @Override
        protected void onPostExecute(String result) {
            // A notification is shown only for a file that was kept, and only when the preference
            // allows it.
            if (!isCanceled && result != null && P.isShowNotitication(getApplicationContext())) {
                showNotification(result);
            }
            
            // Resets the cancel flag so it does not carry into the next operation.
            if (isCanceled) {
            	Log.i("WifiDirect", "Reseting isCanceled state for the next operation");
            	isCanceled = false;
            }
            
            if (!isFinished) {
            	try {
            		Log.d("WifiDirect", "onPostExecute starting FileServerAsyncTask");
            		if (fsProgressDialog != null) 
            			fsProgressDialog.dismiss();
            		if (isEnabled) {
            			// The new task replaces the outer field, so close() and onDestroy reach
            			// the listener that is now running.
            			fileServerAsyncTask = new FileServerAsyncTask(serverSocket);
            			fileServerAsyncTask.execute();
            		} else {
            			Log.i("WifiDirect", "Not starting FileServerAsyncTask onPostExecute service is not enabled");
            		}
            	} catch (Exception e) {
            		Log.w("WifiDirect", e.getMessage(), e);
            	}
            } else {
            	Log.d("WifiDirect", "isFinished is true, not starting new fileServerAsyncTask");
            	// All per-session state is cleared here, so the next session starts with no folder
            	// and no flags set.
            	folder2send = null;
            	folderFromSend = null;
            	if (fsProgressDialog != null) 
            		fsProgressDialog.dismiss();
            	isFinished = false;
            	
            	String msg = getString(R.string.reciever_finished_msg1);
            	msg += getString(R.string.reciever_finished_msg2) + 
            			P.getOutputFolder(getApplicationContext());
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(ForthStep.this);
            	builder.setTitle(getString(R.string.finished))
        			.setMessage(msg)
        			.setPositiveButton(getString(R.string.open_rcv_folder), new DialogInterface.OnClickListener() {
        	               public void onClick(DialogInterface dialog, int id) {
        	            	   // open it
        	            	   String outputFolder = P.getOutputFolder(getApplicationContext());
        	            	   outputFolder += "/";
        	            	   Log.i("WifiDirect", "Open folder: " + outputFolder);
        	            	   openOutputFolderForBrowse(outputFolder);
        	               }
        	    	})
        	    	.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                    	 // back to file selection
     		        	Log.i("WifiDirect", "calling restart wiz from negative button");
     		            restartWiz();
        	    	  }
        	    	});
            	final AlertDialog finishedDialog = builder.create();
            	finishedDialog.show();
            	
            	// Auto close the dialog after 60sec.
        		Thread t = new Thread() {
        			public void run() {	
        				for (int i=0; i<60; i++) {
        					P.sleepLoopOn = true;
        					Log.i("WifiDirect", "P.sleepLoopOn true");
        					try {
        						Thread.sleep(1000);
        						
        					} catch (InterruptedException e) {
        					}
        					Log.i("WifiDirect", "restarting wiz in: " + (60 - i));
        					if (P.sleepLoopCancel) {
        						break;
        					}
        				}
        				
        				if (!P.sleepLoopCancel) {
        					finishedDialog.dismiss();
        					runOnUiThread(new Runnable() {
        						@Override
        						public void run() {
        							Log.i("WifiDirect", "calling restart wiz after 60secs");
	        			            restartWiz();
        						}
        					});
        				} else {
        					Log.i("WifiDirect", "=== sleepLoopCancel is true not restarting wiz ===");
        					
        					P.sleepLoopCancel = false;
        				}
        				
        				P.sleepLoopOn = false;
        				Log.i("WifiDirect", "P.sleepLoopOn false");
        			}
        		};
        		t.start();
            }
        }
        
        @Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
    }
    
    /**
     * Posts a notification that opens the received file with ACTION_VIEW. The type code from
     * GeneralUtils.getFileTypeFromFilePath picks the MIME wildcard: 0 for video, 1 for audio, 2
     * for image, 3 for text, 4 for any type.
     */
    public void showNotification(String filePath) {
		// get the notification manager
        if (notificationManager == null) {
        	notificationManager = 
            		(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        Notification notification = new Notification(R.drawable.ic_notif, 
        		this.getString(R.string.app_name), System.currentTimeMillis());
        
        // Setting the intent for clicking on the notification so that it opens the file.
        
        Intent intent = null;
		int fileType = GeneralUtils.getFileTypeFromFilePath(filePath);
		switch (fileType) {
		case 0:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+ filePath),"video/*");
			break;
		case 1:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+ filePath),"audio/*");
			break;
		case 2:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+ filePath),"image/*");
			break;
		case 3:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+ filePath),"text/*");
			break;
		case 4:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+ filePath),"*/*");
			break;
		}
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Request code 0 with no flags is used for every notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,intent,0);
		
		String fileName = GeneralUtils.getFileNameFromFilePath(filePath);
		
		notification.setLatestEventInfo(getApplicationContext(), fileName, 
		                getString(R.string.click_to_view), pendingIntent);
        
        // A random id gives each notification its own id, so a new one does not replace earlier
        // ones; a notify call with a reused id replaces that notification.
        Random random = new Random();
		int randInt = random.nextInt();
        notificationManager.notify(randInt, notification);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
    		case R.id.restart_wiz: {
    			Log.d("WifiDirect","ForthStep, onOptionsItemSelected, restart_wiz, stopping FileServerAsyncTask");
    			if (fileServerAsyncTask != null) {
    				fileServerAsyncTask.close();
    				fileServerAsyncTask = null;
    			}
    		
				break;
    		}
		}
		return true;
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.d("WifiDirect", "Forth step onDestroy()");
    	// Stops the listener with the activity, so port 8988 is released when this screen goes
    	// away.
    	if (fileServerAsyncTask != null) {
    		Log.d("WifiDirect", "stopping fileServerAsyncTask");
    		fileServerAsyncTask.close();
    		fileServerAsyncTask = null;
    	}
    }
	
    
    
    /**
     * Sends one file per instance. Each instance sends the file at fileIndex over a new
     * connection, and its onPostExecute either starts the next instance for the next index or
     * shows the summary dialog once the last file is done.
     */
    public class FilesSendAsyncTask extends AsyncTask<Void, Integer, Integer> {

    	/**
    	 * Connect timeout in milliseconds for both the file connection and the finish connection.
    	 */
    	private static final int SOCKET_TIMEOUT = 2000;
    	private ProgressDialog fsProgressDialog = null;
        private Context context = null;
        /**
         * The same list object is passed on to every chained task, so fileIndex keeps pointing
         * into one list.
         */
        List<File> files = null;
        private String host = null;
        private int port = -1;
        /**
         * Null in every new instance, so each file opens its own connection; the receiver reads
         * one file per connection.
         */
        private Socket socket = null;
        private PowerManager.WakeLock wakeLock = null;
        
        /**
         * Sets the outer folder2send before walking it, so every header in this chain carries the
         * folder name until folder2send is cleared.
         */
        public FilesSendAsyncTask(Context context, LocalFile folder, String host, int port) {
            this.context = context;
            folder2send = folder;
            files = new ArrayList<File>();
            createFileListFromFolder();
            
            this.host = host;
            this.port = port;
        }
        
        public FilesSendAsyncTask(Context context, List<LocalFile> files, String host, int port) {
            this.context = context;
            // The list is stored as it is given; the raw cast lets a list of LocalFile stand in as
            // a list of File.
            this.files = (List)files;
            
            this.host = host;
            this.port = port;
        }
        
        /**
         * Walks depth-first and adds only entries that are not directories, so empty sub-folders
         * are not sent and a folder with no files gives an empty list.
         */
        private void traverse(File f)
        {
            if ( f.isDirectory() ) {
            	Log.d("WifiDirect","Scanning dir: " + f.getAbsolutePath());
            	File[] files = f.listFiles();
            	// listFiles gives null for a folder that can't be read, which then adds nothing.
            	for ( int i = 0; files != null && i < files.length; i++ ) {
                    traverse(files[i]);
                }
            	Log.d("WifiDirect","");
            	return;
            }
            Log.d("WifiDirect",f.getAbsolutePath());
            files.add(f);
        }
        
        private void createFileListFromFolder() {
        	traverse(folder2send);
        }

        /**
         * Writes a 1024-byte header and then the file body, and returns true only when every byte
         * was written and both streams were closed. The body's progress is published per 1024-byte
         * chunk, not counting the chunk sent with the header.
         */
        public boolean copyFileOut(InputStream inputStream, OutputStream out, String path, long inputFileLength) {
            byte buf[] = new byte[1024];
            int len;
            boolean ok = false;
            boolean firstReadSection = true;
            
            // Example: a 5000-byte file gives 5000/1024 = 4. The header pass carries the first
            // 1024 bytes, and the next four reads of 1024, 1024, 1024 and 904 bytes publish 25,
            // 50, 75 and 100.
            int fileChunks = Math.round(inputFileLength/1024);
            
            int chunksCounter = 0;
            
            try {
                // An empty file still goes round once, so its header is sent.
                while ((len = inputStream.read(buf)) != -1 || firstReadSection) {
                	
                	if (!firstReadSection) {
                		out.write(buf, 0, len);
                		
                		chunksCounter++;
                		int progress = Math.round((((float)chunksCounter/(float)fileChunks)*100));
                		
                		publishProgress(progress);
                		
                	} else {
                		// put the file path + folder name in a fixed buffer, than send it
                		StringBuffer header = new StringBuffer();
                		header.append(path);
                		if (folder2send != null) {
                			header.append(META_DELIMITER);
                			header.append(GeneralUtils.getFileNameFromFilePath(folder2send.getAbsolutePath()));
                		}
                		
                		// setLength pads the header with NUL characters up to 1024, and the
                		// receiver trims them off again.
                		header.setLength(1024);
                		Log.d("WifiDirect", "metadata (trimmed) : " + header.toString().trim());
                		out.write(header.toString().getBytes(), 0, 1024);
                		
                		// Now write the first read chunk to the stream
                		out.write(buf, 0, Math.max(len, 0));
                	}
                	
                	firstReadSection = false;
                }
                Log.i("WifiDirect", "closing output and input streams");
                // Closing the socket's output stream closes the socket, and the end of stream
                // tells the receiver that the file is complete.
                out.close();
                inputStream.close();
                ok = true;
			} catch (IOException e) {
				Log.d("WifiDirect", e.toString());
				// A failed copy closes both streams too, which also closes the socket.
				GeneralUtils.closeAll(inputStream, out);
			}
            
            return ok;
        }

        @Override
        protected Integer doInBackground(Void... params) {
        	Log.i("WifiDirect", "FilesSendAsyncTask doInBackground started");
        	
			try {
	        	File f = files.get(fileIndex);
	        	String fileUri = f.getAbsolutePath();
	            
	            if (socket == null) {
	            	Log.d("WifiDirect", "Opening client socket...");
		            socket = new Socket();
		            // Binding to null takes any free local port before the connect.
		            socket.bind(null);
                    socket.connect((new InetSocketAddress(host, port)), SOCKET_TIMEOUT);
	            }
	            Log.d("WifiDirect", "socket.isConnected(): " + socket.isConnected());
	            
	            OutputStream stream = socket.getOutputStream();
	            InputStream is = null;
	            File file = null;
	            try {
	                file = new File(fileUri);
	                is = new FileInputStream(file);
	                
	            } catch (FileNotFoundException e) {
	                Log.d("WifiDirect", e.toString());
	                // An unreadable file fails the send, and the catch below closes the connection.
	                throw e;
	            }
	            boolean isOK = copyFileOut(is, stream, fileUri, file.length());
	            Log.i("WifiDirect", "file: " + fileUri + " is sent: " + isOK);
	            if (!isOK) {
	            	return -1;
	            }
                
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: no receiver address is known yet, so there is no host.
                Log.e("WifiDirect", e.getMessage());
                 if (fsProgressDialog != null) fsProgressDialog.dismiss();
                // The connection is closed, so the receiver stops waiting for this file.
                GeneralUtils.closeAll(socket);
                return -1;
            }

            // Success; onPostExecute turns 0 into isOK.
            return 0;
        }
        
        @Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			fsProgressDialog.setProgress(values[0]);
		}
        
		/**
		 * The transfer is started by the sender, so the reciever has to be told explicitly
		 * that no more files will come. This sends that finish message on a new connection.
		 */
		private void sendFinishMsg() {
			// The network work runs on its own thread, because this is called from dialog clicks
			// and from a runOnUiThread block on the main thread.
			Thread t = new Thread() {
				public void run() {
					try {
						folder2send = null;
						
						Log.d("WifiDirect", "socket.socket.isClosed(): " + socket.isClosed());
						Log.d("WifiDirect", "socket.isBound(): " + socket.isBound());
						
						Log.d("WifiDirect", "Opening new client socket...");
						// A fresh socket is needed because the last file's socket was closed when
						// its stream closed.
						socket = new Socket();
						socket.bind(null);
						socket.connect((new InetSocketAddress(host, port)), SOCKET_TIMEOUT);
						Log.d("WifiDirect", "socket.isConnected(): " + socket.isConnected());
						
						Log.d("WifiDirect", "socket.getOutputStream()");
						
						OutputStream out = socket.getOutputStream();
						
						StringBuffer header = new StringBuffer();
             		
						header.append(FINISH_STR);
						
						// The finish header is padded to 1024 characters, the same size as a file
						// header, so the receiver reads it the same way.
						header.setLength(1024);
						Log.d("WifiDirect", "str.getBytes().length: " + header.toString().getBytes().length);
						
						Log.i("WifiDirect", "=== sending finish string ===");
						
						out.write(header.toString().getBytes(), 0, 1024);
					
					
						if (socket.isConnected()) {
							try {
								Log.d("WifiDirect", "closing socket");
								socket.close();
							} catch (IOException e) {
								Log.e("WifiDirect", e.getMessage());
							}
						}
						
						} catch (IOException e) {
							Log.e("WifiDirect", "failed to send finish msg: " + e.getMessage());
							
						}
					}
				};
				
				t.start();
			
		}
		

        @Override
        protected void onPostExecute(Integer result) {
     	
            super.onPostExecute(result);
            boolean isOK = result == 0;
            
            if (result != null) {
                Log.i("WifiDirect", "Copy finished, is OK: " + isOK);
            }
            
            try {
            	fsProgressDialog.dismiss();
            } catch(Exception e) {
            	Log.w("WifiDirect", "progressDialog failed to dismiss: " + e.getMessage(), e);
            }
            
            Log.i("WifiDirect", "fileIndex: " + fileIndex + " files.size(): " + files.size());
            
            if (fileIndex < (files.size() - 1)) {
            	fileIndex++;
            	// A failed file does not stop the chain; the failure is kept so the final dialog
            	// reports it.
            	isAnySendFailed = isAnySendFailed || !isOK;
            	// the next task takes its own wake lock
            	wakeLock.release();
            	Log.d("WifiDirect", "Starting FilesSendAsyncTask with fileIndex: " + fileIndex);
            	// folder2send stays set here, so every following header still carries the folder
            	// name.
            	new FilesSendAsyncTask(getApplicationContext(), (List)files, P.getHostAdress(), 8988).execute();
            } else {
            	Log.d("WifiDirect", "reseting fileIndex for the next iteration");
            	fileIndex = 0;
            	// The result counts as OK only if both this last file and every earlier file were
            	// sent.
            	isOK = isOK && !isAnySendFailed;
            	isAnySendFailed = false;
            	
            	String title = getString(R.string.finished);
            	String msg = getString(R.string.finished_sending);
            	
            	if (!isOK) {
            		msg = getString(R.string.finished_sending_fail);
            		title = getString(R.string.finished_fail);
            	}
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(ForthStep.this);
            	builder.setTitle(title)
            		.setMessage(msg)
            		.setPositiveButton(getString(R.string.send_more), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            				// back to file selection
 		                   Log.i("WifiDirect", "continue sending files, not doing nothing");
 		                   folder2send = null;
 		                   continueSendingFilesFlag = true;
            			}
            		});
            	
             	// Finish is offered only when every file was sent.
             	if (isOK) {
            		builder.setNegativeButton(getString(R.string.finish), new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int id) {
            					folder2send = null;
            					
            					sendFinishMsg();
            					
            					Log.i("WifiDirect", "Sleeping a little, letting the finish msg arrive");
            					try {
									// This sleep runs on the main thread, before the wake lock is
									// released and the wizard restarts.
									Thread.sleep(500);
								} catch (InterruptedException e1) {
								}
            					
            					if (wakeLock.isHeld()) {
	         		        		wakeLock.release();
	         		        		Log.i("WifiDirect", "Wake lock released");
	         		        	}else {
	         		        		Log.i("WifiDirect", "Wake lock is already released, doing nothing");
	         		        	}
        		        		restartWiz();
            				}
            		});
            	}
            		
            	
            	
            	final AlertDialog finishedDialog = builder.create();
            	finishedDialog.show();
            	
            	// Auto close the dialog after 60sec.
        		Thread t = new Thread() {
        			public void run() {	
        				for (int i=0; i<60; i++) {
        					P.sleepLoopOn = true;
        	            	if (continueSendingFilesFlag || P.sleepLoopCancel) {
        	            		break;
        	            	}
        					try {
        						Thread.sleep(1000);
        						
        					} catch (InterruptedException e) {
        					}
        					Log.i("WifiDirect", "sender restarting wiz in: " + (60 - i));
        				}
        				
        				if (!P.sleepLoopCancel ) {
        					if (!continueSendingFilesFlag) {
        						finishedDialog.dismiss();
        						runOnUiThread(new Runnable() {
		        					public void run() {
		        						Log.i("WifiDirect", "sender calling sendFinishMsg() 60secs");
		        						sendFinishMsg();
		        						Log.i("WifiDirect", "Sleeping a little, letting the finish msg arrive");
		            					try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
										}
		        						
		        						if (wakeLock.isHeld()) {
		         		            		wakeLock.release();
		         		            		Log.i("WifiDirect", "Wake lock released");
		         		            	}else {
		         		            		Log.i("WifiDirect", "Wake lock is already released, doing nothing");
		         		            	}
		        						
			        		            restartWiz();
		        					}
		        				});
        					} else {
        						Log.i("WifiDirect", "continueSendingFilesFlag is true, not finishing");
        						continueSendingFilesFlag = false;
        					}
        				} else {
        					Log.i("WifiDirect", "P.sleepLoopCancel is true not restarting.");
        					P.sleepLoopCancel = false;
        				}
        				
        				P.sleepLoopOn = false;
        			}
        		};
        		t.start();
            }
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task holds its own partial wake lock from here until it hands over to the next
            // task or the finish path releases it.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FT_LOCK");
            Log.i("WifiDirect", "Acquire wake lock");
			wakeLock.acquire();
			
            // The dialog names the file that this task sends, and its horizontal bar runs from 0
            // to 100 to match the percentages in copyFileOut.
            File f = files.get(fileIndex);
            String fileUri = f.getAbsolutePath();
            
            fsProgressDialog = new ProgressDialog(ForthStep.this);
            String title = getString(R.string.sending_file) + ": " + fileUri;
            fsProgressDialog.setMessage(title);
            fsProgressDialog.setCancelable(true);
            fsProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            fsProgressDialog.setMax(100);
            fsProgressDialog.setProgress(0);
            fsProgressDialog.show();
            
        }
    }
    
    /**
     * Waits up to 60 seconds, polling once a second, for the receiver's address; the message is
     * sent only once the address is known.
     */
    public class ShareOperAsyncTask extends AsyncTask<Void, Integer, Integer> {
    	
    	@Override
		protected Integer doInBackground(Void... arg0) {
    		
    		// Checks the address once a second for up to 60 tries, stopping early as soon as it is
    		// known.
    		for(int i=0; i<60; i++) {
	        	try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
	        	Log.d("WifiDirect", "Wait for reciever host...");
	        	if (P.getHostAdress() != null) {
	        		Log.d("WifiDirect", "Got reciever host, breaking.");
	        		break;
	        	}
       		}
    		
    		if (P.getHostAdress() != null) {
    			// The send itself happens on the main thread through the handler.
    			handler.sendEmptyMessage(GOT_RECIEVER_HOST);
    		}
    		
    		return 0;
		}
  
    }
}
