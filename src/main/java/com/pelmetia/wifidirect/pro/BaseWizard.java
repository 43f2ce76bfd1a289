package com.pelmetia.wifidirect.pro;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Every step of the wizard extends this: the footer's back and next buttons, the options menu with
 * "restart wizard", and the share operation that SecondStep starts.
 */
public class BaseWizard extends Activity {
	/** The steps in order; back and next move along them. */
	private static final Class<?>[] STEPS = { SecondStep.class, ThirdStep.class, ForthStep.class };
	/** MIME types by GeneralUtils' file type. */
	private static final String[] MIME_TYPES = { "video/*", "audio/*", "image/*", "text/*", "*/*" };

	/** Set by SecondStep when another app shared sharePath; ForthStep sends it. */
	public static boolean isShareOper = false;
	public static String sharePath = null;

	protected void initNavButtons() {
		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callNextAct(false);
			}
		});
		findViewById(R.id.next_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callNextAct(true);
			}
		});
	}

	/**
	 * Opens the step after this one, or returns to the one before, closing this one.
	 */
	protected void callNextAct(boolean isNext) {
		// The step's place in STEPS plus or minus one. For ThirdStep, at 1, next opens STEPS[2]
		// (ForthStep) and back opens STEPS[0] (SecondStep). SecondStep sits at 0, so its back
		// button stays disabled.
		int step = Arrays.asList(STEPS).indexOf(getClass()) + (isNext ? 1 : -1);
		Intent intent = new Intent(this, STEPS[step]);
		if (!isNext) {
			// Going back reuses the earlier step already on the stack and closes the steps above
			// it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		startActivity(intent);
	}

	/**
	 * Back to SecondStep, closing the steps above it, and no second restart from a finished
	 * dialog's countdown.
	 */
	protected void restartWiz() {
		Log.i("WifiDirect", "restarting the wizard");
		// The cancel flag is raised only while a countdown runs; the countdown reads it and stops.
		if (P.sleepLoopOn) {
			P.sleepLoopCancel = true;
		}
		startActivity(new Intent(this, SecondStep.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/** Browses the folder for a single file; the pick comes back with request code 35. */
	protected void openOutputFolderForBrowse(String folder) {
		Intent intent = new Intent(this, FileChooserActivity.class);
		// The cast picks the Parcelable overload of putExtra; the chooser and the tests read
		// "rootpath" back with getParcelableExtra.
		intent.putExtra("rootpath", (Parcelable) new LocalFile(folder));
		// Subclasses match this request code when the pick comes back.
		startActivityForResult(intent, 35);
	}

	/** Opens the file in a viewer for the type that its name gives. */
	protected void callIntentOnPath(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + path),
				MIME_TYPES[GeneralUtils.getFileTypeFromFilePath(path)]);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.restart_wiz) {
			restartWiz();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
