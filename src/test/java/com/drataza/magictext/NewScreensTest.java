/*
 * Drives the contact picker, the registration form, the map location screen, the application
 * settings and the two smiley parsers on data the tests create. setUp stores the current version
 * and launches the app once; each test then starts its screen with Launcher.start and checks the
 * activity's result intent, the latest toast, stored GeneralSettings values or the spans produced.
 * contact() is shared with the other test classes to seed the contacts provider.
 */
package com.drataza.magictext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.magictext.start.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens and helpers that the first commit called but lacked, on input made here.
 */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {

	Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		GeneralSettings.version(app, GeneralSettings.VERSION);
		Launcher.launch();
	}

	/**
	 * The contact row goes in first because the URI it returns supplies contact_id for the phone
	 * row; the number is stored in data1.
	 */
	static void contact(Context app, String name, String number) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		Uri contact = app.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), v);
		v = new ContentValues();
		v.put("contact_id", contact.getLastPathSegment());
		v.put("data1", number);
		v.put("data2", 2);
		app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), v);
	}

	/**
	 * Starts cls with a plain intent and returns the activity Launcher created.
	 */
	Activity open(Class<?> cls) throws Exception {
		return Launcher.start(new Intent(app, cls));
	}

	@Test
	public void contactPickerReturnsTheTickedRecipients() throws Exception {
		contact(app, "Ann", "5551234");
		contact(app, "Bob", "5559876");
		Activity picker = open(Contactlist.class);
		ListView list = (ListView) picker.findViewById(R.id.lst_contact_list);
		assertEquals(2, list.getAdapter().getCount());
		// Ticking before filtering checks that ticks survive the filter: the filtered list keeps
		// one row, its tick adds to the first, and the result lists both as name <number> entries,
		// each followed by a comma and a space.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ckb_contact_check).performClick();
		((EditText) picker.findViewById(R.id.txtb_contact_search)).setText("Bob");
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.ckb_contact_check).performClick();
		picker.findViewById(R.id.btn_contact_apply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("Ann <5551234>, Bob <5559876>, ", shadowOf(picker).getResultIntent().getStringExtra("Recipients"));
		// A new picker clears the static RECIPIENTS, so no ticks carry over from the earlier
		// picker.
		open(Contactlist.class);
		assertEquals("", Contactlist.RECIPIENTS);
	}

	@Test
	public void untickingANumberKeepsTheNumberItEnds() throws Exception {
		// The names equal the numbers, and the shorter number is the tail of the longer one, so
		// the result carries bare numbers and unticking must tell the two apart.
		contact(app, "5551234", "5551234");
		contact(app, "15551234", "15551234");
		Activity picker = open(Contactlist.class);
		ListView list = (ListView) picker.findViewById(R.id.lst_contact_list);
		View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
		first.findViewById(R.id.ckb_contact_check).performClick();
		second.findViewById(R.id.ckb_contact_check).performClick();
		// Row order is not assumed; the name text shows which view holds the shorter number.
		boolean firstIsShort = ((TextView) first.findViewById(R.id.txtv_contact_name)).getText().toString().equals("5551234");
		(firstIsShort ? first : second).findViewById(R.id.ckb_contact_check).performClick();
		picker.findViewById(R.id.btn_contact_apply).performClick();
		// Only the longer number remains, written bare with the trailing comma and space.
		assertEquals("15551234, ", shadowOf(picker).getResultIntent().getStringExtra("Recipients"));
	}

	@Test
	public void registerChecksItsFieldsBeforePosting() throws Exception {
		Activity reg = open(Register.class);
		EditText email = (EditText) reg.findViewById(R.id.txtb_reg_account);
		EditText pwd = (EditText) reg.findViewById(R.id.txtb_reg_pwd);
		EditText confirm = (EditText) reg.findViewById(R.id.txtb_reg_confirmpwd);
		View register = reg.findViewById(R.id.btn_reg_register);
		// cases and input are parallel: each email, password and confirmation triple must raise
		// its toast, in order a bad email, an empty password, a three-letter password, a
		// mismatched confirmation, and matching fields with the checkbox still unticked.
		int[][] cases = { { R.string.str_reg_w_noemail }, { R.string.str_reg_w_password }, { R.string.str_reg_w_invalidpwd },
				{ R.string.str_reg_w_repassword }, { R.string.str_reg_w_disagreement } };
		String[][] input = { { "ann", "", "" }, { "ann@mail.example", "", "" }, { "ann@mail.example", "abc", "abc" },
				{ "ann@mail.example", "secret1", "secret2" }, { "ann@mail.example", "secret1", "secret1" } };
		for (int i = 0; i < cases.length; i++) {
			email.setText(input[i][0]);
			pwd.setText(input[i][1]);
			confirm.setText(input[i][2]);
			register.performClick();
			assertEquals(reg.getString(cases[i][0]), ShadowToast.getTextOfLatestToast());
		}
		((CheckBox) reg.findViewById(R.id.rad_reg_account)).setChecked(true);
		assertEquals(View.GONE, reg.findViewById(R.id.view_account_second).getVisibility());
		register.performClick();
		Activity login = Launcher.follow(reg);
		assertTrue(login instanceof AccountLogin);
		assertEquals("ann@mail.example", ((EditText) login.findViewById(R.id.txtb_email)).getText().toString());
	}

	@Test
	public void mapviewReturnsTheLocationOrSaysItFailed() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off the screen reports failure as it starts; later GPS is turned on
		// with a last-known fix so the pick button has a location to return.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		open(Mapview.class);
		assertEquals(app.getString(R.string.str_map_locationfailed), ShadowToast.getTextOfLatestToast());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.125);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Activity map = open(Mapview.class);
		map.findViewById(R.id.btn_mapview_pickmap).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// The result joins latitude and longitude with a comma and no space, in Double's own
		// printing, so 51.5 and -0.125 give 51.5,-0.125.
		assertEquals("51.5,-0.125", shadowOf(map).getResultIntent().getStringExtra("location"));
	}

	@Test
	public void applicationSettingsAreStored() throws Exception {
		Activity settings = open(SettingApplication.class);
		ListView list = (ListView) settings.findViewById(R.id.lst_autoforward_to_email_list);
		// Rows 1 to 3 toggle picture quality, hiding free SMS and the first-use tip; one click
		// each moves them to true, true and false.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 3, 3);
		assertTrue(GeneralSettings.highPictureQuality(app));
		assertTrue(GeneralSettings.hideFreeSms(app));
		assertTrue(!GeneralSettings.firstUseTip(app));
		// Row 0 opens a text dialog for the signature, which is stored once the positive button's
		// work has run on the main looper.
		list.performItemClick(null, 0, 0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.txtb_simple_text_dialog)).setText("-- Ann");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("-- Ann", GeneralSettings.signature(app));
		// A freshly built row 2 now describes the free-SMS menu as hidden.
		assertEquals(app.getString(R.string.str_setting_hide_freesms_menu_y),
				((android.widget.TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.txtv_setting_descr)).getText().toString());
	}

	@Test
	public void smileySpansKeepTheTextAndItsSpans() {
		// The text holds an ASCII smiley and a private-use character, with a bold span over the
		// first two letters.
		SpannableString text = new SpannableString("hi :-) \uE001!");
		text.setSpan(new StyleSpan(1), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The parsers are chained: the emoji pass gets the smiley pass's output and must keep the
		// text, the bold span and the smiley image while adding its own image, sized by the 32 and
		// 32 arguments.
		CharSequence smileys = SmileyParser.getInstance().addSmileySpans(text);
		Spanned out = (Spanned) EmojiSmileyParser.getInstance().addSmileySpans(smileys, 32, 32);
		assertEquals(text.toString(), out.toString());
		assertEquals(1, out.getSpans(0, out.length(), StyleSpan.class).length);
		ImageSpan[] images = out.getSpans(0, out.length(), ImageSpan.class);
		assertEquals(2, images.length);
		// Offset 7 holds the private-use character, so its span's drawable shows the requested
		// width.
		assertEquals(32, out.getSpans(7, 8, ImageSpan.class)[0].getDrawable().getBounds().width());
		// The table's length and one fixed entry are pinned, so resizing or reordering the table
		// fails here.
		assertEquals(474, EmojiSmileyParser.DEFAULT_SMILEY_TEXTS.length);
		assertEquals("\uE05A", EmojiSmileyParser.DEFAULT_SMILEY_TEXTS[89]);
	}
}
