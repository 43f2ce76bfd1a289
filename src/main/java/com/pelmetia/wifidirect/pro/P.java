package com.pelmetia.wifidirect.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * State that the wizard's steps share: the role and the receiver's address chosen on the way, the
 * flags that the steps hand each other, and the settings and purchase state kept in the default
 * SharedPreferences.
 */
public class P {
	/** The trial runs for this long after the app's first install. */
	private static final long TRIAL_MILLIS = 7L * 24 * 60 * 60 * 1000;

	public static boolean isBackStep4Clicked = false;
	/** True while a finished dialog's 60-second auto restart is counting down. */
	public static boolean sleepLoopOn = false;
	/** Set to stop that countdown from restarting the wizard once more. */
	public static boolean sleepLoopCancel = false;

	/**
	 * These are held in the process only, not in preferences; they are gone after the process
	 * ends.
	 */
	private static boolean isReciever = false;
	private static String hostAdress = null;

	public static boolean isReciever() {
		return isReciever;
	}

	public static void setReciever(boolean reciever) {
		isReciever = reciever;
	}

	/**
	 * The group owner's (the receiver's) address, set by ThirdStep when a group forms; null until
	 * then.
	 */
	public static String getHostAdress() {
		return hostAdress;
	}

	public static void setHostAdress(String host) {
		hostAdress = host;
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getOutputFolder(Context context) {
		// When unset, received files go to external storage plus "/wifi_direct_files".
		return prefs(context).getString("output_folder",
				Environment.getExternalStorageDirectory() + "/wifi_direct_files");
	}

	public static boolean isShowNotitication(Context context) {
		// Notifications are on until the setting turns them off.
		return prefs(context).getBoolean("show_notifications", true);
	}

	/**
	 * The saved purchase state: -1 not known, 0 not pro, 1 pro. Buying is not part of this app, so
	 * nothing in it sets the state.
	 */
	public static int isPro(Context context) {
		return prefs(context).getInt("is_pro", -1);
	}

	public static boolean isTrialOver(Context context) {
		try {
			long installed = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			// 7 days is 604,800,000 ms. The comparison is strict, so exactly seven days after
			// install is still in the trial.
			return System.currentTimeMillis() - installed > TRIAL_MILLIS;
		} catch (NameNotFoundException e) {
			// If the app's own package can't be found, the trial counts as over.
			return true;
		}
	}
}
