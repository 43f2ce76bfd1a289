package com.pelmetia.wifidirect.pro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

/** The app's tasks run on background threads and hand back to the main looper: tests wait here. */
class Wait {

	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Accepts the app's next connection, running the main looper meanwhile. */
	static Socket accept(ServerSocket server) throws Exception {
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
		in.readFully(header);
		String body = new String(in.readAllBytes());
		socket.close();
		return new String[] { new String(header).trim(), body };
	}

	/** Sends one transfer as the other phone does: the header padded to 1024 bytes, then the body. */
	static Socket send(String header, String body) throws IOException {
		Socket socket = new Socket("127.0.0.1", 8988);
		socket.getOutputStream().write(java.util.Arrays.copyOf(header.getBytes(), 1024));
		socket.getOutputStream().write(body.getBytes());
		return socket;
	}
}
