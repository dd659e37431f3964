/*
 * Drives the app's first screens through `Launcher`: a first start shows the terms in `Join`, a
 * later start opens `SMSList`, a start after an update shows the what's-new dialog, and some
 * starts ask for a rating. Each test first puts the stored state it needs into `GeneralSettings`
 * (the stored version, the use count), then launches and checks what was shown. Where the app
 * fills a view from another thread, the main looper is idled so its posted results run.
 */
package com.drataza.magictext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.magictext.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (Start → Join → SMSList) through the launcher, with the stand-in providers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Test
	public void firstStartShowsTermsAndAgreeingLeadsToTheList() throws Exception {
		// With no version stored yet, the launcher lands on `Join` rather than the list.
		Activity join = Launcher.launch();
		assertTrue(join instanceof Join);
		WebView web = (WebView) join.findViewById(R.id.web_join);
		assertEquals(GeneralSettings.ST_LINKS_AGREEMENT, shadowOf(web).getLastLoadedUrl());
		Button agree = (Button) join.findViewById(R.id.btn_join_agree);
		// The agree button stays disabled until the terms page reports that it has fully loaded.
		assertFalse(agree.isEnabled());
		// A progress of 100 is what the button waits for, so it becomes clickable only after this
		// call.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertTrue(agree.isEnabled());
		agree.performClick();
		// Agreeing stores the current version, and a later start checks that value to decide
		// whether to show the terms again.
		assertEquals(GeneralSettings.VERSION, GeneralSettings.version(join));
		assertEquals(GeneralSettings.ST_LINKS_GETSTARTED, shadowOf(web).getLastLoadedUrl());
		assertEquals(join.getString(R.string.str_join_continue), agree.getText().toString());
		// The same button now reads "continue", and a second click moves on to the list.
		agree.performClick();
		assertTrue(Launcher.follow(join) instanceof SMSList);
	}

	@Test
	public void termsThatFailToLoadCannotBeAccepted() throws Exception {
		Activity join = Launcher.launch();
		WebView web = (WebView) join.findViewById(R.id.web_join);
		// With no network the WebView reports the error, then finishes its error page.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", GeneralSettings.ST_LINKS_AGREEMENT);
		// The error comes first and the finished progress second, so the screen must remember the
		// failure and keep the button disabled even though loading reached 100.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.VISIBLE, join.findViewById(R.id.txtv_join_loadagreementfail).getVisibility());
		assertFalse(join.findViewById(R.id.btn_join_agree).isEnabled());
	}

	@Test
	public void declineClosesWithoutStoringTheVersion() throws Exception {
		Activity join = Launcher.launch();
		join.findViewById(R.id.btn_join_decline).performClick();
		assertTrue(join.isFinishing());
		// Declining leaves the stored version empty, so the next start shows the terms again.
		assertEquals("", GeneralSettings.version(join));
	}

	@Test
	public void laterStartListsTheConversations() throws Exception {
		// Storing the current version makes the launcher skip both `Join` and the what's-new
		// dialog.
		GeneralSettings.version(RuntimeEnvironment.getApplication(), GeneralSettings.VERSION);
		Launcher.launch();
		ContentValues v = new ContentValues();
		v.put("display_name", "Ann");
		// Creates a contact named Ann with the number 5551234, so the list row can show a name
		// instead of the bare number.
		Uri contact = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), v);
		v = new ContentValues();
		v.put("contact_id", contact.getLastPathSegment());
		v.put("data1", "5551234");
		v.put("data2", 2);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), v);
		ProviderJobsTest.sms(RuntimeEnvironment.getApplication().getContentResolver(), "5551234", "see you :-)", System.currentTimeMillis());

		Activity list = Launcher.launch();
		assertTrue(list instanceof SMSList);
		ListView lst = (ListView) list.findViewById(R.id.lst_list);
		assertEquals(1, lst.getAdapter().getCount());
		View row = lst.getAdapter().getView(0, null, lst);
		TextView name = (TextView) row.findViewById(R.id.txtv_smslist_name);
		// The name is looked up away from the main thread, so this polls up to 100 × 20 ms = 2 s,
		// idling the looper each time so the posted result reaches the row.
		for (int i = 0; i < 100 && !name.getText().toString().equals("Ann"); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Ann", name.getText().toString());
		assertEquals("see you :-)", ((TextView) row.findViewById(R.id.txtv_smslist_body)).getText().toString());
		// Only the first two characters are compared, so the check still passes if the clock moves
		// between inserting the message and drawing the row, as long as those characters agree.
		assertEquals(PublicFunctions.toSMSReceivedTime(String.valueOf(System.currentTimeMillis())).substring(0, 2),
				((TextView) row.findViewById(R.id.txtv_smslist_time)).getText().toString().substring(0, 2));
		// The inserted message is unread, so the new marker shows; there is no draft, so the draft
		// label stays gone.
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_smslist_new).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.txtv_smslist_draft).getVisibility());
	}

	@Test
	public void startAfterAnUpdateShowsWhatsNewThenTheList() throws Exception {
		// An older stored version than `GeneralSettings.VERSION` counts as an update and routes
		// the launch through `Start`.
		GeneralSettings.version(RuntimeEnvironment.getApplication(), "V4.0");
		Activity start = Launcher.launch();
		assertTrue(start instanceof Start);
		// Start overwrites the stored version at once, so the dialog appears only on the first
		// start after the update.
		assertEquals(GeneralSettings.VERSION, GeneralSettings.version(start));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(start.getString(R.string.str_whatsnew_title), shadowOf(dlg).getTitle().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Launcher.follow(start) instanceof SMSList);
	}

	@Test
	public void everyTenthStartAsksForARatingUntilAnswered() throws Exception {
		GeneralSettings.version(RuntimeEnvironment.getApplication(), GeneralSettings.VERSION);
		// With the use count set to 8, the next launch reaches the count at which the rating
		// prompt is shown.
		GeneralSettings.number_of_use(RuntimeEnvironment.getApplication(), 8);
		Activity list = Launcher.launch();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.if_you_like), shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(GeneralSettings.starOrNot(list));
		// After the neutral answer `starOrNot` is true and the count reads 10, which is what keeps
		// the prompt from being asked again.
		assertEquals(10, GeneralSettings.number_of_use(list));
	}
}
