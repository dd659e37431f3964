/*
 * Exercises the conversation list and the search results screen from the app's start, with two
 * incoming SMS in two threads, only one of them from a saved contact. setUp writes the current
 * version, launches once, seeds the contact and messages, then launches again and keeps that
 * second result as the list. Tests drive the screens by clicks, menu items and dialog buttons,
 * then read started intents through next() and shown dialogs through dialog().
 */
package com.drataza.magictext;

import static com.drataza.magictext.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.magictext.start.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * The conversation list (SMSList) and the search (SearchResult), from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ListAndSearchTest {

	/**
	 * Rebuilt before every test; thread is the provider-assigned thread of the contact's SMS,
	 * which several tests expect in the intents they read.
	 */
	ContentResolver cr;
	SMSList list;
	long thread;

	@Before
	public void setUp() throws Exception {
		// The version is stored before any launch, and only the second launch's result is cast to
		// SMSList.
		GeneralSettings.version(RuntimeEnvironment.getApplication(), GeneralSettings.VERSION);
		Launcher.launch();
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		NewScreensTest.contact(RuntimeEnvironment.getApplication(), "Ann", "5551234");
		// This message is older than the other one, and the tests expect it at row 1, so the list
		// shows the newer conversation first.
		thread = ProviderJobsTest.sms(cr, "5551234", "lunch at noon?", 1000L);
		ProviderJobsTest.sms(cr, "5557777", "it's late", 2000L);
		list = (SMSList) Launcher.launch();
	}




	/** A store app that opens market:// links for the package. */
	static void store(String pkg) {
		// The URI built here must match, character for character, the one asserted after the
		// library prompt's positive button.
		handled(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
	}


	@Test
	public void rowsOpenTheThreadItsActionsAndCompose() {
		ListView lst = (ListView) list.findViewById(R.id.lst_list);
		// Two threads give two rows; row 1 is the contact's older thread, which is why its id and
		// body are expected below.
		assertEquals(2, lst.getAdapter().getCount());
		lst.performItemClick(null, 1, 0);
		Intent open = next();
		assertEquals(Threading.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(thread), open.getStringExtra(Threading.SMS_THREAD_ID_KEY));
		lst.getOnItemLongClickListener().onItemLongClick(lst, null, 1, 0);
		Intent actions = next();
		assertEquals(SMSActions.class.getName(), actions.getComponent().getClassName());
		assertEquals("lunch at noon?", actions.getStringExtra("body"));
		// The long press passes the row position as a string extra named _index, here "1".
		assertEquals("1", actions.getStringExtra("_index"));
		list.findViewById(R.id.btn_compose).performClick();
		Intent compose = next();
		assertEquals(Threading.class.getName(), compose.getComponent().getClassName());
		// Compose opens Threading with no extras at all, unlike opening a thread, which carries
		// its id.
		assertNull(compose.getExtras());
	}

	@Test
	public void searchBoxShowsItsTipOnceAndSearchesTypedText() {
		View search = list.findViewById(R.id.btn_search);
		EditText box = (EditText) list.findViewById(R.id.txtb_searchbox);
		// The first tap shows the one-time tip and reveals the box; a second tap with an empty box
		// hides it and starts nothing. Only a tap with typed text starts the search with that
		// text, and afterwards the tip is no longer due.
		search.performClick();
		assertEquals(list.getString(R.string.str_message_search_st_title), shadowOf(dialog()).getTitle().toString());
		assertEquals(View.VISIBLE, box.getVisibility());
		search.performClick();
		assertEquals(View.GONE, box.getVisibility());
		assertNull(next());
		search.performClick();
		box.setText("noon");
		search.performClick();
		assertEquals("noon", next().getStringExtra("KEYWORDS"));
		assertFalse(FirstTimeUseTip.messageSearch(list));
	}

	@Test
	public void quickActionOffersTheLibraryWhenItIsMissing() {
		store("com.drataza.smslibrary");
		list.findViewById(R.id.btn_quick_action).performClick();
		// Item 1 of the quick-action dialog needs the library package; with it not installed, the
		// not-installed message appears and its positive button leads to the store.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(list.getString(R.string.str_moreapp_sl_noinstall), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Queued main-thread work runs before the started intent is read.
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=com.drataza.smslibrary", next().getData().toString());
	}

	@Test
	public void menuSetsSilentModeAndOpensTheOtherScreens() {
		// Silent mode: the positive button confirms, then item 2 of the mode list leaves vibrate
		// on and sound off.
		shadowOf(list).clickMenuItem(R.id.main_menu_silent);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(dialog()).clickOnItem(2);
		assertFalse(GeneralSettings.sound(list));
		assertTrue(GeneralSettings.vibrate(list));
		RoboMenu menu = new RoboMenu(list);
		// onMenuOpened is called by hand on a RoboMenu so the free-SMS item's visibility is
		// recomputed from hideFreeSms each time the menu opens.
		list.onCreateOptionsMenu(menu);
		list.onMenuOpened(0, menu);
		assertTrue(menu.findItem(R.id.main_menu_freesms).isVisible());
		GeneralSettings.hideFreeSms(list, true);
		list.onMenuOpened(0, menu);
		assertFalse(menu.findItem(R.id.main_menu_freesms).isVisible());
		// screens and items are parallel arrays; each menu item must start the class at the same
		// index.
		Class<?>[] screens = { TrashBox.class, AccountInfo.class, Settings.class };
		int[] items = { R.id.main_menu_trash, R.id.main_menu_account, R.id.main_menu_setting };
		for (int i = 0; i < items.length; i++) {
			shadowOf(list).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
		// With no free-SMS app installed, the item shows a message dialog instead of starting a
		// screen.
		shadowOf(list).clickMenuItem(R.id.main_menu_freesms);
		assertEquals(list.getString(R.string.str_mainmenu_freesms_no_install), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void moreReadsAllAndDeletesAll() throws Exception {
		ListView lst = (ListView) list.findViewById(R.id.lst_list);
		// Both seeded SMS are unread, so the first row shows the new marker.
		assertEquals(View.VISIBLE, lst.getAdapter().getView(0, null, lst).findViewById(R.id.img_smslist_new).getVisibility());
		shadowOf(list).clickMenuItem(R.id.main_menu_more);
		// More item 0 marks everything read in the provider at once, but the rows drop their
		// markers only after the main looper runs.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(0, count("content://sms/", "read = 0"));
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 2; i++) {
			assertEquals(View.GONE, lst.getAdapter().getView(i, null, lst).findViewById(R.id.img_smslist_new).getVisibility());
		}
		shadowOf(list).clickMenuItem(R.id.main_menu_more);
		// Item 3 asks for confirmation; the SMS table empties only later, so the test polls with
		// waitFor before checking that no conversations remain.
		shadowOf(dialog()).clickOnItem(3);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> count("content://sms/", null) == 0);
		assertEquals(0, count("content://mms-sms/conversations", null));
	}

	@Test
	public void searchFindsMatchesAndOpensThem() throws Exception {
		// SearchResult is started directly with a KEYWORDS extra, the same extra the search box
		// sends.
		Activity found = Launcher.start(new Intent(list, SearchResult.class).putExtra("KEYWORDS", "noon"));
		ListView lst = (ListView) found.findViewById(R.id.lst_searchresult_list);
		assertEquals(1, lst.getAdapter().getCount());
		// The title resource holds $1 for the match count and $2 for the keyword, quoted and with
		// a leading space; one match on "noon" fills in 1 and  "noon".
		assertEquals(list.getString(R.string.str_searchresult_title).replace("$1", "1").replace("$2", " \"noon\""),
				((TextView) found.findViewById(R.id.txtv_searchresult_title)).getText().toString());
		View row = lst.getAdapter().getView(0, null, lst);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.txtv_searchresult_name)).getText().toString());
		assertEquals("lunch at noon?", ((TextView) row.findViewById(R.id.txtv_searchresult_body)).getText().toString());
		// A click opens the matched message's thread, while a long press opens SMSActionsDetails
		// rather than the SMSActions used by the list.
		lst.performItemClick(null, 0, 0);
		assertEquals(String.valueOf(thread), next().getStringExtra(Threading.SMS_THREAD_ID_KEY));
		lst.getOnItemLongClickListener().onItemLongClick(lst, null, 0, 0);
		assertEquals(SMSActionsDetails.class.getName(), next().getComponent().getClassName());

		// A keyword with an apostrophe must still find the one body containing it, and a word
		// found in neither body gives an empty list.
		Activity none = Launcher.start(new Intent(list, SearchResult.class).putExtra("KEYWORDS", "it's"));
		assertEquals(1, ((ListView) none.findViewById(R.id.lst_searchresult_list)).getAdapter().getCount());
		none = Launcher.start(new Intent(list, SearchResult.class).putExtra("KEYWORDS", "dinner"));
		assertEquals(0, ((ListView) none.findViewById(R.id.lst_searchresult_list)).getAdapter().getCount());
	}
}
