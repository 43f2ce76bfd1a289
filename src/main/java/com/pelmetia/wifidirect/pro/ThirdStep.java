/*
 * Runs the Wi-Fi Direct part of the wizard: onCreate sets up a WifiP2pManager channel, the search
 * button starts peer discovery, and peer and connection broadcasts are handled only while the
 * activity is resumed. A peer change pulls the new list into DeviceListFragment. A formed
 * connection stores the group owner's address in P and passes the group info to
 * DeviceDetailFragment, and a lost one resets that fragment. Connect and disconnect requests come
 * from the detail fragment through DeviceActionListener.
 */
package com.pelmetia.wifidirect.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Finds the peers, connects to one and shows the connection: DeviceListFragment lists, and
 * DeviceDetailFragment shows the peer, the group and its own transfers.
 */
public class ThirdStep extends BaseWizard implements DeviceListFragment.DeviceActionListener {
	/** Set by ForthStep's disconnect; the next resume disconnects. */
	public static boolean isDisconnectFromForthStep = false;

	private WifiP2pManager manager;
	private Channel channel;
	private final IntentFilter intentFilter = new IntentFilter();

	/**
	 * Uses manager and channel, so it must not be registered before onCreate has set them;
	 * onResume is the only place that registers it.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("WifiDirect", "ThirdStep got " + action);
			if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				manager.requestPeers(channel,
						(DeviceListFragment) getFragmentManager().findFragmentById(R.id.frag_list));
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				NetworkInfo networkInfo = (NetworkInfo) intent
						.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				// The group info arrives later through the listener, and the address is stored in
				// P before the detail fragment sees the info.
				if (networkInfo.isConnected()) {
					manager.requestConnectionInfo(channel, new ConnectionInfoListener() {
						@Override
						public void onConnectionInfoAvailable(WifiP2pInfo info) {
							// Readable later through P.getHostAdress as the address to connect to.
							P.setHostAdress(info.groupOwnerAddress.getHostAddress());
							getDetailFragment().onConnectionInfoAvailable(info);
						}
					});
				} else {
					// Any state other than connected clears what the detail fragment shows.
					getDetailFragment().resetViews();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("WifiDirect", "ThirdStep onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_step);

		initNavButtons();

		manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		channel = manager.initialize(this, getMainLooper(), null);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

		findViewById(R.id.btn_search_devices).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null listener means success or failure is not reported; found peers arrive
				// as a WIFI_P2P_PEERS_CHANGED_ACTION broadcast, handled above.
				manager.discoverPeers(channel, null);
			}
		});
	}

	private DeviceDetailFragment getDetailFragment() {
		return (DeviceDetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts are only handled while this step is
		// in front.
		registerReceiver(receiver, intentFilter);
		if (isDisconnectFromForthStep) {
			// The flag is cleared first, so later resumes do not disconnect again.
			isDisconnectFromForthStep = false;
			disconnect();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	public void connect(WifiP2pConfig config) {
		manager.connect(channel, config, null);
	}

	@Override
	public void disconnect() {
		// The detail fragment's file listener is closed and its views reset before the Wi-Fi
		// Direct group is removed.
		getDetailFragment().closeFileServer();
		getDetailFragment().resetViews();
		manager.removeGroup(channel, null);
	}

	/** Step 4 listens on port 8988 itself, so the detail fragment's listener closes first. */
	@Override
	protected void callNextAct(boolean isNext) {
		// Only a forward move closes the listener; going back to SecondStep leaves it as it is.
		if (isNext) {
			getDetailFragment().closeFileServer();
		}
		super.callNextAct(isNext);
	}
}
