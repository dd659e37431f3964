/*
 * Exercises the conversation screen `Threading`: opening it by thread id, by link or empty,
 * sending through the shadow `SmsManager`, the helpers that fill the body or the recipients, the
 * options menu, and Back with drafts. Before each test, `setUp` stores the current version,
 * creates the contact Ann (5551234) and one received message, and keeps the resulting thread id.
 * `open` starts the screen with any intent. Results that come back from background work are
 * awaited with `waitFor`, while provider rows are checked with `count`.
 */
package com.drataza.magictext;

import static com.drataza.magictext.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.drataza.magictext.start.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * The conversation screen (Threading): opening, sending, the helpers around the body, the menu
 * and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadingTest {

	/**
	 * Content resolver of the test application; the tests use it to insert and delete messages
	 * directly.
	 */
	ContentResolver cr;
	/**
	 * Thread id returned when the setUp message was stored; openThread uses it to open that
	 * conversation.
	 */
	long thread;

	@Before
	public void setUp() throws Exception {
		// With the current version stored, the launch in setUp goes straight to the list, so no
		// Join or what's-new screen is left waiting.
		GeneralSettings.version(RuntimeEnvironment.getApplication(), GeneralSettings.VERSION);
		Launcher.launch();
		// Clears the sent parameters left by an earlier test, so that waiting for non-null
		// parameters only sees sends made in this test.
		sms().clearLastSentTextMessageParams();
		sms().clearLastSentMultipartTextMessageParams();
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		NewScreensTest.contact(RuntimeEnvironment.getApplication(), "Ann", "5551234");
		thread = ProviderJobsTest.sms(cr, "5551234", "lunch at noon?", 1000L);
	}


	Threading open(Intent intent) throws Exception {
		// setClass keeps the intent's action, data and extras but always routes it to `Threading`.
		return (Threading) Launcher.start(intent.setClass(RuntimeEnvironment.getApplication(), Threading.class));
	}

	Threading openThread() throws Exception {
		// The thread id is passed as a String extra, not a long.
		return open(new Intent().putExtra(Threading.SMS_THREAD_ID_KEY, String.valueOf(thread)));
	}






	@Test
	public void groupRowWithoutAnAddressStillShows() throws Exception {
		// Gets the thread for two recipients together, so the row inserted next belongs to a group
		// thread.
		long group = MessageTransactions.getThreadIdFromAddress(RuntimeEnvironment.getApplication(), new String[] { "5551234", "5559876" });
		ContentValues sent = new ContentValues();
		sent.put("thread_id", group);
		sent.put("body", "hi both");
		// The sent row has a thread id but no address column, and the row's name view must still
		// be visible.
		cr.insert(Uri.parse("content://sms/sent"), sent);
		Threading t = open(new Intent().putExtra(Threading.SMS_THREAD_ID_KEY, String.valueOf(group)));
		final ListView items = (ListView) t.findViewById(R.id.lst_list);
		waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
		View row = items.getAdapter().getView(0, null, items);
		assertEquals(View.VISIBLE, row.findViewById(R.id.txtv_name).getVisibility());
	}

	@Test
	public void openingAThreadShowsTheContactItsMessagesAndDraft() throws Exception {
		ContentValues draft = new ContentValues();
		draft.put("thread_id", thread);
		draft.put("body", "half written");
		// The draft belongs to the same thread as the setUp message, so opening the thread must
		// put its text in the body box.
		cr.insert(Uri.parse("content://sms/draft"), draft);
		final Threading t = openThread();
		assertEquals("Ann", ((TextView) t.findViewById(R.id.txtv_contactname)).getText().toString());
		final ListView items = (ListView) t.findViewById(R.id.lst_list);
		waitFor(() -> items.getAdapter() != null);
		// One list row: the received message, while the draft shows in the body box instead of as
		// a row.
		assertEquals(1, items.getAdapter().getCount());
		assertEquals("half written", ((EditText) t.findViewById(R.id.txtb_msg)).getText().toString());
		assertTrue(GeneralSettings.threadShow(t));
		// A long press on row 0 opens the details screen with that message's body and type "0".
		items.getOnItemLongClickListener().onItemLongClick(items, null, 0, 0);
		Intent details = next();
		assertEquals(SMSActionsDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("lunch at noon?", details.getStringExtra("MSG_BODY"));
		assertEquals("0", details.getStringExtra("MSG_MSGTYPE"));
	}

	@Test
	public void smsLinkOpensTheThreadWithItsBody() throws Exception {
		Threading t = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234")).putExtra("sms_body", "hello there"));
		assertEquals("hello there", ((EditText) t.findViewById(R.id.txtb_msg)).getText().toString());
		assertEquals("Ann", ((TextView) t.findViewById(R.id.txtv_contactname)).getText().toString());
	}

	@Test
	public void sendingRefusesWhatCannotBeSent() throws Exception {
		Threading t = open(new Intent());
		EditText body = (EditText) t.findViewById(R.id.txtb_msg);
		EditText to = (EditText) t.findViewById(R.id.txtb_newbody);
		// Checks are made in this order: empty body, then no recipients, then recipients that are
		// not numbers ("abc"). Each click shows only the first failing check.
		t.findViewById(R.id.btn_send).performClick();
		assertEquals(t.getString(R.string.threading_nocontenttosend), toast());
		body.setText("hi");
		t.findViewById(R.id.btn_send).performClick();
		assertEquals(t.getString(R.string.str_sendsms_norecipients), toast());
		to.setText("abc");
		t.findViewById(R.id.btn_send).performClick();
		assertEquals(t.getString(R.string.str_sendsms_invalidrecipients), toast());
		// Only the setUp message is in the provider, so none of the refused sends wrote a row.
		assertEquals(1, count("content://sms/", null));
	}

	@Test
	public void sendingWritesTheOutboxAndHandsTheTextToTheRadio() throws Exception {
		// The signature is added after a newline, so "see you" goes out as "see you\n-- Me".
		GeneralSettings.signature(RuntimeEnvironment.getApplication(), "-- Me");
		final Threading t = open(new Intent());
		((EditText) t.findViewById(R.id.txtb_newbody)).setText("Bob <5559876>");
		((EditText) t.findViewById(R.id.txtb_msg)).setText("see you");
		t.findViewById(R.id.btn_send).performClick();
		waitFor(() -> sms().getLastSentTextMessageParams() != null);
		assertEquals("5559876", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("see you\n-- Me", sms().getLastSentTextMessageParams().getText());
		// Type 4 is the outbox type in Android's SMS provider; the row is written with the signed
		// body before any sent report arrives.
		assertEquals(1, count("content://sms/", "type = 4 and address = '5559876' and body = 'see you\n-- Me'"));
		assertEquals("", ((EditText) t.findViewById(R.id.txtb_msg)).getText().toString());

		StringBuilder longText = new StringBuilder();
		// Twenty copies of "word " make 100 characters, plus the signature, and this text must go
		// out through the multipart send.
		for (int i = 0; i < 20; i++) longText.append("word ");
		((EditText) t.findViewById(R.id.txtb_msg)).setText(longText);
		t.findViewById(R.id.btn_send).performClick();
		// The single-part parameters from the first send are still set, so this waits on the
		// multipart ones instead.
		waitFor(() -> sms().getLastSentMultipartTextMessageParams() != null);
		assertTrue(sms().getLastSentMultipartTextMessageParams().getParts().size() > 0);
	}

	@Test
	public void messageSentInTheOpenThreadShowsThereAndTurnsSent() throws Exception {
		final Threading t = openThread();
		final ListView items = (ListView) t.findViewById(R.id.lst_list);
		waitFor(() -> items.getAdapter() != null);
		((EditText) t.findViewById(R.id.txtb_msg)).setText("on my way");
		t.findViewById(R.id.btn_send).performClick();
		// Waits for both the radio call and the new row to appear in the open list, which then
		// holds the received message and the outgoing one.
		waitFor(() -> sms().getLastSentTextMessageParams() != null && items.getAdapter().getCount() == 2);
		// The sixth cursor column of the new row holds 4, the outbox type, until a sent report
		// arrives.
		assertEquals(4, ((Cursor) items.getAdapter().getItem(1)).getInt(5));
		// Firing the sent PendingIntent with RESULT_OK stands for the radio's success report, and
		// this turns the row to type 2, sent.
		sms().getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		waitFor(() -> ((Cursor) items.getAdapter().getItem(1)).getInt(5) == 2);
	}

	@Test
	public void sendingToSeveralRecipientsSendsToEach() throws Exception {
		final Threading t = open(new Intent());
		((EditText) t.findViewById(R.id.txtb_newbody)).setText("Ann <5551234>, 5557777, ");
		((EditText) t.findViewById(R.id.txtb_msg)).setText("party at 8");
		t.findViewById(R.id.btn_send).performClick();
		waitFor(() -> count("content://sms/", "type = 4 and body = 'party at 8'") == 2);
		// The bare number is the last one handed to the radio, so the recipients are sent to in
		// the order they were typed.
		waitFor(() -> sms().getLastSentTextMessageParams() != null && "5557777".equals(sms().getLastSentTextMessageParams().getDestinationAddress()));
	}

	@Test
	public void recipientsComeFromAutocompleteAndTheContactPicker() throws Exception {
		Threading t = open(new Intent());
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) t.findViewById(R.id.txtb_newbody);
		to.requestFocus();
		to.setSelection(0);
		to.append("An");
		// Typing "An" matches only Ann, so the suggestion list has exactly one row.
		assertEquals(1, to.getAdapter().getCount());
		// Picking the row puts the adapter's text and ", " in place of "An", then tells the screen.
		to.setText("picked, ");
		to.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// The pick replaces what was typed with " Ann <5551234>, ", keeping the leading space and
		// adding the separator for the next entry.
		assertEquals(" Ann <5551234>, ", to.getText().toString());
		t.findViewById(R.id.btn_browsecontact).performClick();
		Intent pick = next();
		assertEquals(Contactlist.class.getName(), pick.getComponent().getClassName());
		shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Recipients", "Bob <5559876>, "));
		// Names from the contact picker are appended after the existing recipients, not put in
		// their place.
		assertEquals(" Ann <5551234>, Bob <5559876>, ", to.getText().toString());
	}

	@Test
	public void bodyHelpersSpeakEmoticonsContactsAndPlugins() throws Exception {
		Threading t = open(new Intent());
		EditText body = (EditText) t.findViewById(R.id.txtb_msg);
		t.findViewById(R.id.btn_speak).performClick();
		// The test phone has no speech engine, so the speak button only shows a toast.
		assertEquals(t.getString(R.string.str_launcher_stt_noengine), toast());

		t.findViewById(R.id.btn_face).performClick();
		GridView icons = (GridView) dialog().findViewById(R.id.ln_icons);
		icons.performItemClick(null, 0, 0);
		// Clicking the first icon of the emoticon grid inserts ":-)" into the body when any
		// smileys are defined.
		assertEquals(SmileyParser.DEFAULT_SMILEY_RES_IDS.length > 0 ? ":-)" : "", body.getText().toString());

		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_contact).performClick();
		Intent pick = next();
		assertEquals(Contactlist.class.getName(), pick.getComponent().getClassName());
		shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Recipients", "Ann <5551234>, "));
		// A contact chosen through the attach dialog is added to the message body after the
		// smiley, not to the recipients.
		assertEquals(":-)Ann <5551234>, ", body.getText().toString());

		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_quicktext).performClick();
		// With the quick-text plugin not installed, the app shows a dialog rather than starting
		// it.
		assertEquals(t.getString(R.string.str_moreapp_sl_noinstall), shadowOf(dialog()).getMessage().toString());

		android.content.ComponentName library = new android.content.ComponentName("com.drataza.smslibrary", "com.drataza.smslibrary.Library");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(library);
		// Registering the library activity with a MAIN filter makes the launch resolvable, so the
		// app starts it instead of showing the not-installed dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(library, new android.content.IntentFilter(Intent.ACTION_MAIN));
		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_library).performClick();
		Intent started = next();
		// The "RETURN" extra "Y" asks the library for a result, and its "RESULT" text replaces the
		// whole body.
		assertEquals("Y", started.getStringExtra("RETURN"));
		shadowOf(t).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("RESULT", "Happy birthday!"));
		assertEquals("Happy birthday!", body.getText().toString());
	}

	@Test
	public void menuDeletesEmailsSavesAndTranslates() throws Exception {
		// An MMS joins the thread, so the menu actions have an attachment to save and two messages
		// to delete.
		String mms = ProviderJobsTest.mms(cr, thread, "5551234", "photo", 2L);
		ListAndSearchTest.store("com.drataza.plugin.translate");
		ActionsAndReceiversTest.mailApp();
		final Threading t = openThread();

		shadowOf(t).clickMenuItem(R.id.smsdetails_menu_saveattach);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The saved message fills in 1 for the number of attachments and the MMS save folder for
		// the location.
		assertEquals(t.getString(R.string.str_smsaction_save_attachment_saved).replace("$1", "1").replace("$2", GeneralSettings.MEDIA_STORAGE_MMSSAVER()),
				ShadowToast.getTextOfLatestToast());

		shadowOf(t).clickMenuItem(R.id.smsdetails_menu_email);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each call to next consumes one started intent, so this keeps polling until the
		// multiple-file send intent appears.
		waitFor(() -> { Intent i = next(); return i != null && Intent.ACTION_SEND_MULTIPLE.equals(i.getAction()); });
		// The conversation is written to the cache as an HTML file named after the thread id, and
		// that file is what gets attached to the mail.
		assertTrue(new java.io.File(GeneralSettings.MEDIA_STORAGE_CACHE() + "conversation_thread_id_" + thread + ".html").exists());

		shadowOf(t).clickMenuItem(R.id.smsdetails_menu_translate);
		// With an empty body, translate only shows a toast.
		assertEquals(t.getString(R.string.str_smsdetail_menu_translate_notxt), toast());
		((EditText) t.findViewById(R.id.txtb_msg)).setText("bonjour");
		shadowOf(t).clickMenuItem(R.id.smsdetails_menu_translate);
		assertEquals(t.getString(R.string.str_smsaction_msg_detail_translate_noinstall), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The translate plugin is not installed, so confirming the dialog opens the store's
		// details page for it.
		assertEquals("market://details?id=com.drataza.plugin.translate", next().getData().toString());

		shadowOf(t).clickMenuItem(R.id.smsdetails_menu_delete);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> t.isFinishing());
		// The deletion count of 2 covers the SMS and the MMS; the thread is then empty and the
		// screen closes.
		assertEquals(t.getString(R.string.str_smsaction_msgdeleted).replace("$1", "2"), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("content://sms/", null));
		assertNotNull(mms);
	}

	/** A received MMS in the thread whose picture part, given its _id, is a plain square of the colour. */
	void pictureMms(int colour, String partId) throws Exception {
		// A 40×40 bitmap filled with one colour, so its centre pixel identifies which picture is
		// shown.
		Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		square.eraseColor(colour);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		square.compress(Bitmap.CompressFormat.PNG, 100, png);
		ProviderJobsTest.mms(cr, thread, "5551234", "photo", 2L, png.toByteArray(), partId);
	}

	/** The colour of the picture that the opened thread shows. */
	int shownPicture() throws Exception {
		final ListView items = (ListView) openThread().findViewById(R.id.lst_list);
		waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 2);
		// Builds rows until one has a visible attachment button, and reads the centre pixel (20,
		// 20) of its bitmap.
		for (int i = 0;; i++) {
			ImageButton attach = (ImageButton) items.getAdapter().getView(i, null, items).findViewById(R.id.img_attachment);
			if (attach.getVisibility() == View.VISIBLE) return ((BitmapDrawable) attach.getDrawable()).getBitmap().getPixel(20, 20);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mmsPictureShowsItsOwnPictureWhenAnEarlierPartIdComesBack() throws Exception {
		pictureMms(Color.RED, "7");
		assertEquals(Color.RED, shownPicture());
		// Removes the first MMS so the second can reuse part id "7". The blue result shows the
		// picture is read again for the new message rather than reused for the same part id.
		cr.delete(Uri.parse("content://mms/"), "thread_id = " + thread, null);
		pictureMms(Color.BLUE, "7");
		assertEquals(Color.BLUE, shownPicture());
	}

	@Test
	public void backSavesUpdatesAndDiscardsTheDraft() throws Exception {
		final Threading t = openThread();
		((EditText) t.findViewById(R.id.txtb_msg)).setText("later");
		// Back with text in an existing thread saves it as a draft, which is type 3.
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(t.getString(R.string.str_sendsms_savedraft), toast());
		waitFor(() -> count("content://sms/", "type = 3 and body = 'later'") == 1);
		// Leaving the thread also marks its received message as read.
		waitFor(() -> count("content://sms/", "read = 0") == 0);

		final Threading again = openThread();
		// The stored draft is loaded into the body on reopening. It is then cleared, so that Back
		// removes the draft.
		waitFor(() -> "later".equals(((EditText) again.findViewById(R.id.txtb_msg)).getText().toString()));
		((EditText) again.findViewById(R.id.txtb_msg)).setText("");
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(t.getString(R.string.threading_draftdiscarded), toast());
		waitFor(() -> count("content://sms/", "type = 3") == 0);

		Threading fresh = open(new Intent());
		((EditText) fresh.findViewById(R.id.txtb_newbody)).setText("abc");
		((EditText) fresh.findViewById(R.id.txtb_msg)).setText("text");
		// A new message whose recipient is not a number cannot be kept as a draft, so a warning
		// dialog appears. Confirming it closes the screen.
		fresh.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(t.getString(R.string.threading_draftwillnotsaved), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(fresh.isFinishing());
	}
}
