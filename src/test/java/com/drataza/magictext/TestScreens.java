/*
 * Small helpers that the screen tests share for looking at the simulated phone: the newest dialog
 * or toast, the next activity intent, row counts in a content provider, the SMS radio, and making
 * another installed app answer an intent. The dialog and toast getters idle the main looper first,
 * so that anything the app posted is shown before it is read.
 */
package com.drataza.magictext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * What the tests look at on the phone: the dialog and toast on screen, the activity started last,
 * rows in a provider, the radio; and the phone's other apps.
 */
final class TestScreens {

	/** Runs the main looper until done, for up to six seconds of the app's background threads. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// The condition is checked once before any sleep, so a condition that already holds
		// returns at once.
		boolean ok = done.call();
		// Makes up to 300 tries 20 ms apart (about 6 s), running the main looper between tries so
		// background results can arrive.
		for (int i = 0; i < 300 && !ok; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			ok = done.call();
		}
		// Fails the test if the condition never became true within the limit.
		assertTrue(ok);
	}

	static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String toast() {
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent next() {
		// Each call removes the intent it returns, so a second call yields the activity started
		// after that one, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static int count(String uri, String selection) {
		// Only `_id` is fetched because just the row count matters; a null selection counts every
		// row under the URI.
		Cursor cu = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), new String[] { "_id" }, selection, null, null);
		int n = cu.getCount();
		cu.close();
		return n;
	}

	static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** Another app of the phone (a store, a browser, a mail or camera app) takes this intent. */
	static void handled(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.example";
		info.activityInfo.name = "other.example.App";
		// Once this is registered, package manager queries for this intent find a match, so the
		// app sees the intent as handled.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
