/*
 * Drives backup, restore and the trash box through the app's menus and dialogs under Robolectric,
 * then checks rows in the stub telephony provider. setUp moves the machine's backup folder aside,
 * seeds two SMS from different numbers and opens SMSList; tearDown empties whatever a test wrote
 * and moves the folder back. Work the app finishes later is awaited with waitFor before the counts
 * are asserted.
 */
package com.drataza.magictext;

import static com.drataza.magictext.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.magictext.start.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Backup and restore from SMSList's "More", and the trash box.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashBackupTest {

	Context app;
	ContentResolver cr;
	/**
	 * The id ProviderJobsTest.sms returns for the 5551234 message; the tests use it as that
	 * conversation's thread id, in queries and for TrashManager.
	 */
	long thread;
	SMSList list;
	/** The machine's own backups, set aside while a test runs. */
	final File root = new File(GeneralSettings.MEDIA_STORAGE_BACKUP()), aside = new File(root.getPath() + ".aside");
	/**
	 * True only once root has been renamed. JUnit runs tearDown even when setUp fails, and this
	 * flag keeps it from emptying the real backups then.
	 */
	boolean setAside;

	@Before
	public void setUp() throws Exception {
		// renameTo returns false when root does not exist, so these tests need the backup folder
		// to be there beforehand.
		setAside = root.renameTo(aside);
		assertTrue(setAside);
		app = RuntimeEnvironment.getApplication();
		GeneralSettings.version(app, GeneralSettings.VERSION);
		// The first launch runs Providers.register, which the resolver needs before the inserts
		// below; the second launch opens the list over the seeded messages.
		Launcher.launch();
		cr = app.getContentResolver();
		thread = ProviderJobsTest.sms(cr, "5551234", "lunch at noon?", 1000L);
		ProviderJobsTest.sms(cr, "5557777", "it's late", 2000L);
		list = (SMSList) Launcher.launch();
	}

	@After
	public void tearDown() {
		if (!setAside) return;
		// aside can only be renamed back once root has been emptied and removed.
		clear(root);
		root.delete();
		assertTrue(aside.renameTo(root));
	}

	static void clear(File dir) {
		// listFiles is null for a plain file or a missing path, so nothing happens for those;
		// directories are emptied depth first and are not removed themselves.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				clear(f);
				f.delete();
			}
		}
	}




	/** A received MMS is addressed to the phone's own number too. */
	void toOwnNumber(String mms) {
		ContentValues v = new ContentValues();
		v.put("address", "5550000");
		cr.update(Uri.parse("content://mms/" + mms + "/addr"), v, "type = 151", null);
	}

	void more(int row) {
		shadowOf(list).clickMenuItem(R.id.main_menu_more);
		// In these tests, row 1 of the More list starts a backup and row 2 a restore.
		shadowOf(dialog()).clickOnItem(row);
	}

	@Test
	public void backupThenRestorePutsBackOnlyWhatIsMissing() throws Exception {
		more(2);
		assertEquals(app.getString(R.string.str_mainmenu_restore_noback), toast());
		toOwnNumber(ProviderJobsTest.mms(cr, thread, "5551234", "photo", 3L));
		more(1);
		// Backup takes two positive clicks, the first on a tip dialog, before it writes anything.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> root.list().length == 1 && new File(root.listFiles()[0], "message.db").exists() && !dialog().isShowing());

		// The doubled quote escapes the apostrophe in SQL. Removing one SMS and every MMS gives
		// the restore something to put back, while "lunch at noon?" stays.
		cr.delete(Uri.parse("content://sms/"), "body = 'it''s late'", null);
		cr.delete(Uri.parse("content://mms/"), null, null);
		more(2);
		AlertDialog chooser = dialog();
		shadowOf(chooser).clickOnItem(0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> count("content://mms/", null) == 1 && !chooser.isShowing());
		// Two SMS and one MMS mean that the message still present was not added twice, and that
		// the missing ones came back into the original thread with their one part.
		assertEquals(2, count("content://sms/", null));
		assertEquals(1, count("content://sms/", "body = 'it''s late'"));
		assertEquals(1, count("content://mms/", "sub = 'photo' and thread_id = " + thread));
		assertEquals(1, count("content://mms/part", null));
		assertEquals(2, ((ListView) list.findViewById(R.id.lst_list)).getAdapter().getCount());
	}

	@Test
	public void backupNeedsAWritableFolder() throws Exception {
		// A plain file with the folder's name leaves backup nowhere to write.
		clear(root);
		root.delete();
		assertTrue(root.createNewFile());
		more(1);
		AlertDialog tip = dialog();
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.str_mainmenu_backup_nospace), toast());
	}

	TrashBox trash() throws Exception {
		// As the counts in the tests show, this takes the thread's messages out of the provider
		// and into the trash that TrashBox lists.
		new TrashManager(app, String.valueOf(thread), "0").startBackupConversation();
		final TrashBox box = (TrashBox) Launcher.start(new Intent(app, TrashBox.class));
		waitFor(() -> ((ListView) box.findViewById(R.id.lst_trash_list)).getAdapter() != null);
		return box;
	}

	@Test
	public void trashListsDeletedMessagesAndRestoresOrDeletesOne() throws Exception {
		ProviderJobsTest.mms(cr, thread, "5551234", "photo", 3L);
		TrashBox box = trash();
		ListView lst = (ListView) box.findViewById(R.id.lst_trash_list);
		assertEquals(2, lst.getAdapter().getCount());
		View row = lst.getAdapter().getView(0, null, lst);
		assertEquals("lunch at noon?", ((TextView) row.findViewById(R.id.txtv_trash_body)).getText().toString());

		lst.getOnItemLongClickListener().onItemLongClick(lst, null, 0, 0);
		shadowOf(dialog()).clickOnItem(0);
		waitFor(() -> app.getString(R.string.str_trash_restored).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, count("content://sms/", null));

		waitFor(() -> lst.getAdapter().getCount() == 1);
		lst.getOnItemLongClickListener().onItemLongClick(lst, null, 0, 0);
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.str_trash_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count("content://mms/", null));
	}

	@Test
	public void trashSortsAndRestoresOrDeletesTheTickedRows() throws Exception {
		toOwnNumber(ProviderJobsTest.mms(cr, thread, "5551234", "photo", 3L));
		final TrashBox box = trash();
		final ListView lst = (ListView) box.findViewById(R.id.lst_trash_list);
		shadowOf(box).clickMenuItem(R.id.trash_menu_sortby);
		// Sort option 1 puts the MMS row first; an MMS row shows its subject as <label: subject>.
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> lst.getAdapter() != null && lst.getAdapter().getCount() == 2);
		View first = lst.getAdapter().getView(0, null, lst);
		assertEquals("<" + app.getString(R.string.threading_mmssubject) + ": photo>",
				((TextView) first.findViewById(R.id.txtv_trash_body)).getText().toString());

		first.findViewById(R.id.ckb_trash_check).performClick();
		shadowOf(box).clickMenuItem(R.id.trash_menu_restore);
		shadowOf(dialog()).clickOnItem(0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> count("content://mms/", null) == 1 && lst.getAdapter().getCount() == 1);
		assertEquals(1, count("content://mms/", "thread_id = " + MessageTransactions.getThreadIdFromAddress(app, new String[] { "5551234" })));

		shadowOf(box).clickMenuItem(R.id.trash_menu_delete);
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> lst.getAdapter().getCount() == 0);
		// Only the other thread's SMS is left, so the trashed SMS was deleted rather than
		// restored.
		assertEquals(1, count("content://sms/", null));
	}

	@Test
	public void trashedMmsPartOpensFromItsRow() throws Exception {
		String mms = ProviderJobsTest.mms(cr, thread, "5551234", "photo", 3L);
		TrashBox box = trash();
		ListView lst = (ListView) box.findViewById(R.id.lst_trash_list);
		View row = null;
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			View r = lst.getAdapter().getView(i, null, lst);
			if (r.findViewById(R.id.btn_trash_attachmentview).getVisibility() == View.VISIBLE) row = r;
		}
		Uri saved = Uri.fromFile(new File(GeneralSettings.MEDIA_STORAGE_MMSSAVER() + "pic" + mms + ".png"));
		// Launcher turned on checkActivities, under which an intent that nothing resolves throws,
		// so the expected view intent is passed to handled before the click.
		handled(new Intent(Intent.ACTION_VIEW).setDataAndType(saved, "image/png"));
		row.findViewById(R.id.btn_trash_attachmentview).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(saved, view.getData());
		// The part's bytes must have been copied to pic<id>.png under MMSSAVER, the file the view
		// intent points at.
		assertTrue(java.util.Arrays.equals(ProviderJobsTest.PICTURE, ProviderJobsTest.read(new File(saved.getPath()))));
	}
}
