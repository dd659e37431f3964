/*
 * Checks stand-alone helpers under Robolectric: phone-number parsing and name-card unwrapping,
 * timestamp formatting, MySimpleAdapter row binding, and BackupManager reopening its database.
 * Each test builds its own input and asserts on returned values or built views, so the tests share
 * nothing beyond the Robolectric application.
 */
package com.drataza.magictext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void phoneNumbersAndNameCards() {
		// Digits wrapped in punctuation pass, and so does a name card whose angle brackets hold
		// digits; letters only, a blank and a two-digit string all fail.
		assertTrue(PublicFunctions.isPhoneNumber("+1 (555) 123-4567"));
		assertTrue(PublicFunctions.isPhoneNumber(" Ann <555>"));
		assertFalse(PublicFunctions.isPhoneNumber("abc"));
		assertFalse(PublicFunctions.isPhoneNumber(" "));
		assertFalse(PublicFunctions.isPhoneNumber("12"));
		// nameCardToNumber returns what sits inside the angle brackets, and returns a bare number
		// unchanged.
		assertEquals("555", PublicFunctions.nameCardToNumber("Ann <555>"));
		assertEquals("777", PublicFunctions.nameCardToNumber("777"));
		// strFromRight keeps the last n characters: an 11-character number with n of 7 gives its
		// final seven digits, and a string shorter than n comes back whole.
		assertEquals("1234567", PublicFunctions.strFromRight("+4401234567", 7));
		assertEquals("555", PublicFunctions.strFromRight("555", 7));
	}

	@Test
	public void timesAreFormattedAndBadServerDatesThrow() {
		// Empty and null timestamps both format to an empty string instead of throwing.
		assertEquals("", TimeFormatter.getStringDate(""));
		assertEquals("", PublicFunctions.toSMSReceivedTime(null));
		// The calendar is built in the default time zone, so the expected texts hold only when the
		// formatters read the millisecond count in that same zone.
		long noon = new java.util.GregorianCalendar(2020, 0, 2, 12, 30).getTimeInMillis();
		assertEquals("2020-01-02 12:30", TimeFormatter.getStringDate(String.valueOf(noon)));
		assertEquals("2020-01-02", PublicFunctions.toSMSReceivedTime(String.valueOf(noon)));
		assertTrue(TimeFormatter.getEDateLong(String.valueOf(noon)).contains("2020"));
		// Text that is not a millisecond count must raise NumberFormatException, and the failure
		// message records that AccountInfo depends on this throw.
		try {
			TimeFormatter.getEDateLong("2020-01-02");
			throw new AssertionError("AccountInfo shows the raw field only when this throws");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void mySimpleAdapterBindsStringIdsAndVisibility() {
		Application app = RuntimeEnvironment.getApplication();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		// The map mixes a drawable id, a string resource id, literal text and a visibility
		// constant, so the adapter must turn the resource id into its text and apply the integer
		// as a visibility.
		map.put("icon", R.drawable.icon);
		map.put("action", R.string.g_sure);
		map.put("descr", "plain text");
		map.put("processing", View.VISIBLE);
		list.add(map);
		MySimpleAdapter adpt = new MySimpleAdapter(app, list, R.layout.simple_selection_item,
				new String[] { "icon", "action", "descr", "processing" },
				new int[] { R.id.img_simple_selection_icon, R.id.txtv_simple_selection_name, R.id.txtv_simple_selection_descr, R.id.prgb_simple_selection_acting });
		ViewGroup parent = new FrameLayout(app);
		// A null convertView makes the adapter inflate a new row into the FrameLayout parent.
		View row = adpt.getView(0, null, parent);
		assertEquals(app.getString(R.string.g_sure), ((TextView) row.findViewById(R.id.txtv_simple_selection_name)).getText().toString());
		assertEquals("plain text", ((TextView) row.findViewById(R.id.txtv_simple_selection_descr)).getText().toString());
		assertEquals(View.VISIBLE, ((ProgressBar) row.findViewById(R.id.prgb_simple_selection_acting)).getVisibility());
	}

	@Test
	public void backupDatabaseReopensAfterClose() {
		Application app = RuntimeEnvironment.getApplication();
		String batch = String.valueOf(System.currentTimeMillis() + 7);
		BackupManager bm = new BackupManager(app, batch);
		SQLiteDatabase db = bm.getWritableDatabase();
		// Closing the returned handle and asking again checks that getWritableDatabase reopens
		// instead of handing back the closed one; the sms query then runs on the reopened database
		// and finds no rows.
		db.close();
		SQLiteDatabase again = bm.getWritableDatabase();
		assertTrue(again.isOpen());
		Cursor cu = bm.query("sms", null, null, null, null, null, null);
		assertEquals(0, cu.getCount());
		cu.close();
		// The batch name is also the backup folder name, so the database file sits at
		// MEDIA_STORAGE_BACKUP, then the batch, then message.db.
		assertTrue(new java.io.File(GeneralSettings.MEDIA_STORAGE_BACKUP() + batch + "/message.db").exists());
	}
}
