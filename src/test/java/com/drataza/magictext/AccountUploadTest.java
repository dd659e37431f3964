/*
 * Robolectric tests that drive the account screens (AccountInfo, Register, AccountLogin), Auth and
 * Threading's attachment uploads by clicking views, then check the dialog shown, toasts, started
 * intents, stored settings and the server's file store. The statically imported helpers are used
 * throughout: dialog() reads the current dialog, next() takes a started intent, handled()
 * registers an app for an intent, and waitFor() polls until background work has finished. setUp
 * resets static state before each test. Accounts registered on the server get a fresh address each
 * time, so earlier registrations never collide with later ones. Tests that point Poster or
 * Uploader at an unreachable address put the static field back, because later tests share it.
 */
package com.drataza.magictext;

import static com.drataza.magictext.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.magictext.start.Launcher;
import com.drataza.magictext.stubs.WebApi;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The account screens, the licence check, uploads of attachments and their display, with the web
 * API stand-in and the provider stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountUploadTest {

	/**
	 * The Robolectric application context, set again before every test.
	 */
	Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The version is stored before launching, so launching sees the current version already
		// recorded.
		GeneralSettings.version(app, GeneralSettings.VERSION);
		Launcher.launch();
		// UPLOADING is static, so an upload left running by an earlier test would otherwise still
		// count; offersThePurchase waits for it to be false.
		Uploader.UPLOADING = false;
		// sent() returns as soon as either record is non-null, so a message left from an earlier
		// test would let it return that old text.
		sms().clearLastSentTextMessageParams();
		sms().clearLastSentMultipartTextMessageParams();
		// pickPicture asserts that the picture launcher starts an ACTION_PICK intent, which needs
		// an app registered for image picks.
		handled(new Intent(Intent.ACTION_PICK).setType("image/*"));
	}

	/**
	 * Each call gives a new address, such as "user" followed by the nanoTime digits. This matters
	 * because the server refuses a second registration of the same address, as registerAndSignIn
	 * shows. It is also always longer than the 13 characters an address needs to count as an
	 * account.
	 */
	static String account() {
		return "user" + System.nanoTime() + "@mail.example";
	}

	/** Registers the account with the server through the app's Poster and stores it. */
	static String registered(Context app) {
		String email = account();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("EMAIL", email));
		params.add(new BasicNameValuePair("PASSWORD", "secret1"));
		// A reply beginning with "100" is taken as a successful registration. Any other reply
		// fails the calling test right here.
		assertTrue(new Poster().doPost(Poster.API_REGISTER, params).startsWith("100"));
		// Storing the address is what makes Auth and AccountInfo treat the app as signed in.
		GeneralSettings.account(app, email);
		return email;
	}



	Activity open(Class<?> cls) throws Exception {
		// Launcher.start returns the created activity, so its views can be read and clicked
		// directly.
		return Launcher.start(new Intent(app, cls));
	}

	@Test
	public void accountScreenAsksToJoinOrShowsTheTrial() throws Exception {
		Activity info = open(AccountInfo.class);
		assertEquals(app.getString(R.string.str_account_noregistration_msg), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button, so the Register intent has been started before
		// next() reads it.
		ShadowLooper.idleMainLooper();
		assertEquals(Register.class.getName(), next().getComponent().getClassName());
		assertTrue(info.isFinishing());

		registered(app);
		final Activity trial = open(AccountInfo.class);
		// The status is filled in after a background load, so the text stays empty until it
		// arrives.
		waitFor(() -> ((TextView) trial.findViewById(R.id.txtv_account_status_info)).getText().length() > 0);
		assertEquals(app.getString(R.string.str_account_status_try), ((TextView) trial.findViewById(R.id.txtv_account_status_info)).getText().toString());
		// Only requires a run of four digits somewhere in the expiry text, for example a year, not
		// an exact date.
		assertTrue(((TextView) trial.findViewById(R.id.txtv_account_expiry_info)).getText().toString().matches(".*\\d{4}.*"));
		// The support and send-address buttons start mail intents, which need a registered mail
		// app.
		ActionsAndReceiversTest.mailApp();
		trial.findViewById(R.id.btn_account_paymentissue_technical).performClick();
		assertEquals("support@app.example", next().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		trial.findViewById(R.id.btn_account_sendaddress).performClick();
		assertEquals(GeneralSettings.ST_LINKS_PURCHASE + GeneralSettings.account(app), next().getStringExtra(Intent.EXTRA_TEXT));
		// Registered before the click so that the purchase button's ACTION_VIEW resolves to an
		// app.
		viewer(Uri.parse(GeneralSettings.ST_LINKS_PURCHASE + GeneralSettings.account(app)));
		trial.findViewById(R.id.btn_account_purchase).performClick();
		assertEquals(GeneralSettings.ST_LINKS_PURCHASE + GeneralSettings.account(app), next().getDataString());
	}

	@Test
	public void licenceIsNeverGrantedAndFailuresAreReported() throws Exception {
		assertEquals(Auth.AUTH_NO_ACCOUNT, Auth.auth(app));
		GeneralSettings.account(app, account());
		assertEquals(Auth.AUTH_NOT_FOUND, Auth.auth(app));
		registered(app);
		assertEquals(Auth.AUTH_EXPIRED, Auth.auth(app));
		String server = Poster.API_LOGIN_N;
		// The unreachable login address makes the request fail. The finally block restores the
		// static field even if an assertion fails, so later tests reach the real server.
		Poster.API_LOGIN_N = "http://127.0.0.1:9/closed";
		try {
			assertEquals(Auth.AUTH_ERROR, Auth.auth(app));
			open(AccountInfo.class);
			// AccountInfo reports the failed check as a toast, and only after its background load
			// has ended.
			waitFor(() -> app.getString(R.string.str_account_loading_fail).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Poster.API_LOGIN_N = server;
		}
	}

	@Test
	public void registerAndSignIn() throws Exception {
		String email = account();
		Activity reg = open(Register.class);
		// Shorter than 13 characters, an address is no account to AccountInfo and Auth.
		((EditText) reg.findViewById(R.id.txtb_reg_account)).setText("j770@ab.io");
		((EditText) reg.findViewById(R.id.txtb_reg_pwd)).setText("secret1");
		((EditText) reg.findViewById(R.id.txtb_reg_confirmpwd)).setText("secret1");
		((CheckBox) reg.findViewById(R.id.chb_reg_agreement)).setChecked(true);
		reg.findViewById(R.id.btn_reg_register).performClick();
		assertEquals(app.getString(R.string.str_reg_w_noemail), ShadowToast.getTextOfLatestToast());
		((EditText) reg.findViewById(R.id.txtb_reg_account)).setText(email);
		reg.findViewById(R.id.btn_reg_register).performClick();
		// Registration finishes in the background and then stores the address, so the test waits
		// for the stored value.
		waitFor(() -> email.equals(GeneralSettings.account(app)));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Launcher.follow(reg) instanceof AccountInfo);

		Activity again = open(Register.class);
		((EditText) again.findViewById(R.id.txtb_reg_account)).setText(email);
		((EditText) again.findViewById(R.id.txtb_reg_pwd)).setText("secret2");
		((EditText) again.findViewById(R.id.txtb_reg_confirmpwd)).setText("secret2");
		((CheckBox) again.findViewById(R.id.chb_reg_agreement)).setChecked(true);
		again.findViewById(R.id.btn_reg_register).performClick();
		// Registering the same address again is refused by the server. The dialog's positive
		// button then leads to AccountLogin instead of AccountInfo.
		waitFor(() -> app.getString(R.string.str_reg_inprocess_email_is_registered).equals(String.valueOf(shadowOf(dialog()).getMessage())));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity login = Launcher.follow(again);
		assertTrue(login instanceof AccountLogin);

		EditText mail = (EditText) login.findViewById(R.id.txtb_email);
		EditText pwd = (EditText) login.findViewById(R.id.txtb_password);
		mail.setText("nobody");
		login.findViewById(R.id.btn_login).performClick();
		// "nobody" fails the address format check, so the toast comes without a server call being
		// awaited.
		assertEquals(app.getString(R.string.login_email_format), ShadowToast.getTextOfLatestToast());
		mail.setText(email);
		login.findViewById(R.id.btn_login).performClick();
		// The password field is still empty here, which gives the password-format toast.
		assertEquals(app.getString(R.string.login_password_format), ShadowToast.getTextOfLatestToast());
		pwd.setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password is only found out by the server, so the toast comes later and must be
		// polled for.
		waitFor(() -> app.getString(R.string.login_incorrect_user).equals(ShadowToast.getTextOfLatestToast()));
		// Opened for one address, it signs in with the one typed.
		String other = registered(app);
		// Clearing the stored account means the wait below passes only once the login has stored
		// the typed address.
		GeneralSettings.account(app, "");
		mail.setText(other);
		pwd.setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> other.equals(GeneralSettings.account(app)));
		assertTrue(Launcher.follow(login) instanceof AccountInfo);
	}

	/** A picture in the media provider, as a gallery app hands it back. */
	Uri picture() throws Exception {
		// The nanoTime suffix keeps each picked picture a new file. Files.copy would throw if the
		// target already existed.
		File file = new File(GeneralSettings.MEDIA_STORAGE(), "pick" + System.nanoTime() + ".png");
		// The relative path is resolved from the working directory the tests run in. The app icon
		// serves as a real, non-empty PNG.
		Files.copy(new File("src/main/res/drawable/icon.png").toPath(), file.toPath());
		ContentValues v = new ContentValues();
		// The provider row's _data column points at the copied file, as it does for media rows.
		v.put("_data", file.getPath());
		return app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), v);
	}

	/** The text that the radio got, a long one's parts joined. */
	static String sent() throws Exception {
		// Sending happens after the click returns, so the test polls until the radio has received
		// either kind of message.
		waitFor(() -> sms().getLastSentMultipartTextMessageParams() != null || sms().getLastSentTextMessageParams() != null);
		if (sms().getLastSentTextMessageParams() != null) return sms().getLastSentTextMessageParams().getText();
		// A long text arrives split into parts, which are joined with no separator. For example,
		// the parts "abc" and "def" give "abcdef".
		return android.text.TextUtils.join("", sms().getLastSentMultipartTextMessageParams().getParts());
	}

	/** An app that opens this link. */
	static void viewer(Uri data) {
		handled(new Intent(Intent.ACTION_VIEW, data));
	}

	Threading compose() throws Exception {
		// Started with no thread id extra, unlike the tests that open an existing conversation.
		return (Threading) Launcher.start(new Intent(app, Threading.class));
	}

	/**
	 * Goes through the attach dialog to the picture launcher and chooses item 0. The camera test
	 * chooses item 1. It then returns the picture Uri as a successful result, which starts the
	 * upload.
	 */
	void pickPicture(Threading t, Uri picture) throws Exception {
		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_pic).performClick();
		shadowOf(dialog()).clickOnItem(0);
		Intent pick = next();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/** The upload of an expired trial ends in the offer to purchase, which opens the account's link. */
	void offersThePurchase(Threading t) throws Exception {
		// The trial from registered() is already expired (see the licence test), so every upload
		// ends in the expired dialog. The test waits until the upload flag has cleared and that
		// dialog is showing.
		waitFor(() -> !Uploader.UPLOADING && dialog() != null && dialog().isShowing()
				&& app.getString(R.string.str_upgrade_expired).equals(String.valueOf(shadowOf(dialog()).getMessage())));
		assertEquals(app.getString(R.string.str_upload_status_fail), ((TextView) t.findViewById(R.id.txtv_uploadstatus)).getText().toString());
		// Registered before the positive button is pressed, so its ACTION_VIEW of the purchase
		// link resolves.
		viewer(Uri.parse(GeneralSettings.ST_LINKS_PURCHASE + GeneralSettings.account(app)));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(GeneralSettings.ST_LINKS_PURCHASE + GeneralSettings.account(app), next().getDataString());
	}

	@Test
	public void galleryPictureShowsAndItsUploadOffersThePurchase() throws Exception {
		registered(app);
		// Turns on high picture quality, so the picture goes through that setting's path before
		// the upload.
		GeneralSettings.highPictureQuality(app, true);
		// Takes a count of the server's stored files before the upload. list() returns null while
		// the folder does not exist, which is counted as 0.
		String[] stored = WebApi.STORE.list();
		final Threading t = compose();
		pickPicture(t, picture());
		offersThePurchase(t);
		assertTrue(((BitmapDrawable) ((ImageButton) t.findViewById(R.id.btn_attachview)).getDrawable()).getBitmap() != null);
		// The count is unchanged because a refused upload stores nothing on the server.
		assertEquals(stored == null ? 0 : stored.length, WebApi.STORE.list() == null ? 0 : WebApi.STORE.list().length);
	}

	@Test
	public void uploadRefusesBadFilesAndAsksForAnAccount() throws Exception {
		Threading t = compose();
		File empty = new File(GeneralSettings.MEDIA_STORAGE(), "empty" + System.nanoTime() + ".txt");
		empty.createNewFile();
		// Each case pairs a path with the resource id of the toast it should give, stored as a
		// string and parsed back below. A missing file gives the not-found toast, and a zero-byte
		// file gives the size toast.
		String[][] cases = { { "/sdcard/none.png", "" + R.string.str_upload_filenotfound }, { empty.getPath(), "" + R.string.str_upload_filesizeinvalid } };
		for (String[] c : cases) {
			t.findViewById(R.id.btn_attach).performClick();
			dialog().findViewById(R.id.btn_attach_launcher_other).performClick();
			Intent browse = next();
			assertEquals(FileBrowser.class.getName(), browse.getComponent().getClassName());
			shadowOf(t).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(c[0]))));
			assertEquals(app.getString(Integer.parseInt(c[1])), ShadowToast.getTextOfLatestToast());
		}

		pickPicture(t, picture());
		// With no account stored, the upload stops at the unregistered dialog. Its positive button
		// then opens Register.
		waitFor(() -> app.getString(R.string.str_reg_unregistered).equals(String.valueOf(shadowOf(dialog()).getMessage())));
		assertEquals(app.getString(R.string.str_upload_status_fail), ((TextView) t.findViewById(R.id.txtv_uploadstatus)).getText().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Register.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void failedUploadIsRetriedOrDiscarded() throws Exception {
		registered(app);
		final Threading t = compose();
		String server = Uploader.API_UPLOAD;
		// Pointing uploads at a closed port makes the first attempt fail, which shows the retry
		// button.
		Uploader.API_UPLOAD = "http://127.0.0.1:9/closed";
		pickPicture(t, picture());
		final View retry = t.findViewById(R.id.btn_uploadretry);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		// The working address is restored before retrying, so the retry reaches the server and
		// ends in the purchase offer.
		Uploader.API_UPLOAD = server;
		retry.performClick();
		offersThePurchase(t);

		pickPicture(t, picture());
		offersThePurchase(t);
		// A long click on the attachment offers to discard it. Confirming stops the upload and
		// hides the container.
		t.findViewById(R.id.view_attachcontainer).performLongClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!Uploader.UPLOADING);
		assertEquals(View.GONE, t.findViewById(R.id.view_attachcontainer).getVisibility());
	}

	@Test
	public void cameraVideoECardAndOtherFilesUploadsOfferThePurchase() throws Exception {
		registered(app);
		final Threading t = compose();
		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_audio).performClick();
		// Asking for audio reports that no recorder is available, since none is registered.
		assertEquals(app.getString(R.string.str_launcher_voxrecorder_noengine), ShadowToast.getTextOfLatestToast());

		handled(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE));
		handled(new Intent(Intent.ACTION_PICK).setType("video/*"));
		android.content.ComponentName ecard = new android.content.ComponentName("com.drataza.smslibrary", "com.drataza.smslibrary.Ecard");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(ecard);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(ecard, new android.content.IntentFilter(Intent.ACTION_MAIN));

		// Empties the queue of started intents, so each next() below returns the intent from its
		// own click.
		while (next() != null) {
		}
		// The camera writes the picture where the app asked.
		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_pic).performClick();
		shadowOf(dialog()).clickOnItem(1);
		Intent shoot = next();
		// The camera result carries no data, so the app reads the picture from tmp.png in
		// MEDIA_STORAGE. The test writes the file there itself.
		File output = new File(GeneralSettings.MEDIA_STORAGE(), "tmp.png");
		Files.copy(new File("src/main/res/drawable/icon.png").toPath(), output.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(t).receiveResult(shoot, Activity.RESULT_OK, new Intent());
		offersThePurchase(t);
		// The temporary camera file is removed once the upload has finished.
		assertTrue(!output.exists());

		// A picked video from the media provider.
		File video = new File(GeneralSettings.MEDIA_STORAGE(), "clip" + System.nanoTime() + ".3gp");
		// A short, non-empty file, since an empty file would be refused before any upload.
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		ContentValues v = new ContentValues();
		v.put("_data", video.getPath());
		Uri clip = app.getContentResolver().insert(Uri.parse("content://media/external/video/media"), v);
		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_video).performClick();
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(t).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(clip));
		offersThePurchase(t);

		// The e-card app returns the path of the card it made.
		File card = new File(GeneralSettings.MEDIA_STORAGE(), "card" + System.nanoTime() + ".png");
		Files.copy(new File("src/main/res/drawable/icon.png").toPath(), card.toPath());
		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_ecard).performClick();
		Intent make = next();
		// The e-card app is asked to return the card it made, and the result's data is that card's
		// file Uri.
		assertEquals("Y", make.getStringExtra("RETURN"));
		shadowOf(t).receiveResult(make, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
		offersThePurchase(t);

		// Another file, from the app's file browser.
		File doc = new File(GeneralSettings.MEDIA_STORAGE(), "notes" + System.nanoTime() + ".txt");
		Files.write(doc.toPath(), "notes".getBytes());
		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_other).performClick();
		shadowOf(t).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		offersThePurchase(t);
	}

	@Test
	public void locationGoesOutAsAMapLinkAndShowsAsAMap() throws Exception {
		final Threading t = compose();
		t.findViewById(R.id.btn_attach).performClick();
		dialog().findViewById(R.id.btn_attach_launcher_location).performClick();
		Intent map = next();
		assertEquals(Mapview.class.getName(), map.getComponent().getClassName());
		// Mapview hands back the coordinates as the "location" extra.
		shadowOf(t).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("location", "51.5,-0.125"));
		((EditText) t.findViewById(R.id.txtb_newbody)).setText("5551234");
		((EditText) t.findViewById(R.id.txtb_msg)).setText("here");
		t.findViewById(R.id.btn_send).performClick();
		String sent = sent();
		// The location is not uploaded. The body "here" gets " < ", the location label, ": ", a
		// map link built from the coordinates, and " > " appended, and findAttachment finds no
		// upload in it.
		assertEquals("here < " + app.getString(R.string.str_upload_flags_location) + ": http://maps.google.com/maps?q=loc:51.5,-0.125 > ", sent);
		assertEquals("", SetAttachment.findAttachment(sent));
		// Finds the conversation the message was written to, so that it can be opened.
		long thread = MessageTransactions.getThreadIdFromAddress(app, new String[] { "5551234" });
		final Threading shown = (Threading) Launcher.start(new Intent(app, Threading.class).putExtra(Threading.SMS_THREAD_ID_KEY, String.valueOf(thread)));
		final ListView items = (ListView) shown.findViewById(R.id.lst_list);
		waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
		// getView is called directly to build the row, because a ListView under Robolectric lays
		// out no children on its own.
		ImageButton button = (ImageButton) items.getAdapter().getView(0, null, items).findViewById(R.id.img_attachment);
		assertEquals(View.VISIBLE, button.getVisibility());
		viewer(Uri.parse("http://maps.google.com/maps?q=loc:51.5,-0.125"));
		button.performClick();
		assertEquals("http://maps.google.com/maps?q=loc:51.5,-0.125", next().getDataString());
	}

	@Test
	public void receivedUploadShowsItsThumbnailDownloadsAndOpens() throws Exception {
		// Another phone's upload, in the server's store.
		String key = "sent" + System.nanoTime() + ".png";
		WebApi.STORE.mkdirs();
		File file = new File(WebApi.STORE, key);
		Files.copy(new File("src/main/res/drawable/icon.png").toPath(), file.toPath());
		String url = WebApi.start() + "/files/" + key;
		long thread = ProviderJobsTest.sms(app.getContentResolver(), "5551234", "a photo < Picture: " + url + " > ", 1000L);
		final Threading t = (Threading) Launcher.start(new Intent(app, Threading.class).putExtra(Threading.SMS_THREAD_ID_KEY, String.valueOf(thread)));
		final ListView items = (ListView) t.findViewById(R.id.lst_list);
		waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
		final ImageButton button = (ImageButton) items.getAdapter().getView(0, null, items).findViewById(R.id.img_attachment);
		assertEquals(View.VISIBLE, button.getVisibility());
		// The row shows the attachment button and hides the body text view.
		assertEquals(View.GONE, items.getAdapter().getView(0, null, items).findViewById(R.id.txtv_body).getVisibility());
		// At first the button shows the placeholder picture resource. Once the thumbnail has been
		// fetched, the drawable is no longer created from a resource, which is reported as -1.
		assertEquals(R.drawable.launcher_picture, shadowOf(button.getDrawable()).getCreatedFromResId());
		waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == -1);
		button.performClick();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// query(key)[2] stays "-1" until the download has stored its saved path, which is then
		// compared byte for byte with the server's file.
		waitFor(() -> !new UploadsManager(app).query(key)[2].equals("-1"));
		File saved = new File(new UploadsManager(app).query(key)[2]);
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath())));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		handled(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(saved), "image/*"));
		button.performClick();
		Intent open = next();
		assertEquals(Uri.fromFile(saved), open.getData());
		assertEquals("image/*", open.getType());
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void receivedFileWithoutAnExtensionDownloadsIntoTheAppFolder() throws Exception {
		// A key with no extension gives a file without one. The file is saved directly in
		// MEDIA_STORAGE, not in a folder for its type.
		String key = "notes" + System.nanoTime();
		WebApi.STORE.mkdirs();
		File file = new File(WebApi.STORE, key);
		Files.write(file.toPath(), "shopping list".getBytes());
		long thread = ProviderJobsTest.sms(app.getContentResolver(), "5551234", "a file < File: " + WebApi.start() + "/files/" + key + " > ", 1000L);
		Threading t = (Threading) Launcher.start(new Intent(app, Threading.class).putExtra(Threading.SMS_THREAD_ID_KEY, String.valueOf(thread)));
		final ListView items = (ListView) t.findViewById(R.id.lst_list);
		waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
		items.getAdapter().getView(0, null, items).findViewById(R.id.img_attachment).performClick();
		waitFor(() -> !new UploadsManager(app).query(key)[2].equals("-1"));
		File saved = new File(new UploadsManager(app).query(key)[2]);
		assertEquals(new File(GeneralSettings.MEDIA_STORAGE()).getPath(), saved.getParent());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath())));
	}
}
