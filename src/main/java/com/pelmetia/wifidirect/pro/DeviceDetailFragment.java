/*
 * Shows one selected Wi-Fi Direct peer, connects to it with a group-owner preference from
 * P.isReciever(), and moves files between the two devices over TCP port 8988. When connection info
 * arrives, the group owner starts a FileServerAsyncTask listener and a client reveals a button
 * that opens a multi-select file chooser. Each chosen file goes over its own connection: a
 * 1024-byte header holding the sender's path, padded with NUL characters, then the file bytes
 * until the socket closes. The static fileIndex walks the chosen list as each FilesSendAsyncTask
 * starts the next one. On the receiving side, each finished receive starts a new server task on
 * the same ServerSocket until close() clears isEnabled.
 */
package com.pelmetia.wifidirect.pro;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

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
import java.util.List;
import java.util.Random;

/**
 * 
 * A fragment that manages a particular peer and allows interaction with device
 * i.e. setting up network connection and transferring data.
 */
public class DeviceDetailFragment extends Fragment implements WifiP2pManager.ConnectionInfoListener 
{
	/**
	 * Request code for the file chooser started by selectFiles.
	 */
	final int CHOOSE_FILE_CODE = 34;
	protected static final int CHOOSE_FILE_RESULT_CODE = 20;
	
	/**
	 * Inflated layout; every view lookup in this fragment, including those in the inner tasks,
	 * goes through it.
	 */
	private View mContentView = null;
	/**
	 * Set by showDetails; the connect button reads its address, so showDetails must run before a
	 * connect.
	 */
	private WifiP2pDevice device;
	/**
	 * Set by onConnectionInfoAvailable; its groupOwnerAddress is the host every send connects to,
	 * so it must be set before files are chosen.
	 */
	private WifiP2pInfo info;
	
	/**
	 * Index into the chosen list of the file the current send task handles. It is static, so the
	 * chain of tasks shares it. It goes up by one per finished task and returns to 0 after the
	 * last file.
	 */
	private static int fileIndex = 0;
	/**
	 * Newest server task; it is replaced each time a receive finishes and a new task starts, so
	 * closeFileServer always reaches the one that is listening.
	 */
	private FileServerAsyncTask fileServerAsyncTask;
	/**
	 * Created on first use in showNotification.
	 */
	private NotificationManager _notificationManager;
	
	/**
	 * Connecting dialog; onConnectionInfoAvailable dismisses it once the group forms.
	 */
	ProgressDialog progressDialog = null;
	
	/**
	 * The returned task changes after every receive, so callers should fetch it again rather than
	 * keep it.
	 */
	public FileServerAsyncTask getFileServerAsyncTask() {
		return fileServerAsyncTask;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/** Closes the listener, when there is one, so that port 8988 is free. */
	public void closeFileServer()
	{
		if (fileServerAsyncTask != null) {
			// close clears isEnabled before closing the socket, so the finishing task's
			// onPostExecute starts no further listener.
			fileServerAsyncTask.close();
		}
	}

	/** Destroyed with ThirdStep: frees port 8988 for the next step's listener. */
	@Override
	public void onDestroy()
	{
		closeFileServer();
		super.onDestroy();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.d("WifiDirect", this.getClass().getName() + " onCreateView");
		
		// Inflated with no parent; the fragment returns it as its view.
		mContentView = inflater.inflate(R.layout.device_detail, null);
		mContentView.findViewById(R.id.btn_connect).setOnClickListener(
				new View.OnClickListener() 
		{
					@Override
					public void onClick(View v) 
					{
						WifiP2pConfig config = new WifiP2pConfig();
						config.deviceAddress = device.deviceAddress;
						// WPS push-button setup, so no PIN is needed.
						config.wps.setup = WpsInfo.PBC;
						// The receiver must end up as group owner, because only the group owner
						// starts the listener and the sender connects to groupOwnerAddress.
						if (P.isReciever())
						{
							Log.i("WifiDirect", "setReciever, config.groupOwnerIntent 15 ");
							config.groupOwnerIntent = 15; // prefer becoming group owner, i.e. the "reciever"
						} else {
							Log.i("WifiDirect", "not Reciever, config.groupOwnerIntent 0");
							config.groupOwnerIntent = 0; // avoid becoming group owner, i.e. the "sender"
						}
						
						
						// Dismisses the dialog from an earlier tap so that repeated taps do not
						// stack dialogs.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Indeterminate and cancelable, so back closes the dialog. The connect
						// request itself is handled by the activity through DeviceActionListener.
						progressDialog = ProgressDialog.show(getActivity(), "Press back to cancel",
								"Connecting to :" + device.deviceAddress, true, true					
								);
						((DeviceListFragment.DeviceActionListener) getActivity()).connect(config);
						
					}
				});

		mContentView.findViewById(R.id.btn_disconnect).setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
					}
				});

		mContentView.findViewById(R.id.btn_start_client).setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						selectFiles();
					}
				});

		return mContentView;
	}

	private void selectFiles() 
	{
		Log.d("WifiDirect", "Select button is clicked");
		// The chooser is rooted at external storage, with a trailing slash on the path.
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";


		Intent intent = new Intent(getActivity(), FileChooserActivity.class);
		LocalFile file = new LocalFile(sdPath);
		// The cast selects the putExtra(String, Parcelable) overload.
		intent.putExtra("rootpath", (Parcelable) file);			
		// Lets the chooser return several files in one list under "results".
		intent.putExtra("multi_selection", true);

		startActivityForResult(intent, CHOOSE_FILE_CODE);
	}
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
			
		Log.i("WifiDirect", "DeviceDetailFragment onActivityResult called");
		// A return without an Intent ends here, whatever the result code.
		if (data == null)
		{
			Log.d("WifiDirect", "data is null, probabliy back after file selection");
			return;
		}
		
            if (resultCode == Activity.RESULT_OK) {

				TextView statusText = (TextView) mContentView.findViewById(R.id.status_text);
				statusText.setText("Sending...");				
				
				// The chooser's results extra is read as a list of LocalFile; the cast is
				// unchecked.
				@SuppressWarnings ("unchecked")
				List<LocalFile> files = (List<LocalFile>) data
				.getSerializableExtra("results");
				// An empty selection starts no task.
				if (files.size() > 0)
				{
					// Starts the chain at the current fileIndex; each task starts the next one
					// from its onPostExecute.
					FilesSendAsyncTask fssat = new FilesSendAsyncTask(getActivity().getApplicationContext(), statusText, 
							files, info.groupOwnerAddress.getHostAddress(), 8988);
					fssat.execute();
				}

           }

	}

	
	@Override
	public void onConnectionInfoAvailable(final WifiP2pInfo info)
	{
		Log.i("WifiDirect", "onConnectionInfoAvailable");
		
		// The group has formed, so the connecting dialog from the connect button is no longer
		// needed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Kept so that later sends can reach info.groupOwnerAddress.
		this.info = info;
		this.getView().setVisibility(View.VISIBLE);
	
		// The owner IP is now known.
		TextView view = (TextView) mContentView.findViewById(R.id.group_owner);
		// Shows whether this device is the owner, for example the group_owner_text string followed
		// by the yes string.
		view.setText(getResources().getString(R.string.group_owner_text)
				+ ((info.isGroupOwner == true) ? getResources().getString(R.string.yes)
						: getResources().getString(R.string.no)));

		TextView tv = (TextView) mContentView.findViewById(R.id.device_info);
		tv.setText("Group Owner IP - " + info.groupOwnerAddress.getHostAddress());

		// After the group negotiation, we can determine the group owner.
		if (info.groupFormed && info.isGroupOwner) 
		{
			Log.i("WifiDirect", "FileServerAsyncTask started listening...");
				
			// The group owner runs a server task that accepts
			// incoming connections.
			
			fileServerAsyncTask = new FileServerAsyncTask(getActivity(), 
					mContentView.findViewById(R.id.status_text));
			// Starts the first listener. Later ones are started in onPostExecute, which hands them
			// the same ServerSocket.
			fileServerAsyncTask.execute();
			
		} else if (info.groupFormed) 
		{
			// This device is the client; let the user pick files to send
			// to the group owner.
			mContentView.findViewById(R.id.btn_start_client).setVisibility(View.VISIBLE);
			
		}
		// hide the connect button
		Log.i("WifiDirect", "Hide the connect button");
		// Hidden on both sides once the group forms; resetViews shows it again.
		mContentView.findViewById(R.id.btn_connect).setVisibility(View.GONE);
	}

	/**
	 * Updates the UI with device data
	 * 
	 * @param device the device to be displayed
	 */
	public void showDetails(WifiP2pDevice device) 
	{
		// Stored for the connect button's WifiP2pConfig.
		this.device = device;
		this.getView().setVisibility(View.VISIBLE);
		TextView view = (TextView) mContentView.findViewById(R.id.device_address);
		view.setText(device.deviceAddress);
		view = (TextView) mContentView.findViewById(R.id.device_info);
		view.setText(device.toString());

	}

	/**
	 * Clears the UI fields after a disconnect or direct mode disable operation.
	 */
	public void resetViews() 
	{
		
		Log.i("WifiDirect", "resetViews() called");
		// Undoes the visibility and text changes made by showDetails and
		// onConnectionInfoAvailable.
		mContentView.findViewById(R.id.btn_connect).setVisibility(View.VISIBLE);
		TextView view = (TextView) mContentView.findViewById(R.id.device_address);
		view.setText(R.string.empty);
		view = (TextView) mContentView.findViewById(R.id.device_info);
		view.setText(R.string.empty);
		view = (TextView) mContentView.findViewById(R.id.group_owner);
		view.setText(R.string.empty);
		view = (TextView) mContentView.findViewById(R.id.status_text);
		view.setText(R.string.empty);
		mContentView.findViewById(R.id.btn_start_client).setVisibility(View.GONE);
		this.getView().setVisibility(View.GONE);
		
	}

	/**
	 * A simple server socket that accepts a connection and receives a file
	 * from the stream.
	 */
	public class FileServerAsyncTask extends AsyncTask<Void, Integer, String>
	{
		private Context context;
		private TextView statusText;
		/**
		 * Created on the first progress update, then reused for the rest of this task.
		 */
		private ProgressDialog fsProgressDialog = null 
;		PowerManager.WakeLock wakeLock = null;
		/**
		 * Opened in doInBackground unless the second constructor passed one in. It is handed on to
		 * each following task, so port 8988 stays bound between receives.
		 */
		ServerSocket serverSocket = null;
		/**
		 * The single connection this task accepts and reads one file from.
		 */
		Socket client = null;
		/**
		 * Set on the UI thread by the dialog's Cancel button and read by copyFileIn on the
		 * background thread.
		 */
		boolean isCanceled = false;
		/**
		 * Stays true until close() or setEnabled(false); onPostExecute checks it before starting
		 * another listener.
		 */
		boolean isEnabled = true;

		/**
		 * @param context
		 * @param statusText
		 */
		public FileServerAsyncTask(Context context, View statusText) 
		{
			this.context = context;
			this.statusText = (TextView) statusText;
		}
		
		
		/**
		 * Used for chained receives: this task reuses the listening socket instead of binding the
		 * port again.
		 */
		public FileServerAsyncTask(Context context, View statusText, ServerSocket serverSock) {
			this.context = context;
			this.statusText = (TextView) statusText;
			this.serverSocket = serverSock;
		}


		public void setEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
		}


		/**
		 * Closing the ServerSocket makes a blocked accept() throw, so doInBackground returns null.
		 * The wake lock is released here too, which is why both release points check isHeld.
		 */
		public void close()
		{
		
			isEnabled = false;
			Log.i("WifiDirect", "trying to close ServerSocket...");
			try {
				if (serverSocket != null)
				{	
					serverSocket.close();
				}
				else
				{
					Log.i("WifiDirect", "ServerSocket is null, not closing");
				}
			} catch (IOException e) {
				Log.e("WifiDirect", "failed to close ServerSocket");
			}
			if (wakeLock != null)
			{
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
		 * Copies the stream into the file; the first buffer holds the sender's
		 * file path and is returned instead of being written.
		 */
		public String copyFileIn (InputStream inputStream, OutputStream out)
		{
		    // The first pass writes nothing to the file; it only completes the 1024-byte header.
		    // For example, if the first read returns 300 bytes, readFully fills buf[300..1023]
		    // with the remaining 724. If the stream ends first, readFully throws EOFException and
		    // the method returns null.
		    byte buf[]=new byte[1024];
		    int len;
		    boolean firstReadSection = true;
		    String sentPath = null;
		    try {
			    while((len=inputStream.read(buf))!=-1)
			    {
			    	// Cancelling stops the copy at the next read. What has been received so far is
			    	// dropped by doInBackground.
			    	if (isCanceled == true) {
			    		break;
			    	}
			        if (firstReadSection == false)
			        {
			        	out.write(buf, 0, len);			        	
			        } else {
			        	// The sender pads its path with NUL characters to 1024 bytes, and trim()
			        	// strips them along with any spaces at the ends. A read may return less,
			        	// so the rest of the header is read before it is used.
			        	new DataInputStream(inputStream).readFully(buf, len, buf.length - len);
			        	sentPath = new String(buf).trim();
			        	Log.d("WifiDirect", "copyFileIn, first buf: " + sentPath);
			        }
			        // After the header, every chunk read is written to the file unchanged.
			        firstReadSection = false;
			        
			    }
			    
			    if (isCanceled == true) {
		    		Log.i("WifiDirect", "broke out of the recieve loop.");
		    	}

			    // Closing the socket's input stream also closes the accepted socket.
			    out.close();
			    inputStream.close();
		    } catch (IOException e) {
		    	Log.d("WifiDirect", e.toString());
		    	// A connection that breaks off gives no name, so doInBackground drops what came.
		    	sentPath = null;
		    	GeneralUtils.closeAll(out, inputStream);
		    }
		    
		    // Holds the header path on a normal end or a cancel, and null after an I/O error.
		    return sentPath;
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			Log.i("WifiDirect", "FileServerAsyncTask doInBackground started");
			try 
			{				
				// Null only for the first task; chained tasks are given the previous task's
				// socket.
				if (serverSocket == null) {
					serverSocket = new ServerSocket(8988);
					Log.d("WifiDirect", "Server: Socket opened");
				}
								
				// Blocks until a sender connects or close() closes the socket.
				client = serverSocket.accept();
				Log.d("WifiDirect", "Server: connection done");
				
				// The partial wake lock keeps the CPU running while the file arrives; the finally
				// block releases it on every exit path.
				PowerManager pm = (PowerManager) getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FT_LOCK");
				Log.i("WifiDirect", "Acquire wake lock");
				wakeLock.acquire();
				
				final File f;
				
				// The value is ignored; the call only makes onProgressUpdate build the receive
				// dialog on the UI thread.
				publishProgress(10);

				final String outputFolderFromPrefs = P.getOutputFolder(getActivity());
				String finalOutputFolder;
				if (outputFolderFromPrefs == null)
				{
					Log.w("WifiDirect", "outputFolderFromPrefs no set, using default");
					finalOutputFolder = Environment.getExternalStorageDirectory() + "/wifi_direct_files";
					
				} else {					
					Log.i("WifiDirect", "outputFolderFromPrefs is set: " + outputFolderFromPrefs);
					finalOutputFolder = outputFolderFromPrefs;
				}
				
				// Data is first written under this fixed temporary name, because the real name is
				// known only after the header is read.
				String tmpPath = finalOutputFolder + "/" + "wifip2pshared";

				f = new File(tmpPath);

				// The parent is the output folder, which is created if it is missing.
				File dirs = new File(f.getParent());
				if (!dirs.exists()) {
					dirs.mkdirs();
				}

				// If the temporary file already exists, createNewFile returns false, and the
				// FileOutputStream below truncates it anyway.
				f.createNewFile();

				Log.d("WifiDirect", "server: copying files " + f.toString());
				InputStream inputstream = client.getInputStream();
				String sentPath = copyFileIn(inputstream, new FileOutputStream(f));
				if (isCanceled || sentPath == null) {
					// A cancelled file, or one whose connection ended before it was whole, is dropped,
					// not kept under the sent name.
					f.delete();
					return sentPath;
				}

				// GeneralUtils.getFileNameFromFilePath picks the name to save under from the
				// sender's path.
				String fileName = GeneralUtils.getFileNameFromFilePath(sentPath);
				String fullPath = finalOutputFolder + "/" + fileName;
				Log.d("WifiDirect", "Rename to: " + fullPath);

				File newToFile = new File(fullPath);
				// Compares canonical paths, so ".." parts and links are resolved. A name of "../x"
				// resolves outside the folder and is refused. The trailing separator stops a
				// sibling folder such as "wifi_direct_files2" from passing the prefix test for
				// "wifi_direct_files".
				String basePath = new File(finalOutputFolder).getCanonicalPath();
				if (!basePath.endsWith(File.separator)) {
					basePath = basePath + File.separator;
				}
				if (!newToFile.getCanonicalPath().startsWith(basePath)) {
					Log.w("WifiDirect", "Received file name is outside the output folder: " + fileName);
					f.delete();
					return null;
				}
				// The new path is returned whether or not the rename reported success.
				boolean isRenameOK = f.renameTo(newToFile);
				Log.d("WifiDirect", "isRenameOK: " + isRenameOK);
				return newToFile.getAbsolutePath();
				
			
			} catch (IOException e) {
				Log.e("WifiDirect", e.getMessage());
				return null;
			} finally {
				
				// Runs on every exit path, including a failed accept().
				if (wakeLock != null)
				{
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
			// Built once per task. Back dismisses the dialog without setting isCanceled; only the
			// Cancel button sets it.
			if (fsProgressDialog == null) {
				statusText.setText("Server: Recieving file...");
				fsProgressDialog = new ProgressDialog(getActivity());
				fsProgressDialog.setMessage("Recieving file...");
				fsProgressDialog.setCancelable(true);
				fsProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						Log.i("WifiDirect", "Cancel clicked");
					    isCanceled = true;
					   

					}

				});
			
				fsProgressDialog.show();
			}
			
		}

		@Override
		protected void onPostExecute(String result) 
		{	
			// result holds the sender's path when the receive is cancelled.
			if (isCanceled == true) {
				statusText.setText("File: " + result + " recieve canceled");
				
			} else if (result != null) {
				statusText.setText("File copied: " + result);
				showNotification(result);
			}
			
			if (isCanceled == true) {
				Log.i("WifiDirect", "Reseting isCanceled state for the next operation");
				isCanceled = false;
			}
			
			try {
				Log.d("WifiDirect", "onPostExecute starting FileServerAsyncTask");
				if (fsProgressDialog != null)
				{
					fsProgressDialog.dismiss();
				}
				// When still enabled, the next listener starts on the same socket and becomes
				// fileServerAsyncTask, so closeFileServer reaches it.
				if (isEnabled)
				{
					fileServerAsyncTask = new FileServerAsyncTask(getActivity(), 
							mContentView.findViewById(R.id.status_text), serverSocket);
					fileServerAsyncTask.execute();	
				} else {
					Log.i("WifiDirect", "Not starting FileServerAsyncTask onPostExecute service is not enabled");
				}
			} catch (Exception e) {
				// Failures here are logged so that this UI-thread callback does not throw.
				Log.w("WifiDirect", e.getMessage(), e);
			}
		}


		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();

		}

	}

	/**
	 * Sends one of the selected files to the group owner, then starts a new
	 * task for the next file.
	 */
	public class FilesSendAsyncTask extends AsyncTask<Void, Integer, Integer>
	{
		private Context context;
		private TextView statusText;
		private ProgressDialog fsProgressDialog = null;
		/**
		 * The same list is passed to every task in the chain; fileIndex selects the entry.
		 */
		List<LocalFile> files = null;
		private String host = null;
		private int port = -1;
		/**
		 * Connect timeout in milliseconds.
		 */
		private static final int SOCKET_TIMEOUT = 5000;
		/**
		 * Starts as null in each task, so each file is sent over a new connection, matching the
		 * receiver's one accept per file.
		 */
		private Socket socket = null;
		/**
		 * Acquired in onPreExecute and released in onPostExecute.
		 */
		private PowerManager.WakeLock wakeLock = null;

		public FilesSendAsyncTask(Context _context, View _statusText, List<LocalFile> _files, 
				String _host, int _port) 
		{		
			this.context = _context;
			this.statusText = (TextView) _statusText;
			this.files = _files;
			this.host = _host;
			this.port = _port;			
		
		}

		public boolean copyFileOut(InputStream inputStream, OutputStream out, String pathName, long inputFileLength)
		{
			byte buf[]=new byte[1024];
			int len;
			boolean returnStatus = false;
			boolean firstReadSection = true;
			int chunksCounter = 0;
			// Integer division runs before rounding, so 5000 bytes gives 4. The header pass sends
			// the first 1024 bytes uncounted; later reads of 1024, 1024, 1024 and 904 bytes report
			// 25, 50, 75 and 100.
			int fileChunks = Math.round(inputFileLength / 1024);
			try
			{
				// An empty file still goes round once, so its header is sent.
				while((len=inputStream.read(buf))!=-1 || firstReadSection)
				{
					if (firstReadSection == false) {
						out.write(buf, 0, len);
						chunksCounter++;
						int progress = Math.round((((float)chunksCounter) / ((float)fileChunks)) * 100);
						publishProgress(progress);
					} else {
						// pad the file path to a 1024-byte header and write it before the first chunk
						StringBuffer header = new StringBuffer();
						header.append(pathName);
						// setLength cuts a longer path to 1024 characters or pads a shorter one
						// with NUL characters. Exactly 1024 bytes are written, which matches the
						// receiver's fixed header size.
						header.setLength(1024);

						Log.d("WifiDirect", "str.getBytes().length: " + header.toString().getBytes().length);
						out.write(header.toString().getBytes(), 0, 1024);
						// The first data chunk goes out right after the header; Math.max turns an
						// end-of-file -1 into a write of zero bytes.
						out.write(buf, 0, Math.max(len, 0));
						
					}
					firstReadSection = false;
				}
				// Closing the socket's output stream closes the socket. The receiver then sees end
				// of stream, which is how it knows the file is complete.
				out.close();
				inputStream.close();
				returnStatus = true;
			}

			catch (IOException e) 
			{
			  Log.d("WifiDirect", e.toString());
			  returnStatus =  false;
			  // A failed copy closes both streams too, which also closes the socket.
			  GeneralUtils.closeAll(inputStream, out);
			}
			return returnStatus;
		}


		@Override
		protected Integer doInBackground(Void... params) 
		{
			Log.i("WifiDirect", "FilesSendAsyncTask doInBackground started");
			
			try 
			{
				// Uses the shared fileIndex, so this task sends the entry that onPostExecute of
				// the previous task selected.
				File f = files.get(fileIndex);
	        	  
	        	String fileUri = f.getAbsolutePath();
			   
	        	
				/**
				 * Create a client socket with the host,
				 * port, and timeout information.
				 */
				if (socket == null)
				{
					Log.d("WifiDirect", "Opening client socket...");
					socket = new Socket();
					// Binding to null picks any free local address and port.
					socket.bind(null);
					// A refused or timed-out connect throws IOException, and the method returns
					// -1.
					socket.connect((new InetSocketAddress(host, port)), SOCKET_TIMEOUT);
				}
	
				Log.d("WifiDirect", "socket.isConnected(): " + socket.isConnected());
	
				InputStream is = null;
				OutputStream stream = socket.getOutputStream();
				
				File file = null;
				try
				{
					file = new File(fileUri);
					is = new FileInputStream(file);
				} catch (FileNotFoundException e) {
	
					Log.d("WifiDirect", e.toString());
					// An unreadable file fails the send, and the catch below closes the connection.
					throw e;
				}
				
				boolean isOK = copyFileOut(is, stream, fileUri, file.length());
				Log.i("WifiDirect", "file: " + fileUri + " is sent: " + isOK);
				// 0 means sent and -1 means failed; onPostExecute reads it that way.
				return isOK ? 0 : -1;
			} catch (IOException e) {
				Log.e("WifiDirect", e.getMessage());
				// The connection is closed, so the receiver stops waiting for this file.
				GeneralUtils.closeAll(socket);
				return -1;
			}

		}
		

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
			// The dialog already exists because onPreExecute creates it before any progress is
			// published.
			fsProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// doInBackground returns 0 only when the file was sent.
			boolean isOK = result == 0;
			if (result != null) {
				statusText.setText("File copied: " + isOK);
			}

			try {
				fsProgressDialog.dismiss();
			} catch (Exception e) {
				Log.w("WifiDirect", "progressDialog failed to dismiss: " + e.getMessage(), e);
			}
			
			// start the next file, or end the session if all files were sent
			Log.i("WifiDirect", "fileIndex: " + fileIndex + " files.size(): " + files.size());
			// The chain goes on even after a failed send. With three files, tasks run for indexes
			// 0, 1 and 2, and after index 2 the test 2 < 2 fails, so fileIndex returns to 0.
			if (fileIndex < files.size() - 1) {
				fileIndex++;
				Log.d("WifiDirect", "Starting FilesSendAsyncTask with fileIndex: " + fileIndex);
				// The next task opens its own connection to the group owner.
				FilesSendAsyncTask fssat = new FilesSendAsyncTask(getActivity().getApplicationContext(), statusText, 
						files, info.groupOwnerAddress.getHostAddress(), 8988);
				fssat.execute();

			} else {
				Log.d("WifiDirect", "reseting fileIndex for the next iteration");
				fileIndex = 0;
				// After a successful copy the socket is already closed by copyFileOut, and a
				// second close has no effect.
				if (socket.isConnected()) {
					try {
						socket.close();
					} catch (IOException e) {
						Log.e("WifiDirect", e.getMessage());
					}
				}
			}
			// every task acquires its own wake lock, so each one releases it
			if (wakeLock.isHeld()) {
				wakeLock.release();
				Log.i("WifiDirect", "Wake lock released");
			} else {
				Log.i("WifiDirect", "Wake lock is already released, doing nothing");
			}
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// Acquires the wake lock on the UI thread before doInBackground starts, so the whole
			// send runs with it held.
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FT_LOCK");
			Log.i("WifiDirect", "Acquire wake lock");
			wakeLock.acquire();

			File f = files.get(fileIndex);
  			String fileUri = f.getAbsolutePath();
			fsProgressDialog = new ProgressDialog(getActivity());
			fsProgressDialog.setMessage("Sending file: "+ fileUri);
			// Not cancelable, so a send cannot be stopped from the dialog.
			fsProgressDialog.setCancelable(false);
			fsProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The scale runs from 0 to 100 and is filled by the percentages that copyFileOut
			// publishes.
			fsProgressDialog.setMax(100);
			fsProgressDialog.setProgress(0);
			
			
			fsProgressDialog.show();
			
		}
		

	}

	public void showNotification(String _path) {
		
		if (_notificationManager == null) {
			_notificationManager = (NotificationManager)getActivity().getSystemService(
					Context.NOTIFICATION_SERVICE);
		}

		Notification _notification = new Notification(
				R.drawable.ic_launcher, getActivity().getString(R.string.app_name),
				System.currentTimeMillis());
		Intent intent = null;
		// Only type values 0 to 4 set the intent, each with a MIME wildcard for ACTION_VIEW:
		// video, audio, image, text, or any.
		int fileType = GeneralUtils.getFileTypeFromFilePath(_path);
		switch (fileType) {
		case 0 :
			intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://" + _path), "video/*");
		    break;
		case 1 :
			intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://" + _path), "audio/*");
		    break;
		case 2 :
			intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://" + _path), "image/*");
		    break;
		case 3 :
			intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://" + _path), "text/*");
		    break;
		case 4 :
			intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://" + _path), "*/*");
		    break;
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent _pIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
		String fileName = GeneralUtils.getFileNameFromFilePath(_path);
		_notification.setLatestEventInfo(
				getActivity(), fileName, getString(R.string.click_to_view), _pIntent);

		// A random id means a new notification does not replace earlier ones.
		Random r = new Random();
		int randInt = r.nextInt();
		_notificationManager.notify(randInt, _notification);

	}

}
