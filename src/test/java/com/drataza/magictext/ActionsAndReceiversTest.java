/*
 * Robolectric tests seed the contact Ann and one SMS thread, then open SMSList. They reach
 * SMSActions by long-clicking the first row, and SMSActionsDetails by starting it with MSG_*
 * extras. tap() picks an action row by its flag. Assertions then read the clipboard, toasts,
 * dialogs, started intents and the rows left in the providers. The receiver tests fire the send
 * and delivery broadcasts for outbox rows and poll those rows' type and status columns.
 */
package com.drataza.magictext;

import static com.drataza.magictext.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.magictext.start.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The actions on a conversation (SMSActions) and on one message (SMSActionsDetails), and the
 * receivers of the send and delivery reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsAndReceiversTest {

	Context app;
	ContentResolver cr;
	/**
	 * The id of the thread seeded in setUp, which details() passes on as MSG_THREAD_ID.
	 */
	long thread;
	SMSList list;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		GeneralSettings.version(app, GeneralSettings.VERSION);
		Launcher.launch();
		cr = app.getContentResolver();
		NewScreensTest.contact(app, "Ann", "5551234");
		// The message is seeded between the two launches, and the second launch creates SMSList
		// with the thread already in the provider.
		thread = ProviderJobsTest.sms(cr, "5551234", "lunch at noon?", 1000L);
		list = (SMSList) Launcher.launch();
		// The phone's dialer and contacts apps.
		handled(new Intent(Intent.ACTION_CALL, Uri.parse("tel:5551234")));
		handled(new Intent(Intent.ACTION_INSERT).setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE));
	}


	/** Taps the row of the action with this flag. */
	static void tap(Activity screen, int listId, int flag) throws Exception {
		final ListView lst = (ListView) screen.findViewById(listId);
		waitFor(() -> lst.getAdapter() != null && lst.getAdapter().getCount() > 0);
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			if (((Map<?, ?>) lst.getAdapter().getItem(i)).get("actionFlag").toString().equals(String.valueOf(flag))) {
				lst.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no action " + flag);
	}

	SMSActions actions() throws Exception {
		ListView lst = (ListView) list.findViewById(R.id.lst_list);
		// Row 0 is the newest thread. unknownSenderCanBeAddedToContacts relies on this, because
		// there the later message from 5557777 gets the actions.
		lst.getOnItemLongClickListener().onItemLongClick(lst, null, 0, 0);
		// The long click starts SMSActions for a result. next() takes that intent and
		// Launcher.start creates the screen.
		return (SMSActions) Launcher.start(next());
	}

	SMSActionsDetails details(String id, String type, String msgtype, String body) throws Exception {
		// MSG_MSGTYPE is "0" for the SMS rows and "1" for the MMS rows these tests pass in. The
		// other extras describe the seeded message.
		Intent i = new Intent(app, SMSActionsDetails.class).putExtra("MSG_ID", id).putExtra("MSG_THREAD_ID", String.valueOf(thread))
				.putExtra("MSG_ADDRESS", "5551234").putExtra("MSG_DATE", "1000").putExtra("MSG_TYPE", type).putExtra("MSG_STATUS", "0")
				.putExtra("MSG_MSGTYPE", msgtype).putExtra("MSG_BODY", body);
		return (SMSActionsDetails) Launcher.start(i);
	}

	String clip() {
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}



	@Test
	public void replyReopensTheConversation() throws Exception {
		SMSActions a = actions();
		assertEquals("Ann", ((TextView) a.findViewById(R.id.txtv_smsaction_contactname)).getText().toString());
		tap(a, R.id.lst_smsaction_list, SMSActions.ACTION_SEND_REPLY);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result goes back to SMSList as it would on a real device, and SMSList then opens
		// Threading for the same thread.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		assertEquals(String.valueOf(thread), next().getStringExtra(Threading.SMS_THREAD_ID_KEY));
	}

	@Test
	public void conversationActionsCopyCallAndDelete() throws Exception {
		tap(actions(), R.id.lst_smsaction_list, SMSActions.ACTION_COPY_TEXT);
		assertEquals("lunch at noon?", clip());
		assertEquals(app.getString(R.string.str_smsaction_contentcopied), ShadowToast.getTextOfLatestToast());
		tap(actions(), R.id.lst_smsaction_list, SMSActions.ACTION_COPY_CONTACT);
		assertTrue(clip().contains("Ann <5551234>"));
		tap(actions(), R.id.lst_smsaction_list, SMSActions.ACTION_MAKE_CALL);
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getData().toString());

		SMSActions a = actions();
		tap(a, R.id.lst_smsaction_list, SMSActions.ACTION_DELETE_THREAD);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.isFinishing());
		// The toast's $1 is replaced by the number of deleted messages, here 1.
		assertEquals(app.getString(R.string.str_smsaction_msgdeleted).replace("$1", "1"), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("content://sms/", null));
		// The list reloads after the deletion, so the test waits for it to empty.
		waitFor(() -> ((ListView) list.findViewById(R.id.lst_list)).getAdapter().getCount() == 0);
	}

	@Test
	public void actionsLoadWhenARecipientHasNoAddress() throws Exception {
		// With no canonical addresses left, the thread's recipient has no address to look up, and
		// the actions still load.
		cr.delete(Uri.parse("content://mms-sms/canonical-addresses"), null, null);
		tap(actions(), R.id.lst_smsaction_list, SMSActions.ACTION_COPY_TEXT);
		assertEquals("lunch at noon?", clip());
	}

	@Test
	public void unknownSenderCanBeAddedToContacts() throws Exception {
		ProviderJobsTest.sms(cr, "5557777", "who is this", 5000L);
		list = (SMSList) Launcher.launch();
		tap(actions(), R.id.lst_smsaction_list, SMSActions.ACTION_ADD_TO_CONTACT);
		Intent add = next();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("5557777", add.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void messageActionsForwardCopyDeleteAndShowDetails() throws Exception {
		// Reads the seeded SMS's _id, which the details screen needs as MSG_ID.
		Cursor cu = cr.query(Uri.parse("content://sms/"), new String[] { "_id" }, null, null, null);
		cu.moveToFirst();
		String id = cu.getString(0);
		cu.close();
		tap(details(id, "1", "0", "lunch at noon?"), R.id.lst_smsaction_detail_list, SMSActionsDetails.ACTION_FORWARD_MSG);
		assertEquals("lunch at noon?", next().getStringExtra(Threading.SMS_NEW_BODY_KEY));
		tap(details(id, "1", "0", "lunch at noon?"), R.id.lst_smsaction_detail_list, SMSActionsDetails.ACTION_COPY_TEXT);
		assertEquals("lunch at noon?", clip());
		// An SMS has no attachments to save; its _id names no MMS's parts.
		assertThrows(AssertionError.class, () -> tap(details(id, "1", "0", "lunch at noon?"), R.id.lst_smsaction_detail_list, SMSActionsDetails.ACTION_SAVE_ATTACHMENT));

		SMSActionsDetails d = details(id, "1", "0", "lunch at noon?");
		tap(d, R.id.lst_smsaction_detail_list, SMSActionsDetails.ACTION_MSG_DETAILS);
		AlertDialog shown = dialog();
		assertEquals("Ann <5551234>", ((TextView) shown.findViewById(R.id.txtv_smsaction_detail_from_descr)).getText().toString());
		// The details dialog shows the sender as "name <number>" and the message kind, which is
		// SMS here.
		assertEquals(app.getString(R.string.threading_action_sms), ((TextView) shown.findViewById(R.id.txtv_smsaction_detail_type_descr)).getText().toString());

		final SMSActionsDetails del = details(id, "1", "0", "lunch at noon?");
		tap(del, R.id.lst_smsaction_detail_list, SMSActionsDetails.ACTION_DELETE_MSG);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> del.isFinishing());
		assertEquals(0, count("content://sms/", null));
	}

	@Test
	public void deletingAnMmsMovesItToTheTrash() throws Exception {
		String mms = ProviderJobsTest.mms(cr, thread, "5551234", "photo", 2L);
		final SMSActionsDetails d = details(mms, "1", "1", "photo");
		tap(d, R.id.lst_smsaction_detail_list, SMSActionsDetails.ACTION_DELETE_MSG);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> d.isFinishing());
		// The MMS is removed, the thread's SMS stays, and one PDU row is moved into the trash.
		assertEquals(0, count("content://mms/", null));
		assertEquals(1, count("content://sms/", null));
		TrashManager trash = new TrashManager(app, null, null);
		Cursor cu = trash.query(TrashManager.TABLE_PDU, new String[] { "_id" });
		assertEquals(1, cu.getCount());
		cu.close();
	}

	/** The phone's mail app. */
	static void mailApp() {
		handled(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
		handled(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"));
	}

	@Test
	public void actionScreensMailSaveAndTranslate() throws Exception {
		mailApp();
		ListAndSearchTest.store("com.drataza.plugin.translate");
		String mms = ProviderJobsTest.mms(cr, thread, "5551234", "photo", 2L);
		SMSActions a = actions();
		// Mailing the thread asks for confirmation and then sends ACTION_SEND_MULTIPLE. Intents
		// are drained until that one appears.
		tap(a, R.id.lst_smsaction_list, SMSActions.ACTION_EMAIL_THREAD);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> { Intent i = next(); return i != null && Intent.ACTION_SEND_MULTIPLE.equals(i.getAction()); });
		SMSActions b = actions();
		tap(b, R.id.lst_smsaction_list, SMSActions.ACTION_SAVE_ATTACHMENT);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> b.isFinishing());
		// The toast's $1 is the number of attachments saved and $2 is the folder they were saved
		// to.
		assertEquals(app.getString(R.string.str_smsaction_save_attachment_saved).replace("$1", "1").replace("$2", GeneralSettings.MEDIA_STORAGE_MMSSAVER()),
				ShadowToast.getTextOfLatestToast());

		tap(details(mms, "1", "1", "photo"), R.id.lst_smsaction_detail_list, SMSActionsDetails.ACTION_EMAIL_MSG);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> { Intent i = next(); return i != null && Intent.ACTION_SEND.equals(i.getAction()); });
		tap(details(mms, "1", "1", "photo"), R.id.lst_smsaction_detail_list, SMSActionsDetails.ACTION_SAVE_ATTACHMENT);
		// Saving from the details screen finishes in the background, so the test waits for a toast
		// that starts with the count 1.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("1 "));
		tap(details(mms, "1", "1", "photo"), R.id.lst_smsaction_detail_list, SMSActionsDetails.ACTION_TRANSLATE_MESSAGE);
		// The translate action explains that the plugin is not installed, in a dialog.
		assertEquals(app.getString(R.string.str_smsaction_msg_detail_translate_noinstall), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void sendReportSetsTheTypeAndNotifiesAFailure() throws Exception {
		mailApp();
		GeneralSettings.autoforwardToMailAddr(app, "me@mail.example");
		Uri sent = cr.insert(Uri.parse("content://sms/outbox"), values("5551234", "on my way"));
		Uri failed = cr.insert(Uri.parse("content://sms/outbox"), values("5551234", "lost"));
		// The radio reports through the PendingIntent that Threading hands to SmsManager.
		android.app.PendingIntent.getBroadcast(app, 0, new Intent(MessageSentReceiver.MESSAGE_SENT_RECEIVED_ACTION, sent, app, MessageSentReceiver.class), 0)
				.send(app, Activity.RESULT_OK, null);
		android.app.PendingIntent.getBroadcast(app, 0, new Intent(MessageSentReceiver.MESSAGE_SENT_RECEIVED_ACTION, failed, app, MessageSentReceiver.class), 0)
				.send(app, android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE, null);
		// A successful send sets type 2 and a NO_SERVICE failure sets type 5. Both updates happen
		// off the main thread, so the test polls.
		waitFor(() -> type(sent) == 2 && type(failed) == 5);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure raises the notification with id 21.
		waitFor(() -> shadowOf(nm).getNotification(21) != null);
		// Both reports forward their message, in the order their threads finish.
		final StringBuilder texts = new StringBuilder();
		// Each started intent is checked for the forwarding address. Its text is collected until
		// both bodies appear, so the order of the two forwards does not matter.
		waitFor(() -> {
			Intent forward = next();
			if (forward != null) {
				assertEquals("me@mail.example", forward.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
				texts.append(forward.getStringExtra(Intent.EXTRA_TEXT));
			}
			return texts.indexOf(":on my way") >= 0 && texts.indexOf(":lost") >= 0;
		});
	}

	@Test
	public void deliveryReportWritesTheStatus() throws Exception {
		Uri sent = cr.insert(Uri.parse("content://sms/outbox"), values("5551234", "on my way"));
		// A GSM status report to 5551234: no SMSC, first octet 06, reference 01, the recipient,
		// two time stamps and the status octet.
		String report = "000601" + "07815515324F" + "21101021000000" + "21101021000000";
		app.sendBroadcast(new Intent(MessageStatusReceiver.MESSAGE_STATUS_RECEIVED_ACTION, sent, app, MessageStatusReceiver.class)
				.putExtra("pdu", hex(report + "00")));
		waitFor(() -> status(sent) == 0);
		app.sendBroadcast(new Intent(MessageStatusReceiver.MESSAGE_STATUS_RECEIVED_ACTION, sent, app, MessageStatusReceiver.class)
				.putExtra("pdu", hex(report + "80")));
		waitFor(() -> status(sent) == 128);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The delivery report raises the notification with id 20.
		waitFor(() -> shadowOf(nm).getNotification(20) != null);
	}

	static android.content.ContentValues values(String address, String body) {
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("address", address);
		v.put("body", body);
		return v;
	}

	/**
	 * Turns each pair of hex digits into one byte. For example, "0680" gives {0x06, (byte) 0x80},
	 * and the second byte is -128 as a Java byte. With an odd length, the last digit is dropped.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	int type(Uri uri) {
		return column(uri, "type");
	}

	int status(Uri uri) {
		return column(uri, "status");
	}

	/**
	 * Reads the first row the Uri returns. The Uris passed here each name a single message row,
	 * which must exist.
	 */
	int column(Uri uri, String name) {
		Cursor cu = cr.query(uri, new String[] { name }, null, null, null);
		cu.moveToFirst();
		int v = cu.getInt(0);
		cu.close();
		return v;
	}
}
