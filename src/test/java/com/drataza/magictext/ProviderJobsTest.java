/*
 * Runs thread lookup, trash, backup and restore, and MMS attachment jobs through the app's
 * managers against the message providers that setUp registers. The static helpers sms() and mms()
 * seed those providers and are reused by other test classes: sms() returns the thread the provider
 * assigned, and mms() files a message into a thread with address rows and one picture part. Tests
 * compare provider counts and restored contents with what they seeded.
 */
package com.drataza.magictext;

import static org.junit.Assert.assertArrayEquals;
import static com.drataza.magictext.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.drataza.magictext.stubs.Providers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The jobs that run on the system's message providers, through the app's own managers, with the
 * stand-ins of stubs/ registered.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest {

	/**
	 * Nine known bytes that fill every default picture part and are compared byte for byte after a
	 * restore or a save.
	 */
	static final byte[] PICTURE = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	Application app;
	ContentResolver cr;

	@Before
	public void setUp() {
		// Registration comes before any resolver use, because the tests insert straight away.
		Providers.register();
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
	}

	/** An incoming SMS from address; returns its thread. */
	static long sms(ContentResolver cr, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("type", 1);
		v.put("protocol", 0);
		// The thread id is read back from the inserted row because the provider, not the caller,
		// assigns it.
		Uri uri = cr.insert(Uri.parse("content://sms/inbox"), v);
		Cursor cu = cr.query(uri, new String[] { "thread_id" }, null, null, null);
		cu.moveToFirst();
		long thread = cu.getLong(0);
		cu.close();
		return thread;
	}

	/** An incoming MMS in the thread from address, with a subject and a picture part; returns its id. */
	static String mms(ContentResolver cr, long thread, String address, String subject, long seconds) {
		return mms(cr, thread, address, subject, seconds, PICTURE, null);
	}

	/** The same with the picture's bytes and, unless null, the part's _id. */
	static String mms(ContentResolver cr, long thread, String address, String subject, long seconds, byte[] picture, String partId) {
		ContentValues v = new ContentValues();
		v.put("thread_id", thread);
		// This date is in seconds, unlike the millisecond date of sms(), and m_size is the
		// picture's length in bytes.
		v.put("date", seconds);
		v.put("msg_box", 1);
		v.put("sub", subject);
		v.put("m_size", picture.length);
		String id = cr.insert(Uri.parse("content://mms/"), v).getLastPathSegment();
		// One address row goes in for each of the two type codes, both with the same address.
		for (int type : new int[] { 137, 151 }) {
			v = new ContentValues();
			v.put("address", address);
			v.put("type", type);
			cr.insert(Uri.parse("content://mms/" + id + "/addr"), v);
		}
		v = new ContentValues();
		// partId is put as given, null included, so a caller can fix the part's _id.
		v.put("_id", partId);
		v.put("seq", 0);
		v.put("ct", "image/png");
		v.put("cl", "pic" + id + ".png");
		Uri part = cr.insert(Uri.parse("content://mms/" + id + "/part"), v);
		// The picture bytes are written through the part URI, and the test stops here unless the
		// write reports success.
		assertTrue(PublicFunctions.writeFileByUri(RuntimeEnvironment.getApplication(), part, picture, false));
		return id;
	}


	static byte[] read(File f) throws Exception {
		InputStream in = new java.io.FileInputStream(f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void threadIdForOneAndSeveralRecipients() {
		// A name card and its bare number resolve to the same thread, while adding a second
		// recipient gives another thread, and no recipients give -1.
		long one = MessageTransactions.getThreadIdFromAddress(app, new String[] { "Ann <5551234>" });
		assertEquals(one, MessageTransactions.getThreadIdFromAddress(app, new String[] { "5551234" }));
		long two = MessageTransactions.getThreadIdFromAddress(app, new String[] { "5551234", " Bob <5559876>" });
		assertNotEquals(one, two);
		Cursor cu = cr.query(SMSUris.URI_SMS_THREADS, new String[] { " recipient_ids, type from threads where _id = '" + two + "'; --" }, null, null, null);
		cu.moveToFirst();
		// The two-recipient thread lists two recipient ids separated by a space.
		assertEquals("1 2", cu.getString(0));
		assertEquals(1, cu.getInt(1));
		cu.close();
		assertEquals(-1, MessageTransactions.getThreadIdFromAddress(app, new String[0]));
	}

	@Test
	public void threadGoesToTrashAndItsMessagesComeBack() throws Exception {
		long thread = sms(cr, "5551234", "hello", 1000L);
		String mmsId = mms(cr, thread, "5551234", "photo", 2L);
		// Trashing the thread removes its SMS, its MMS and the MMS parts from the providers; the
		// rows are then read back from TrashManager's own tables.
		new TrashManager(app, String.valueOf(thread), "0").startBackupConversation();
		assertEquals(0, count("content://sms/", "thread_id = " + thread));
		assertEquals(0, count("content://mms/", null));
		assertEquals(0, count("content://mms/part", null));

		TrashManager trash = new TrashManager(app, null, null);
		Cursor sms = trash.query(TrashManager.TABLE_SMS, new String[] { "_id", "body" });
		assertTrue(sms.moveToFirst());
		String trashSmsId = sms.getString(0);
		assertEquals("hello", sms.getString(1));
		sms.close();
		Cursor pdu = trash.query(TrashManager.TABLE_PDU, new String[] { "_id" });
		assertTrue(pdu.moveToFirst());
		String trashPduId = pdu.getString(0);
		pdu.close();

		// Restoring by trash ids puts the SMS back with its body and address and the MMS back with
		// its subject under a new provider id, whose attachment list must give a file with the
		// original bytes.
		assertTrue(new TrashManager(app, null, null).restoreSingleSms(trashSmsId));
		assertTrue(new TrashManager(app, null, null).restoreSingleMms(trashPduId));
		Cursor back = cr.query(Uri.parse("content://sms/"), new String[] { "body", "address" }, null, null, null);
		assertTrue(back.moveToFirst());
		assertEquals("hello", back.getString(0));
		assertEquals("5551234", back.getString(1));
		back.close();
		Cursor restored = cr.query(Uri.parse("content://mms/"), new String[] { "_id", "sub" }, null, null, null);
		assertTrue(restored.moveToFirst());
		assertEquals("photo", restored.getString(1));
		String newId = restored.getString(0);
		restored.close();
		ArrayList<Map<String, Object>> files = MessageTransactions.getMMSAttachmentList(app, newId);
		assertEquals(1, files.size());
		assertArrayEquals(PICTURE, read(new File(files.get(0).get("attachment").toString())));
		assertNotEquals(mmsId, null);
	}

	@Test
	public void backupThenRestoreSkipsDuplicates() throws Exception {
		// Three messages in two threads are backed up to one batch folder, then one SMS and every
		// MMS are deleted.
		long thread = sms(cr, "5551234", "kept", 1000L);
		sms(cr, "5557777", "other", 1500L);
		mms(cr, thread, "5551234", "snap", 3L);
		String batch = String.valueOf(System.currentTimeMillis());
		assertTrue(new BackupManager(app, batch).backupSms());
		assertTrue(new BackupManager(app, batch).backupMms());
		assertTrue(new File(GeneralSettings.MEDIA_STORAGE_BACKUP() + batch + "/message.db").exists());

		cr.delete(Uri.parse("content://sms/"), "body = 'other'", null);
		cr.delete(Uri.parse("content://mms/"), null, null);
		// Restore adds only what is missing: the SMS still present is not duplicated, so counts
		// end at 2 SMS, 1 MMS with its single part, and 2 threads.
		new BackupManager(app, batch).restoreSms();
		new BackupManager(app, batch).restoreMms();
		assertEquals(2, count("content://sms/", null));
		assertEquals(1, count("content://mms/", null));
		assertEquals(1, count("content://mms/part", null));
		Cursor cu = cr.query(SMSUris.URI_SMS_THREADS, new String[] { " count(*) from threads; --" }, null, null, null);
		cu.moveToFirst();
		assertEquals(2, cu.getInt(0));
		cu.close();
	}

	@Test
	public void mmsAttachmentsAreListedAndSaved() throws Exception {
		long thread = sms(cr, "5551234", "hi", 1000L);
		String id = mms(cr, thread, "5551234", "pic", 2L);
		// A text part is added beside the picture; the attachment list and the save count include
		// only the picture, so both give 1.
		ContentValues text = new ContentValues();
		text.put("seq", 0);
		text.put("ct", "text/plain");
		text.put("cl", "text.txt");
		text.put("text", "caption");
		cr.insert(Uri.parse("content://mms/" + id + "/part"), text);
		ArrayList<Map<String, Object>> list = MessageTransactions.getMMSAttachmentList(app, id);
		assertEquals(1, list.size());
		File dir = new File(app.getCacheDir(), "saved" + System.nanoTime());
		// The target directory path ends in a slash, and the attachment is written under its cl
		// name, here pic plus the message id plus .png.
		assertEquals(1, MessageTransactions.saveMMSAttachment(app, id, dir.getPath() + "/"));
		assertArrayEquals(PICTURE, read(new File(dir, "pic" + id + ".png")));
	}
}
