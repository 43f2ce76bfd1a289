package com.pelmetia.wifidirect.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Walks the wizard as a person does, and plays the other phone on 127.0.0.1:8988. The app's tasks
 * run on background threads and hand back to the main looper, so the waits here run it.
 */
class Steps {

	/** A new output folder for the receiver, set as the app's setting. */
	static File outputFolder(TemporaryFolder temp) throws IOException {
		File output = temp.newFolder("received");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("output_folder", output.getPath()).commit();
		return output;
	}

	/** A file to send, with its folders, below the test's folder. */
	static File file(TemporaryFolder temp, String name, String text) throws IOException {
		File file = new File(temp.getRoot(), name);
		// Nested names such as "docs/sub/b.txt" need their folders created first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// 750 tries of 20 ms, about 15 s plus looper time, before failing.
		for (int i = 0; i < 750; i++) {
			// The looper runs before each check, so work handed back from threads happens.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Presses a dialog's button; the dialog hands the press on through the main looper. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The step that `from` opened last, started as Android starts it. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> step) {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(step, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** From the launcher to ThirdStep with the given role. */
	static ActivityController<ThirdStep> thirdStep(boolean receiver) {
		SecondStep second = Robolectric.buildActivity(SecondStep.class).setup().get();
		second.findViewById(receiver ? R.id.recieve_files : R.id.send_files).performClick();
		second.findViewById(R.id.next_button).performClick();
		return next(second, ThirdStep.class);
	}

	/** Accepts the app's next connection, running the main looper meanwhile. */
	static Socket accept(ServerSocket server) throws Exception {
		// The 20 ms timeout lets the main looper run between tries; 750 tries make about 15 s.
		server.setSoTimeout(20);
		for (int i = 0; i < 750; i++) {
			try {
				return server.accept();
			} catch (SocketTimeoutException e) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		throw new SocketTimeoutException();
	}

	/** Reads one transfer: the 1024-byte header, trimmed, then the body to the end of the stream. */
	static String[] readTransfer(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[1024];
		// readFully waits for all 1024 bytes, however they arrive.
		in.readFully(header);
		String body = new String(in.readAllBytes());
		socket.close();
		// trim also strips the zero padding, since '\0' is below ' '.
		return new String[] { new String(header).trim(), body };
	}

	/** Connects to the app's listener once it listens. */
	static Socket connect() throws Exception {
		for (int i = 0; i < 750; i++) {
			try {
				return new Socket("127.0.0.1", 8988);
			} catch (ConnectException e) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}
		throw new ConnectException();
	}

	/** Waits until step 4 listens: it takes an empty connection for no file, and ends it. */
	static void untilListening() throws Exception {
		// An empty connection carries no file; the app just ends it.
		connect().close();
		// The wake lock taken for the empty connection is released once it is handled.
		until(() -> ShadowPowerManager.getLatestWakeLock() != null
				&& !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Sends as the other phone does: the header padded to 1024 bytes, then the body; left open. The
	 * header goes in two parts, as a network may deliver it.
	 */
	static Socket send(String header, String body) throws Exception {
		Socket socket = connect();
		// copyOf pads with zeros to 1024 bytes; a longer header would be cut.
		byte[] padded = Arrays.copyOf(header.getBytes(), 1024);
		// Five bytes, then a 100 ms pause, so the app must keep reading until the header is whole.
		socket.getOutputStream().write(padded, 0, 5);
		socket.getOutputStream().flush();
		Thread.sleep(100);
		socket.getOutputStream().write(padded, 5, 1024 - 5);
		socket.getOutputStream().write(body.getBytes());
		return socket;
	}

	/** Resets the connection once the sent part has gone out, as a sender that breaks off. */
	static void breakOff(Socket socket) throws Exception {
		// The pause lets the sent part go out before the reset.
		Thread.sleep(200);
		// A linger of 0 makes close send a reset instead of a normal end.
		socket.setSoLinger(true, 0);
		socket.close();
	}

	/** Asserts that the app's connection ends with nothing sent. */
	static void assertEndsEmpty(Socket socket) throws IOException {
		// After 5 s a hang becomes a failure; a read of -1 means the stream ended with no data.
		socket.setSoTimeout(5000);
		assertEquals(-1, socket.getInputStream().read());
	}
}
