package com.pelmetia.wifidirect.pro;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class GeneralUtils {
	/** Extensions by file type: 0 video, 1 audio, 2 image, 3 text; any other is 4. */
	private static final String[][] EXTENSIONS = {
			{ "3gp", "mp4", "m4v", "mkv", "webm", "avi", "mov", "wmv", "flv", "mpg", "mpeg" },
			{ "mp3", "wav", "ogg", "m4a", "aac", "flac", "amr", "mid", "wma" },
			{ "jpg", "jpeg", "png", "gif", "bmp", "webp" },
			{ "txt", "htm", "html", "xml", "csv", "log" } };

	/** The path's last element. */
	public static String getFileNameFromFilePath(String path) {
		// With no '/', lastIndexOf gives -1, so the whole path is returned. "/sdcard/a.txt" gives
		// "a.txt".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Returns an index into BaseWizard's MIME_TYPES: 0 to 3 from EXTENSIONS, otherwise 4.
	 */
	public static int getFileTypeFromFilePath(String path) {
		// Locale.US keeps lowercasing independent of the device locale; "b.PNG" gives "png", which
		// is type 2. With no '.', the whole path becomes the extension, which matches nothing and
		// gives 4.
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		for (int type = 0; type < EXTENSIONS.length; type++) {
			if (Arrays.asList(EXTENSIONS[type]).contains(extension)) {
				return type;
			}
		}
		return 4;
	}

	/** Closes each in turn after a failed transfer; one that fails to close is logged, not thrown. */
	public static void closeAll(Closeable... streams) {
		// Every stream gets its close call, even after an earlier one fails.
		for (Closeable stream : streams) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.d("WifiDirect", e.toString());
			}
		}
	}
}
