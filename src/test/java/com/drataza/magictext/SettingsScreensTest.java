/*
 * Walks the settings screens, the reply-service list, the contact and file browsers and About,
 * starting from a launched SMSList. setUp passes to handled() the help, donate and reply-help
 * links and a call to the support number, so the intents those rows start can be read back through
 * next(). Tests tap rows by their actionFlag with ActionsAndReceiversTest.tap, then check the
 * started intent, the stored GeneralSettings value or the row text read by descr(). row() and
 * waitFor() let the file browser test follow a list that reloads after each click.
 */
package com.drataza.magictext;

import static com.drataza.magictext.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drataza.magictext.start.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/**
 * The settings screens, the reply-service list, the contact and file browsers and About.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * Rebuilt for every test; list is the SMSList from setUp and opens Settings through its menu.
	 */
	Context app;
	SMSList list;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		GeneralSettings.version(app, GeneralSettings.VERSION);
		list = (SMSList) Launcher.launch();
		for (String url : new String[] { GeneralSettings.ST_LINKS_FAQS, GeneralSettings.ST_LINKS_DONATE, GeneralSettings.ST_LINKS_FAQS_ETR, "tel:" + app.getString(R.string.str_about_tel) }) {
			// The support number is reached with ACTION_CALL and every link with ACTION_VIEW, the
			// actions the tested rows and buttons use.
			handled(new Intent(url.startsWith("tel:") ? Intent.ACTION_CALL : Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}



	Activity open(Class<?> cls) throws Exception {
		// Starts cls directly, without passing through the menus.
		return Launcher.start(new Intent(app, cls));
	}

	/**
	 * Finds the row whose actionFlag, compared as text, equals flag, then builds that row's view
	 * and returns its description. Rows are found by flag, not position, so a reordered list still
	 * works, and a missing flag fails the test with an AssertionError naming it.
	 */
	static String descr(Activity screen, int listId, int flag) {
		ListView lst = (ListView) screen.findViewById(listId);
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			if (((Map<?, ?>) lst.getAdapter().getItem(i)).get("actionFlag").toString().equals(String.valueOf(flag))) {
				return ((TextView) lst.getAdapter().getView(i, null, lst).findViewById(R.id.txtv_setting_descr)).getText().toString();
			}
		}
		throw new AssertionError("no row " + flag);
	}

	@Test
	public void settingsRowsOpenTheirScreensAndLinks() throws Exception {
		shadowOf(list).clickMenuItem(R.id.main_menu_setting);
		// Launcher.follow gives the screen the menu click started, here Settings.
		Activity settings = Launcher.follow(list);
		// flags and screens are parallel arrays; each flag's row must start the class at the same
		// index.
		int[] flags = { Settings.SET_ABOUT, Settings.SET_NOTIFY, Settings.SET_AUTO_FORWARD, Settings.SET_APPLICATION, Settings.SET_PURCHASE };
		Class<?>[] screens = { About.class, SettingNotifier.class, SettingsAutoToEmail.class, SettingApplication.class, AccountInfo.class };
		for (int i = 0; i < flags.length; i++) {
			ActionsAndReceiversTest.tap(settings, R.id.lst_setting_list, flags[i]);
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
		// Help and support open their links, share starts Threading with the share statement as
		// the new body, and the message counter row shows its no-plugin dialog.
		ActionsAndReceiversTest.tap(settings, R.id.lst_setting_list, Settings.SET_HELP);
		assertEquals(GeneralSettings.ST_LINKS_FAQS, next().getDataString());
		ActionsAndReceiversTest.tap(settings, R.id.lst_setting_list, Settings.SET_SUPPORT_US);
		assertEquals(GeneralSettings.ST_LINKS_DONATE, next().getDataString());
		ActionsAndReceiversTest.tap(settings, R.id.lst_setting_list, Settings.SET_SHARE);
		assertEquals(app.getString(R.string.str_about_share_statement), next().getStringExtra(Threading.SMS_NEW_BODY_KEY));
		ActionsAndReceiversTest.tap(settings, R.id.lst_setting_list, Settings.SET_MSGCOUNTER);
		assertEquals(app.getString(R.string.str_setting_msg_count_noplugin), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void notificationSettingsToggleAndShowTheStoredValue() throws Exception {
		Activity n = open(SettingNotifier.class);
		int listId = R.id.lst_autoforward_to_email_list;
		// One tap turns notifications off, so they start on, and the row then shows the off text.
		ActionsAndReceiversTest.tap(n, listId, SettingNotifier.SET_NOTIFY);
		assertFalse(GeneralSettings.notify(app));
		assertEquals(app.getString(R.string.str_setting_notify_off), descr(n, listId, SettingNotifier.SET_NOTIFY));
		ActionsAndReceiversTest.tap(n, listId, SettingNotifier.SET_FAILURE_NOTIFY);
		assertFalse(GeneralSettings.notifySendFailed(app));
		// Mode item 0 turns both sound and vibrate off, and the row shows the sound-off text.
		ActionsAndReceiversTest.tap(n, listId, SettingNotifier.SET_NOTIFY_MODE);
		shadowOf(dialog()).clickOnItem(0);
		assertFalse(GeneralSettings.sound(app) || GeneralSettings.vibrate(app));
		assertEquals(app.getString(R.string.str_setting_notify_mode_soundoff), descr(n, listId, SettingNotifier.SET_NOTIFY_MODE));
		ActionsAndReceiversTest.tap(n, listId, SettingNotifier.SET_POPUP);
		// The popup row's intent is started to reach the popup settings, whose three toggles each
		// go off after one tap.
		Activity popup = Launcher.start(next());
		ActionsAndReceiversTest.tap(popup, listId, SettingPopupNotifier.SET_MSGPOPUP_ONOFF);
		ActionsAndReceiversTest.tap(popup, listId, SettingPopupNotifier.SET_MSGPOPUP_CLEAN_NOTIC);
		ActionsAndReceiversTest.tap(popup, listId, SettingPopupNotifier.SET_MSGPOPUP_MAKE_READ);
		assertFalse(GeneralSettings.popupNotify(app) || GeneralSettings.closeMsgPopupCleanNotify(app) || GeneralSettings.closeMsgPopupMakeRead(app));
	}

	@Test
	public void autoForwardSettingsStoreTheAddressAndOpenTheReplyList() throws Exception {
		Activity a = open(SettingsAutoToEmail.class);
		int listId = R.id.lst_autoforward_to_email_list;
		// Forwarding to mail starts enabled, and one tap turns it off.
		assertTrue(GeneralSettings.autoForwardToMail(app));
		ActionsAndReceiversTest.tap(a, listId, SettingsAutoToEmail.SET_AUTOTOEMAIL);
		assertFalse(GeneralSettings.autoForwardToMail(app));
		ActionsAndReceiversTest.tap(a, listId, SettingsAutoToEmail.SET_AUTOTOEMAIL_ADDR);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.txtb_simple_text_dialog)).setText("not-an-email");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Whatever is typed is stored and read back unchanged.
		assertEquals("not-an-email", GeneralSettings.autoforwardToMailAddr(app));
		ActionsAndReceiversTest.tap(a, listId, SettingsAutoToEmail.SET_AUTOTOEMAIL_ADDR);
		d = dialog();
		((EditText) d.findViewById(R.id.txtb_simple_text_dialog)).setText("");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After an empty entry, the address row shows the no-address text.
		assertEquals(app.getString(R.string.str_autoforward_to_email_noaddr), descr(a, listId, SettingsAutoToEmail.SET_AUTOTOEMAIL_ADDR));
		// The reply toggle is checked against its value before the tap, so the test does not
		// depend on its default.
		boolean reply = GeneralSettings.mailToReply(app);
		ActionsAndReceiversTest.tap(a, listId, SettingsAutoToEmail.SET_AUTOTOEMAIL_MTR);
		assertEquals(!reply, GeneralSettings.mailToReply(app));
		ActionsAndReceiversTest.tap(a, listId, SettingsAutoToEmail.SET_AUTOTOEMAIL_HOWITWORKS);
		assertEquals(GeneralSettings.ST_LINKS_FAQS_ETR, next().getDataString());
		ActionsAndReceiversTest.tap(a, listId, SettingsAutoToEmail.SET_AUTOTOEMAIL_MTR_LIST);
		assertEquals(EtrList.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void replyListAddsChecksEditsAndDeletes() throws Exception {
		Activity etr = open(EtrList.class);
		ListView lst = (ListView) etr.findViewById(R.id.lst_setting_list);
		shadowOf(etr).clickMenuItem(R.id.etrlist_menu_add);
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.txtb_etrlist_add_number)).setText("abc");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.str_etrlist_no_number), ShadowToast.getTextOfLatestToast());
		add = dialog();
		((EditText) add.findViewById(R.id.txtb_etrlist_add_number)).setText("5551234");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.str_etrlist_no_carrier), ShadowToast.getTextOfLatestToast());
		add = dialog();
		((EditText) add.findViewById(R.id.txtb_etrlist_add_name)).setText("Ann's phone");
		((Spinner) add.findViewById(R.id.spr_etrlist_carriers)).setSelection(4);
		// With a name and spinner position 4 chosen, the entry is saved, one row appears, and
		// EtrManager maps the number to an email address that begins with the number and ends in
		// that carrier's domain.
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, lst.getAdapter().getCount());
		assertEquals("5551234@txt.bellmobility.ca", new EtrManager(app).getAddress("5551234"));

		lst.getOnItemLongClickListener().onItemLongClick(lst, null, 0, 0);
		// Long-press item 1 edits the entry, and the new number then maps to an address starting
		// with it.
		shadowOf(dialog()).clickOnItem(1);
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(R.id.txtb_etrlist_add_number)).setText("5559876");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new EtrManager(app).getAddress("5559876").startsWith("5559876@"));

		lst.getOnItemLongClickListener().onItemLongClick(lst, null, 0, 0);
		// Item 0 deletes after confirmation; the list empties while the adapter still holds an
		// open cursor.
		shadowOf(dialog()).clickOnItem(0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, lst.getAdapter().getCount());
		assertFalse(((android.widget.CursorAdapter) lst.getAdapter()).getCursor().isClosed());
	}

	@Test
	public void contactBrowserFiltersAndReturnsThePick() throws Exception {
		NewScreensTest.contact(app, "Ann", "5551234");
		NewScreensTest.contact(app, "Bob", "5559876");
		Activity b = open(SingleContactBrowser.class);
		ListView lst = (ListView) b.findViewById(R.id.lst_contact_list);
		assertEquals(2, lst.getAdapter().getCount());
		((EditText) b.findViewById(R.id.txtb_contact_search)).setText("Bo");
		assertEquals(1, lst.getAdapter().getCount());
		lst.performItemClick(null, 0, 0);
		assertEquals("Bob", shadowOf(b).getResultIntent().getStringExtra("name"));
		assertEquals("5559876", shadowOf(b).getResultIntent().getStringExtra("number"));
	}

	@Test
	public void fileBrowserWalksTheCardAndReturnsAFile() throws Exception {
		// The folder sits under /sdcard so the browser reaches it through magictext and medias;
		// the nanoTime suffix gives each run a new folder.
		File dir = new File("/sdcard/magictext/medias/browse" + System.nanoTime());
		dir.mkdirs();
		File file = new File(dir, "note.txt");
		PublicFunctions.writeTxt(file.getPath(), "hello", false);
		final Activity fb = open(FileBrowser.class);
		final ListView lst = (ListView) fb.findViewById(R.id.lst_filebrowser_list);
		// The listing appears only after each step, so the test waits for the adapter and then for
		// each expected name before clicking its position from row().
		waitFor(() -> lst.getAdapter() != null);
		waitFor(() -> row(lst, "magictext") >= 0);
		lst.performItemClick(null, row(lst, "magictext"), 0);
		waitFor(() -> row(lst, "medias") >= 0);
		lst.performItemClick(null, row(lst, "medias"), 0);
		waitFor(() -> row(lst, dir.getName()) >= 0);
		lst.performItemClick(null, row(lst, dir.getName()), 0);
		waitFor(() -> row(lst, "note.txt") >= 0);
		// Back inside the new folder returns to medias, shown by the folder's entry coming back,
		// and keeps the browser open.
		fb.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> row(lst, dir.getName()) >= 0);
		lst.performItemClick(null, row(lst, dir.getName()), 0);
		waitFor(() -> row(lst, "note.txt") >= 0);
		lst.performItemClick(null, row(lst, "note.txt"), 0);
		// Picking a file ends the browser with the file's URI as the result data.
		assertEquals(Uri.fromFile(file), shadowOf(fb).getResultIntent().getData());
	}

	/**
	 * Returns the first position whose item map has the given name, or -1 when none matches or the
	 * adapter is not set yet, so waitFor can poll it before the first listing.
	 */
	static int row(ListView lst, String name) {
		for (int i = 0; lst.getAdapter() != null && i < lst.getAdapter().getCount(); i++) {
			if (String.valueOf(((Map<?, ?>) lst.getAdapter().getItem(i)).get("name")).equals(name)) return i;
		}
		return -1;
	}

	@Test
	public void aboutShowsTheVersionAndContactsUs() throws Exception {
		ActionsAndReceiversTest.mailApp();
		// A log line is written before About opens; its email button then attaches LOG_FILE as
		// EXTRA_STREAM.
		PublicFunctions.log("a line for the log");
		Activity about = open(About.class);
		// The version text is the label, a colon and a space, then V5.0.
		assertEquals(app.getString(R.string.str_about_version) + ": V5.0", ((TextView) about.findViewById(R.id.txtv_about_version)).getText().toString());
		about.findViewById(R.id.btn_about_contact_email).performClick();
		Intent mail = next();
		assertEquals(app.getString(R.string.str_about_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(Uri.fromFile(new File(GeneralSettings.LOG_FILE())), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// The SMS button passes the support number as recipients, and the voice button calls tel:
		// plus that number, the same intent setUp passed to handled().
		about.findViewById(R.id.btn_about_contact_sms).performClick();
		assertEquals(app.getString(R.string.str_about_tel), next().getStringExtra(Threading.SMS_RECIPIENTS_KEY));
		about.findViewById(R.id.btn_about_contact_vm).performClick();
		assertEquals("tel:" + app.getString(R.string.str_about_tel), next().getDataString());
	}
}
