/*
 * Tests the wizard around its transfer step under Robolectric: the launcher screen and role
 * choice, share intents reaching SecondStep, the restart menu, P's trial and purchase checks, the
 * ad banner, and GeneralUtils' file-type mapping. Tests share state through statics in P and
 * BaseWizard, which resetSharedState clears after each test. Preferences and package info come
 * from Robolectric's per-test environment.
 */
package com.pelmetia.wifidirect.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	/**
	 * The tests set these statics: a share sets isShareOper and sharePath, and other tests set the
	 * receiver flag and sleepLoopOn.
	 */
	@After
	public void resetSharedState() {
		P.setReciever(false);
		P.sleepLoopOn = false;
		P.sleepLoopCancel = false;
		BaseWizard.isShareOper = false;
		BaseWizard.sharePath = null;
	}

	/**
	 * Walks the view tree depth-first in child order, appending each TextView's text and a
	 * newline. Buttons are TextViews, so their labels are included. An invisible view is skipped
	 * together with everything below it, so the result holds only visible text; two visible
	 * buttons give "Send files\nReceive files\n".
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The app's start: README's start command runs this and prints the launcher's screen. */
	@Test
	@SuppressWarnings("unchecked")
	public void launcherShowsTheChoiceAndNextTakesTheRole() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher class is taken from the manifest's launch intent rather than named here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so its layout is
		// in place.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		System.out.println("--- " + activity.getTitle() + " ---\n" + texts);
		// contains, not equals, so other visible texts may come before or after the two choices.
		assertTrue(texts.toString(), texts.toString().contains("Send files\nReceive files\n"));

		// Choosing "receive" and then next must both set the receiver role and start ThirdStep.
		activity.findViewById(R.id.recieve_files).performClick();
		activity.findViewById(R.id.next_button).performClick();
		assertTrue(P.isReciever());
		assertEquals(ThirdStep.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aShareStartsTheWizardAsSender() {
		// Set beforehand so that the assertion below shows a share turns the receiver role off.
		P.setReciever(true);
		Intent share = new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/sdcard/DCIM/a.jpg")));
		Activity activity = Robolectric.buildActivity(SecondStep.class, share).setup().get();

		assertTrue(BaseWizard.isShareOper);
		// For a file Uri, sharePath is the Uri's path.
		assertEquals("/sdcard/DCIM/a.jpg", BaseWizard.sharePath);
		assertFalse(P.isReciever());
		assertEquals(ThirdStep.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A gallery app's provider: the DATA column holds the file's path. */
	public static class Gallery extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// The write methods below change nothing and return null or 0; only query matters to
			// these tests.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aGalleryShareSendsTheFileBehindItsUri() {
		Robolectric.setupContentProvider(Gallery.class, "media");
		Intent share = new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/42"));
		Robolectric.buildActivity(SecondStep.class, share).setup();

		assertEquals("/sdcard/DCIM/42.jpg", BaseWizard.sharePath);
	}

	@Test
	public void theMenuRestartsTheWizardAndStopsTheAutoRestart() {
		Activity activity = Robolectric.buildActivity(ThirdStep.class).setup().get();
		// Set after setup, so the value is in place when the menu item is handled.
		P.sleepLoopOn = true;

		assertTrue(shadowOf(activity).clickMenuItem(R.id.restart_wiz));
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(SecondStep.class.getName(), restart.getComponent().getClassName());
		// The restart intent must carry FLAG_ACTIVITY_CLEAR_TOP, so earlier steps in the task are
		// cleared.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The menu also sets sleepLoopCancel.
		assertTrue(P.sleepLoopCancel);
	}

	@Test
	public void trialAndPurchaseRules() {
		Context context = RuntimeEnvironment.getApplication();
		// With no "is_pro" preference saved, isPro returns -1.
		assertEquals(-1, P.isPro(context));
		// Robolectric's install time is 0: long ago.
		assertTrue(P.isTrialOver(context));

		// An install time 60 * 60 * 1000 = 3,600,000 ms ago, one hour, which isTrialOver counts as
		// within the trial.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.firstInstallTime = System.currentTimeMillis() - 60 * 60 * 1000;
		assertFalse(P.isTrialOver(context));

		// commit writes synchronously, so isPro sees the value right away.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("is_pro", 1).commit();
		assertEquals(1, P.isPro(context));
	}

	@Test
	public void theAdBannerShowsOnlyToUnpaidUsers() {
		Activity unpaid = Robolectric.buildActivity(SecondStep.class).setup().get();
		assertEquals(View.VISIBLE, unpaid.findViewById(R.id.adView1).getVisibility());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("is_pro", 1).commit();
		// The banner is decided when the activity is created, so a new activity is built after the
		// preference changes.
		Activity pro = Robolectric.buildActivity(SecondStep.class).setup().get();
		assertEquals(View.GONE, pro.findViewById(R.id.adView1).getVisibility());
	}

	@Test
	public void fileTypesByExtension() {
		// The extension match ignores case: MP4 gives 0, the same as a lower-case mp4 would.
		assertEquals(0, GeneralUtils.getFileTypeFromFilePath("/sdcard/clip.MP4"));
		assertEquals(1, GeneralUtils.getFileTypeFromFilePath("/sdcard/song.mp3"));
		assertEquals(2, GeneralUtils.getFileTypeFromFilePath("/sdcard/photo.jpg"));
		assertEquals(3, GeneralUtils.getFileTypeFromFilePath("/sdcard/notes.txt"));
		assertEquals(4, GeneralUtils.getFileTypeFromFilePath("/sdcard/archive.zip"));
		// The dot in the folder name "my.docs" doesn't count as an extension; a file with none
		// gives 4, as a zip does.
		assertEquals(4, GeneralUtils.getFileTypeFromFilePath("/sdcard/my.docs/README"));
		// The name is whatever follows the last slash.
		assertEquals("a.txt", GeneralUtils.getFileNameFromFilePath("/sdcard/docs/a.txt"));
	}
}
