package com.pelmetia.wifidirect.pro;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RadioGroup;

/**
 * The launcher: send or receive. A share from another app starts it too, as the sender of the
 * shared file.
 */
public class SecondStep extends BaseWizard {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("WifiDirect", "SecondStep onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.second_step);

		initNavButtons();
		// SecondStep is first in STEPS; back would index -1.
		findViewById(R.id.back_button).setEnabled(false);

		Intent intent = getIntent();
		if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM)) {
			Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			Log.i("WifiDirect", "share operation: " + uri);
			isShareOper = true;
			// This is the fallback for file: URIs. It is also kept when a content: query returns
			// null or no row.
			sharePath = uri.getPath();
			// A gallery shares a content: URI; the file's path is in its DATA column.
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				Cursor cursor = getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						sharePath = cursor.getString(0);
					}
					cursor.close();
				}
			}
			((RadioGroup) findViewById(R.id.radio_group1)).check(R.id.send_files);
			// A share skips the choice and goes straight to ThirdStep.
			callNextAct(true);
		}
	}

	/** Next takes the role from the choice. */
	@Override
	protected void callNextAct(boolean isNext) {
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group1);
		// The role is stored before super starts the next step, so that step reads it set.
		P.setReciever(radioGroup.getCheckedRadioButtonId() == R.id.recieve_files);
		super.callNextAct(isNext);
	}
}
