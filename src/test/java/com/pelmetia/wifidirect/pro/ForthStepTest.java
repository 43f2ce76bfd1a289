/*
 * Robolectric tests of ForthStep, the wizard's last step, reached through SecondStep and ThirdStep
 * the way a person does, with the test playing the other phone over loopback port 8988 through
 * Steps. In the receiver role a test connects to the app's listener and checks the output folder,
 * the notifications and the dialogs. In the sender role it opens its own ServerSocket on 8988 and
 * reads what the app sends. Waits run the main looper, because the app's work finishes on
 * background threads. Static state in P and BaseWizard outlives each test, so tearDown resets it.
 */
package com.pelmetia.wifidirect.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ForthStepTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<ForthStep> controller;
	private ForthStep step;
	private File output;

	@Before
	public void setUp() throws Exception {
		// Points the app's output folder setting at a fresh temporary folder, so each test starts
		// with an empty one.
		output = Steps.outputFolder(temp);
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.destroy();
		}
		// A finished dialog's countdown would restart the wizard in a later test. Its thread may not
		// have run yet, so each of the step's threads is cancelled until it has ended.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The prefix match takes in ForthStep's nested and anonymous thread classes, whose
			// names start with ForthStep's own.
			while (thread.getClass().getName().startsWith(ForthStep.class.getName()) && thread.isAlive()) {
				P.sleepLoopCancel = true;
				thread.join(100);
			}
		}
		// These statics persist across tests in the same JVM, so they go back to their starting
		// values.
		P.sleepLoopCancel = false;
		P.setHostAdress(null);
		BaseWizard.isShareOper = false;
	}

	/** From the launcher through ThirdStep to ForthStep with the given role. */
	private ForthStep forthStep(boolean receiver) {
		// ThirdStep's next button closes the detail fragment's listener before starting ForthStep,
		// and Steps.next builds ForthStep from the intent that was started.
		ThirdStep third = Steps.thirdStep(receiver).get();
		third.findViewById(R.id.next_button).performClick();
		controller = Steps.next(third, ForthStep.class);
		return step = controller.get();
	}

	private void receive(String header, String body) throws Exception {
		// One connection per file; closing it ends the body.
		Steps.send(header, body).close();
	}

	private int notifications() {
		// Counts the notifications that are still posted in Robolectric's shadow of the
		// notification manager.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	private String content(String path) throws Exception {
		return new String(Files.readAllBytes(new File(output, path).toPath()));
	}

	private AlertDialog dialogTitled(final String title) throws Exception {
		// Dialogs appear only after background work hands back to the main looper, so the test
		// waits for the newest alert dialog to have this title and be showing.
		Steps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private ProgressDialog receiveDialog() throws Exception {
		Steps.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks the files in the chooser that the button opens. */
	private Intent choose(int button, File... files) {
		step.findViewById(button).performClick();
		// The chooser is only recorded, not run, so its result is delivered by hand below as a
		// "results" list of LocalFile.
		Intent chooser = shadowOf(step).getNextStartedActivityForResult().intent;
		ArrayList<LocalFile> picked = new ArrayList<LocalFile>();
		for (File file : files) {
			picked.add(new LocalFile(file.getPath()));
		}
		shadowOf(step).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("results", picked));
		return chooser;
	}

	@Test
	public void receiverSavesEachFileWhereItBelongs() throws Exception {
		forthStep(true);
		receive("/sdcard/a.txt", "A");
		receive("/sdcard/docs/b.png:::docs", "B");
		receive("/sdcard/docs/mydocs/c.txt:::docs", "C");
		// A file whose folder part is ".." must not end up outside the output folder. Only a, b, c
		// and d count toward the four notifications, so this transfer produces none.
		receive("/sdcard/docs/../../evil.txt:::..", "outside");
		// The folder name appears twice in this path, and both levels are expected to be kept
		// under the output folder.
		receive("/sdcard/docs/docs/d.txt:::docs", "D");
		Steps.until(() -> notifications() == 4);

		assertEquals("A", content("a.txt"));
		assertEquals("B", content("docs/b.png"));
		assertEquals("C", content("docs/mydocs/c.txt"));
		assertEquals("D", content("docs/docs/d.txt"));
		assertFalse(new File(temp.getRoot(), "evil.txt").exists());
		for (Notification notification : shadowOf((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			Intent view = shadowOf(notification.contentIntent).getSavedIntent();
			if (view.getData().getPath().endsWith("b.png")) {
				assertEquals(Intent.ACTION_VIEW, view.getAction());
				assertEquals("image/*", view.getType());
			}
		}

		// With notifications turned off, e.txt is still saved but the count stays at 4.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("show_notifications", false).commit();
		receive("/sdcard/e.txt", "E");
		receive("###finish###", "");
		AlertDialog finished = dialogTitled("Finished");
		assertEquals("E", content("e.txt"));
		assertEquals(4, notifications());
		assertTrue(shadowOf(finished).getMessage().toString().endsWith(output.getPath()));
	}

	@Test
	public void openReceivedFolderBrowsesItAndViewsThePick() throws Exception {
		forthStep(true);
		receive("/sdcard/song.mp3", "la");
		receive("###finish###", "");
		AlertDialog finished = dialogTitled("Finished");
		assertEquals(Arrays.asList("song.mp3"), Arrays.asList(output.list()));
		Steps.click(finished, DialogInterface.BUTTON_POSITIVE);

		// The positive button of Finished browses the output folder, using request code 35.
		Intent browse = shadowOf(step).getNextStartedActivityForResult().intent;
		assertEquals(output.getPath(), ((LocalFile) browse.getParcelableExtra("rootpath")).getPath());
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, browse).setup().get();
		ListView list = chooser.getListView();
		// Picks the only entry, song.mp3, and hands the chooser's real result back to the step.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(step).receiveResult(browse, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		Intent view = shadowOf(step).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("file://" + output.getPath() + "/song.mp3"), view.getData());
		assertEquals("audio/*", view.getType());
	}

	@Test
	public void cancelDropsTheFileAndCancelAllEndsTheSession() throws Exception {
		forthStep(true);
		Socket socket = Steps.send("/sdcard/big.bin", "first part");
		// The positive button of the progress dialog drops only this file; the next connection is
		// still received.
		Steps.click(receiveDialog(), DialogInterface.BUTTON_POSITIVE);
		socket.close();
		receive("/sdcard/next.txt", "next");
		Steps.until(() -> new File(output, "next.txt").exists());
		assertFalse(new File(output, "big.bin").exists());

		// A connection that breaks off mid-file drops the file too.
		socket = Steps.send("/sdcard/cut.bin", "first part");
		receiveDialog();
		Steps.breakOff(socket);
		receive("/sdcard/after.txt", "after");
		Steps.until(() -> new File(output, "after.txt").exists());
		assertFalse(new File(output, "cut.bin").exists());

		socket = Steps.send("/sdcard/more.bin", "first part");
		// The negative button ends the whole session, which brings up Finished. Only next.txt and
		// after.txt were saved, hence two notifications.
		Steps.click(receiveDialog(), DialogInterface.BUTTON_NEGATIVE);
		socket.close();
		dialogTitled("Finished");
		assertFalse(new File(output, "more.bin").exists());
		assertEquals(2, notifications());
	}

	@Test
	public void senderSendsTheChosenFilesOneAfterAnother() throws Exception {
		P.setHostAdress("127.0.0.1");
		forthStep(false);
		File a = Steps.file(temp, "a.txt", "first");
		File b = Steps.file(temp, "b.txt", "second");
		// The test's socket plays the receiver at the address set above.
		try (ServerSocket receiver = new ServerSocket(8988)) {
			Intent chooser = choose(R.id.button_select_files, a, b);
			assertTrue(chooser.getBooleanExtra("multi_selection", false));
			// The wake lock taken for the send must be released once the batch finishes.
			PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
			assertEquals(Arrays.asList(a.getPath(), "first"), Arrays.asList(Steps.readTransfer(Steps.accept(receiver))));
			assertEquals(Arrays.asList(b.getPath(), "second"), Arrays.asList(Steps.readTransfer(Steps.accept(receiver))));
			AlertDialog finished = dialogTitled("Finished");
			assertFalse(firstLock.isHeld());

			// Send more: the receiver keeps waiting.
			Steps.click(finished, DialogInterface.BUTTON_POSITIVE);
			// After "send more", the countdown is off and no finish message may arrive; the 200 ms
			// accept timeout proves nothing connects.
			Steps.until(() -> !P.sleepLoopOn);
			receiver.setSoTimeout(200);
			try {
				receiver.accept();
				fail("a finish message was sent");
			} catch (SocketTimeoutException expected) {
			}

			choose(R.id.button_select_files, a);
			Steps.readTransfer(Steps.accept(receiver));
			Steps.click(dialogTitled("Finished"), DialogInterface.BUTTON_NEGATIVE);
			// Ending with the negative button sends the "###finish###" header and then restarts at
			// SecondStep.
			assertEquals("###finish###", Steps.readTransfer(Steps.accept(receiver))[0]);
			assertEquals(SecondStep.class.getName(),
					shadowOf(step).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aSendBrokenMidFileShowsTheFailure() throws Exception {
		P.setHostAdress("127.0.0.1");
		forthStep(false);
		File big = temp.newFile("big.bin");
		try (FileOutputStream out = new FileOutputStream(big)) {
			// 16 MiB, so the send is still under way when the receiver closes the connection.
			out.write(new byte[16 * 1024 * 1024]);
		}
		try (ServerSocket receiver = new ServerSocket(8988)) {
			choose(R.id.button_select_files, big);
			Steps.accept(receiver).close();
			Steps.click(dialogTitled("Failed"), DialogInterface.BUTTON_POSITIVE);

			// A file that can't be read fails too: its connection ends with nothing sent, the next
			// file follows, and the end shows the failure.
			choose(R.id.button_select_files, new File(temp.getRoot(), "gone.txt"), Steps.file(temp, "a.txt", "a"));
			Steps.assertEndsEmpty(Steps.accept(receiver));
			assertEquals("a", Steps.readTransfer(Steps.accept(receiver))[1]);
			Steps.click(dialogTitled("Failed"), DialogInterface.BUTTON_POSITIVE);

			// So does a send before the receiver's address is known.
			P.setHostAdress(null);
			choose(R.id.button_select_files, big);
			dialogTitled("Failed");
		}
	}

	@Test
	public void aFolderNeedsProOrTheTrial() throws Exception {
		P.setHostAdress("127.0.0.1");
		forthStep(false);
		step.findViewById(R.id.button_select_folder).performClick();
		dialogTitled("Trial over");
		// The next started activity carries request code -1, so no chooser was started for a
		// result while the trial is over.
		assertEquals(-1, shadowOf(step).peekNextStartedActivityForResult().requestCode);

		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.firstInstallTime = System.currentTimeMillis();
		step.findViewById(R.id.button_select_folder).performClick();
		Intent chooser = shadowOf(step).getNextStartedActivityForResult().intent;
		assertEquals(IFileProvider.FilterMode.DirectoriesOnly,
				chooser.getSerializableExtra(FileChooserActivity._FilterMode));

		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("is_pro", 1).commit();
		// An empty folder has nothing to send.
		choose(R.id.button_select_folder, temp.newFolder("empty"));
		// An empty folder starts no progress dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		File a = Steps.file(temp, "docs/a.txt", "a");
		File b = Steps.file(temp, "docs/sub/b.txt", "b");
		try (ServerSocket receiver = new ServerSocket(8988)) {
			choose(R.id.button_select_folder, a.getParentFile());
			// The two files may arrive in either order, so the headers are compared as a set; each
			// header is "path:::docs".
			HashSet<String> headers = new HashSet<String>();
			headers.add(Steps.readTransfer(Steps.accept(receiver))[0]);
			headers.add(Steps.readTransfer(Steps.accept(receiver))[0]);
			assertEquals(new HashSet<String>(Arrays.asList(a.getPath() + ":::docs", b.getPath() + ":::docs")),
					headers);
			dialogTitled("Finished");
		}
	}

	@Test
	public void aSharedFileGoesOutOnceTheAddressIsKnown() throws Exception {
		File shared = Steps.file(temp, "photo.jpg", "pixels");
		SecondStep second = Robolectric.buildActivity(SecondStep.class, new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))).setup().get();
		ThirdStep third = Steps.next(second, ThirdStep.class).get();
		third.findViewById(R.id.next_button).performClick();
		// The share makes SecondStep advance by itself as the sender, so only ThirdStep's next
		// button is pressed.
		controller = Steps.next(third, ForthStep.class);

		try (ServerSocket receiver = new ServerSocket(8988)) {
			// The address is set only after ForthStep is up; the shared file goes out once it is
			// known.
			P.setHostAdress("127.0.0.1");
			assertEquals(Arrays.asList(shared.getPath(), "pixels"),
					Arrays.asList(Steps.readTransfer(Steps.accept(receiver))));
			dialogTitled("Finished");
		}
	}

	@Test
	public void backAsksAndRestartsOnlyOnOk() throws Exception {
		forthStep(true);
		step.findViewById(R.id.back_button).performClick();
		// The negative button of the Restart dialog keeps the step, and receiving goes on.
		Steps.click(dialogTitled("Restart"), DialogInterface.BUTTON_NEGATIVE);
		receive("/sdcard/a.txt", "still receiving");
		Steps.until(() -> notifications() == 1);

		step.findViewById(R.id.back_button).performClick();
		Steps.click(dialogTitled("Restart"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(SecondStep.class.getName(),
				shadowOf(step).getNextStartedActivity().getComponent().getClassName());
		assertListenerClosed();
	}

	@Test
	public void theMenusRestartClosesTheListener() throws Exception {
		forthStep(true);
		// Waits until the listener is open, so that closing it is actually tested.
		Steps.untilListening();
		assertTrue(shadowOf(step).clickMenuItem(R.id.restart_wiz));
		assertEquals(SecondStep.class.getName(),
				shadowOf(step).getNextStartedActivity().getComponent().getClassName());
		assertListenerClosed();
	}

	/** A connection that comes while the listener closes may still be taken; soon none is. */
	private void assertListenerClosed() throws Exception {
		Steps.until(() -> {
			try {
				// Connection refused means nothing listens on 8988 any more; a successful connect
				// keeps the wait going.
				new Socket("127.0.0.1", 8988).close();
				return false;
			} catch (ConnectException expected) {
				return true;
			}
		});
	}
}
