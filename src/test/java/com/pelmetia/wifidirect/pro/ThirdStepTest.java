/*
 * Tests the ThirdStep activity under Robolectric, with WifiP2pManager routed to the Device shadow.
 * Device's static fields hold the peers and group info that a test feeds in, and they record which
 * calls the activity made. Each test builds a step through Steps, using a receiver flag. It then
 * drives search, peer tap, connect and group formation through clicks and broadcasts, and checks
 * views, recorded calls, and files either received into a temporary output folder or sent to a
 * local server socket. setUp resets Device's statics before each test, and closeListener closes
 * the step's receiving task and resets P's shared values afterwards, because statics outlive a
 * single test.
 */
package com.pelmetia.wifidirect.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The Config shadows entry sends every WifiP2pManager call made in these tests to Device's methods
 * instead of the framework's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThirdStepTest.Device.class)
public class ThirdStepTest {

	/** The Wi-Fi Direct device: finds the peers and forms the group that a test gives it. */
	@Implements(WifiP2pManager.class)
	public static class Device extends ShadowWifiP2pManager {
		/**
		 * requestPeers hands this list to the activity as it stands; setUp replaces it with a
		 * one-peer list so earlier tests leave nothing behind.
		 */
		static WifiP2pDeviceList peers = new WifiP2pDeviceList();
		/**
		 * Set only by groupForms; requestConnectionInfo passes whatever was set last.
		 */
		static WifiP2pInfo group;
		/**
		 * The config from the last connect call; setUp nulls it, so a test can tell whether
		 * connect was called at all.
		 */
		static WifiP2pConfig connected;
		static boolean searched;
		static boolean groupRemoved;

		@Implementation
		protected void discoverPeers(Channel channel, ActionListener listener) {
			// Only records the call: the listener is never told of success or failure, and peers
			// arrive only once a test sends WIFI_P2P_PEERS_CHANGED_ACTION.
			searched = true;
		}

		@Implementation
		protected void requestPeers(Channel channel, PeerListListener listener) {
			// Answers at once, on the calling thread, with the current list.
			listener.onPeersAvailable(peers);
		}

		@Implementation
		protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
			// Keeps the config for the assertions and calls no listener back.
			connected = config;
		}

		@Implementation
		protected void requestConnectionInfo(Channel channel, ConnectionInfoListener listener) {
			// Answers synchronously with the group set by groupForms.
			listener.onConnectionInfoAvailable(group);
		}

		@Implementation
		protected void removeGroup(Channel channel, ActionListener listener) {
			// Records the removal only; disconnectResetsTheDetailsAndRemovesTheGroup and the
			// step-4 test read this flag.
			groupRemoved = true;
		}
	}

	/**
	 * A fresh folder for each test, deleted after it, so received files never carry over.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Null until a test builds a step; detail() and closeListener both check for that.
	 */
	private ThirdStep step;
	private File output;

	@Before
	public void setUp() throws Exception {
		// Files the step receives are expected here; the received-file tests look them up by their
		// last path part, for example hi.txt.
		output = Steps.outputFolder(temp);
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceName = "Phone B";
		peer.deviceAddress = "02:11:22:33:44:55";
		// An available peer is what makes the row's details read "Available" in
		// searchListsThePeersAndATapShowsOne.
		peer.status = WifiP2pDevice.AVAILABLE;
		Device.peers = new WifiP2pDeviceList();
		Device.peers.update(peer);
		Device.connected = null;
		Device.searched = false;
		Device.groupRemoved = false;
	}

	@After
	public void closeListener() {
		// Null when the test failed before building a step, or before the fragment exists.
		DeviceDetailFragment detail = detail();
		if (detail != null && detail.getFileServerAsyncTask() != null) {
			// Closes the receiving task that the fragment started, before the next test builds a
			// new step.
			detail.getFileServerAsyncTask().close();
		}
		// P keeps these statically; resetting them makes the next test start with no host and as a
		// sender.
		P.setHostAdress(null);
		P.setReciever(false);
	}

	private DeviceDetailFragment detail() {
		// Found by its layout id in the step's fragment manager.
		return step == null ? null
				: (DeviceDetailFragment) step.getFragmentManager().findFragmentById(R.id.frag_detail);
	}

	private String text(int id) {
		return ((TextView) step.findViewById(id)).getText().toString();
	}

	/** Searches, and taps the one peer found. */
	private void searchAndTapThePeer() throws Exception {
		// The click must reach Device.discoverPeers, which only sets searched; the broadcast that
		// follows is what makes the step request peers.
		step.findViewById(R.id.btn_search_devices).performClick();
		assertTrue(Device.searched);
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		final ListView list = (ListView) step.findViewById(android.R.id.list);
		// Waits until the adapter holds the one peer that requestPeers delivered.
		Steps.until(() -> list.getAdapter().getCount() == 1);
		// performItemClick needs a row view for position 0, so the adapter builds one.
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
	}

	/** The system's word that the group formed, with this phone as owner or client. */
	private void groupForms(boolean isOwner) throws Exception {
		// A new info object on every call, so an owner and a client call don't share state.
		Device.group = new WifiP2pInfo();
		Device.group.groupFormed = true;
		Device.group.isGroupOwner = isOwner;
		// Loopback, so the test's own sockets act as the peer; asGroupOwnerItReceivesFiles checks
		// that P keeps this address as the host.
		Device.group.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		// A connected network of type TYPE_WIFI_P2P, carried in EXTRA_NETWORK_INFO, which is what
		// the connection-changed broadcast reports.
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
		// Runs the broadcast and whatever it posted to the main looper before the test goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void searchListsThePeersAndATapShowsOne() throws Exception {
		step = Steps.thirdStep(false).get();
		searchAndTapThePeer();

		ListView list = (ListView) step.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Phone B", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		assertEquals("Available", ((TextView) row.findViewById(R.id.device_details)).getText().toString());
		assertEquals("02:11:22:33:44:55", text(R.id.device_address));
		// The detail fragment's view becomes visible only after a peer is tapped; disconnect hides
		// it again.
		assertEquals(View.VISIBLE, detail().getView().getVisibility());
	}

	@Test
	public void afterARestartTheNewStepReceives() throws Exception {
		ActivityController<ThirdStep> first = Steps.thirdStep(true);
		step = first.get();
		groupForms(true);
		// Waits until the group owner's receiving task has opened its server socket, before the
		// restart.
		Steps.until(() -> detail().getFileServerAsyncTask().serverSocket != null);
		// clickMenuItem returns true only when the step handled the item.
		assertTrue(shadowOf(step).clickMenuItem(R.id.restart_wiz));
		// CLEAR_TOP finishes this step.
		first.pause().stop().destroy();

		// A second step built in the same test receives the file: the status checked is the new
		// step's.
		step = Steps.thirdStep(true).get();
		groupForms(true);
		Steps.send("/sd/hi.txt", "hello").close();
		final File received = new File(output, "hi.txt");
		Steps.until(() -> text(R.id.status_text).equals("File copied: " + received.getPath()));
	}

	@Test
	public void connectAsksToOwnTheGroupOnlyWhenReceiving() throws Exception {
		// Each pass builds a new step, and its connect overwrites Device.connected.
		for (boolean receiver : new boolean[] { true, false }) {
			step = Steps.thirdStep(receiver).get();
			searchAndTapThePeer();
			step.findViewById(R.id.btn_connect).performClick();
			assertEquals("02:11:22:33:44:55", Device.connected.deviceAddress);
			// groupOwnerIntent runs from 0 to 15: 15 asks most strongly to own the group (the
			// receiver), and 0 least (the sender).
			assertEquals(receiver ? 15 : 0, Device.connected.groupOwnerIntent);
		}
	}

	@Test
	public void asGroupOwnerItReceivesFiles() throws Exception {
		step = Steps.thirdStep(true).get();
		searchAndTapThePeer();
		groupForms(true);
		assertEquals("127.0.0.1", P.getHostAdress());

		// The send carries a path and its contents; the received file is named after the path's
		// last part, so /sd/hi.txt lands as output/hi.txt.
		Steps.send("/sd/hi.txt", "hello").close();

		final File received = new File(output, "hi.txt");
		Steps.until(() -> text(R.id.status_text).equals("File copied: " + received.getPath()));
		assertEquals("hello", new String(Files.readAllBytes(received.toPath())));
		NotificationManager notifications = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted for the one file received.
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void aCancelledReceiveIsDropped() throws Exception {
		step = Steps.thirdStep(true).get();
		searchAndTapThePeer();
		groupForms(true);

		// The socket stays open, so the transfer is still mid-file when the progress dialog shows.
		Socket socket = Steps.send("/sd/big.bin", "part one");
		Steps.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		// Per the status text checked below, the positive button cancels the receive.
		Steps.click((ProgressDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		socket.getOutputStream().write("part two".getBytes());
		socket.close();

		Steps.until(() -> text(R.id.status_text).equals("File: /sd/big.bin recieve canceled"));
		// The part already received is not kept: the output folder stays empty.
		assertEquals(0, output.list().length);

		// A connection that breaks off mid-file drops the file too.
		Steps.breakOff(Steps.send("/sd/cut.bin", "part one"));
		// The receiver keeps listening after a broken connection, so the next send still arrives.
		Steps.send("/sd/after.txt", "after").close();
		Steps.until(() -> text(R.id.status_text).startsWith("File copied: "));
		// Only after.txt is present, so cut.bin was dropped.
		assertEquals(Arrays.asList("after.txt"), Arrays.asList(output.list()));
	}

	@Test
	public void asClientTheChosenFilesGoToTheOwner() throws Exception {
		step = Steps.thirdStep(false).get();
		searchAndTapThePeer();
		groupForms(false);
		// Only a client is shown the start-client button.
		assertEquals(View.VISIBLE, step.findViewById(R.id.btn_start_client).getVisibility());

		File file = Steps.file(temp, "note.txt", "some text");
		ArrayList<LocalFile> chosen = new ArrayList<LocalFile>();
		chosen.add(new LocalFile(file.getPath()));

		// The test plays the group owner on loopback, which is the address groupForms gave. The
		// try block closes this socket before the last choose.
		try (ServerSocket owner = new ServerSocket(8988)) {
			choose(chosen);
			// transfer[0] is the sent path and transfer[1] the file's contents.
			String[] transfer = Steps.readTransfer(Steps.accept(owner));
			assertEquals(file.getPath(), transfer[0]);
			assertEquals("some text", transfer[1]);
			// A client reports its success as "File copied: true".
			Steps.until(() -> text(R.id.status_text).equals("File copied: true"));

			// A file that can't be read is not sent: its connection ends empty, and the next follows.
			chosen.add(0, new LocalFile(new File(temp.getRoot(), "gone.txt").getPath()));
			// The list is now gone.txt then note.txt; each file gets its own connection, in list
			// order.
			choose(chosen);
			// The unreadable file's connection carries nothing.
			Steps.assertEndsEmpty(Steps.accept(owner));
			assertEquals("some text", Steps.readTransfer(Steps.accept(owner))[1]);
		}

		// With nothing listening the send fails.
		choose(chosen);
		// With the owner socket closed, the connect fails and the status reads "File copied:
		// false".
		Steps.until(() -> text(R.id.status_text).equals("File copied: false"));
	}

	private void choose(ArrayList<LocalFile> files) {
		step.findViewById(R.id.btn_start_client).performClick();
		// Picks up the chooser the step started for a result; its multi_selection extra must be
		// true.
		Intent chooser = shadowOf(step).getNextStartedActivityForResult().intent;
		assertTrue(chooser.getBooleanExtra("multi_selection", false));
		// Hands the files back as the "results" extra, with RESULT_OK.
		shadowOf(step).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("results", files));
	}

	@Test
	public void disconnectResetsTheDetailsAndRemovesTheGroup() throws Exception {
		step = Steps.thirdStep(true).get();
		searchAndTapThePeer();
		// Disconnects right after the tap, without a group ever having formed.
		step.findViewById(R.id.btn_disconnect).performClick();

		assertTrue(Device.groupRemoved);
		assertEquals("", text(R.id.device_address));
		// Disconnect empties the address and hides the detail view again.
		assertEquals(View.GONE, detail().getView().getVisibility());
	}

	@Test
	public void step4sDisconnectReturnsHereAndDisconnects() throws Exception {
		ActivityController<ThirdStep> controller = Steps.thirdStep(true);
		step = controller.get();
		searchAndTapThePeer();
		groupForms(true);
		Steps.until(() -> detail().getFileServerAsyncTask().serverSocket != null);
		step.findViewById(R.id.next_button).performClick();
		// Steps.next builds the ForthStep from the intent that the next button started.
		ForthStep forth = Steps.next(step, ForthStep.class).get();
		Steps.untilListening();

		forth.findViewById(R.id.btn_disconnect).performClick();
		Intent back = shadowOf(forth).getNextStartedActivity();
		assertEquals(ThirdStep.class.getName(), back.getComponent().getClassName());
		// ForthStep's disconnect only starts ThirdStep; the group is removed only once the
		// ThirdStep below resumes.
		assertFalse(Device.groupRemoved);

		// Android brings the ThirdStep below back to the front.
		controller.pause().resume();
		// The removal happened on resume, and the details were reset with it.
		assertTrue(Device.groupRemoved);
		assertEquals(View.GONE, detail().getView().getVisibility());
	}
}
