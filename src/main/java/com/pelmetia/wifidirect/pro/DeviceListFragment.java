/*
 * Shows the peers from the last search as rows of name and status, and hands a tapped peer to the
 * detail fragment in the same activity. ThirdStep passes this fragment to requestPeers as its
 * listener, so onPeersAvailable refills the shared peers list in place and tells the adapter,
 * which reads that same list object.
 */
package com.pelmetia.wifidirect.pro;

import java.util.ArrayList;
import java.util.List;

import android.app.ListFragment;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the peers that a search found; a tap shows one in DeviceDetailFragment.
 */
public class DeviceListFragment extends ListFragment implements PeerListListener {
	/** Status texts by WifiP2pDevice status: CONNECTED, INVITED, FAILED, AVAILABLE, UNAVAILABLE. */
	private static final int[] STATUS_TEXTS = { R.string.connected, R.string.invited, R.string.failed,
			R.string.available, R.string.unavailable };

	/**
	 * The adapter is built on this very list object, so updates clear and refill it; assigning a
	 * new list would leave the adapter showing the old one.
	 */
	private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

	/**
	 * The activity's part: DeviceDetailFragment connects to the shown peer and disconnects through
	 * it.
	 */
	public interface DeviceActionListener {
		void connect(WifiP2pConfig config);

		void disconnect();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<WifiP2pDevice>(getActivity(), R.layout.row_devices, peers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one and inflates only when it
				// doesn't.
				View row = convertView != null ? convertView
						: getActivity().getLayoutInflater().inflate(R.layout.row_devices, parent, false);
				WifiP2pDevice device = getItem(position);
				((TextView) row.findViewById(R.id.device_name)).setText(device.deviceName);
				((TextView) row.findViewById(R.id.device_details)).setText(STATUS_TEXTS[device.status]);
				return row;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((DeviceDetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail))
				.showDetails(peers.get(position));
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {
		Log.d("WifiDirect", "peers available: " + peerList.getDeviceList().size());
		peers.clear();
		peers.addAll(peerList.getDeviceList());
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}
}
