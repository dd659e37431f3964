/*
 * Shows one SMS/MMS conversation and composes messages either to it or to new recipients typed
 * into an auto-completing field. onCreate turns the intent into a thread id, and init loads the
 * contact header, the message list (getSMSItems feeding a ThreadingAdapter) and any saved draft.
 * Sending writes an outbox row through the SMS provider and hands it to SmsManager with broadcast
 * intents for sent and delivered status. Slow work runs on plain threads that report back through
 * handler or uploadHandler, which update the views: packing the thread as HTML for email, saving
 * MMS attachments, deleting, uploading an attachment and sending to several recipients. An
 * uploaded attachment leaves its link in UPLOADED_INFO, which the next send appends to the body,
 * and leaving with the back key saves or discards the draft and marks the thread read.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Threading extends Activity {

	/**
	 * Intent extra keys read by onCreate; SMS_THREAD_ID_KEY is also the key under which the thread
	 * id goes into saved instance state.
	 */
	public static String SMS_THREAD_ID_KEY = "SMS_THREAD_ID";
	public static String SMS_NEW_BODY_KEY = "SMS_NEW_BODY";
	public static String SMS_ATTACHMENT_KEY = "SMS_ATTACHMENT";
	public static String SMS_RECIPIENTS_KEY = "SMS_RECIPIENTS";
	/**
	 * Length above which a text send is split into parts in sendSms; onCreate replaces it with
	 * GeneralSettings.MAX_MESSAGE_LENGTH, and replaces SMS_PORT, the destination port for binary
	 * sends, the same way.
	 */
	private static int MAX_SMS_MESSAGE_LENGTH = 68;
	private static int SMS_PORT = 8091;
	private LinearLayout lnRecipientContainer;
	private MultiAutoCompleteTextView txtbRecipients;
	private LinearLayout lnAttachContainer;
	private ImageButton btnAttachView;
	private ProgressBar prgbUploadProgress;
	private ImageView imgUploadStatus;
	private TextView txtvUploadStatus;
	private Button btnRetry;
	private QuickContactBadge btnContactPhoto;
	private ImageButton btnBrowseRecipients;
	private ImageButton btnAddAttachments;
	private ImageButton btnFace;
	private TextView txtvContactName;
	private TextView txtvContactNumber;
	private EditText txtbSmsBody;
	private Button btnSendSms;
	private ProgressBar prgbLoading;
	private ListView lstvSMSItems;
	private ImageButton btnSpeak;

	private SimpleCursorAdapter adptSMSItems;

	/**
	 * what codes for messages posted to handler by the background workers and by getSMSItems.
	 */
	private int intApplySMSItems = 1;
	private int intPackMsgToSendSucc = 2;
	private int intPackMsgToSendFailed = 3;
	private int intSaveAttachmentDone = 4;
	private int intDeleteMsgDone = 5;

	/**
	 * Thread shown on screen; it stays empty while composing to new recipients, which is how
	 * onMenuOpened, btnSendSmsOnClick and onKeyDown tell the two modes apart. SMS_RECIPIENT_IDS
	 * holds the thread's recipient ids separated by spaces, which is how btnSendSmsOnClick counts
	 * them.
	 */
	private String SMS_THREAD_ID = "";
	private String SMS_RECIPIENT_IDS = "";

	/**
	 * Written into the protocol column of every outgoing row by sendSms.
	 */
	private int protocol = 0;

	/**
	 * Header values filled by init; strSmsContactId is a comma-separated id list whose first entry
	 * selects the photo.
	 */
	private String strSmsAddress = "";
	private String strSmsContactId = "";
	private String strSmsContactName = "";
	/**
	 * Draft state filled by hasDraft: while blnIfDraft is set, strDraftSmsId names the draft row
	 * that sendSms or saveSmsDraft update instead of inserting a new row, and strDraft is the text
	 * onKeyDown compares against to decide whether the body changed.
	 */
	private boolean blnIfDraft = false;
	private String strDraftSmsId = "";
	private String strDraft = "";

	/**
	 * Set once the back key has started finishing the activity, so further back presses are
	 * swallowed.
	 */
	private boolean HAS_FINISHED = false;

	/**
	 * Current attachment panel state, one of the UPLOADUI_ codes below; uploadUiShow records it
	 * and onSaveInstanceState saves it.
	 */
	private int UPLOADUI_VISIBILITY = 3;
	private int UPLOADUI_UPLOAD = 0;
	private int UPLOADUI_SUCC = 1;
	private int UPLOADUI_FAILED = 2;
	private int UPLOADUI_GONE = 3;
	private int UPLOADUI_RETRY = 4;
	private int UPLOADUI_LOCATION = 5;

	/**
	 * UPLOADED_INFO is the " < label: link > " suffix appended to the next message body;
	 * UPLOADED_FLAGS is the label for the attachment kind that goes into it.
	 */
	private String UPLOADED_INFO = "";
	private String UPLOADED_FLAGS = "";

	public String strPackageName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.threading);
		// The screen stays on while this activity is shown; onDestroy clears the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Settings values replace the static defaults for every later send.
		MAX_SMS_MESSAGE_LENGTH = GeneralSettings.MAX_MESSAGE_LENGTH;
		SMS_PORT = GeneralSettings.SMS_PORT;
		// Paired with the false call in onDestroy.
		GeneralSettings.threadShow(this, true);

		lnRecipientContainer = (LinearLayout) findViewById(R.id.view_recipient_container);
		txtbRecipients = (MultiAutoCompleteTextView) findViewById(R.id.txtb_newbody);
		// This watcher drives contact suggestions for the entry after the last comma.
		txtbRecipients.addTextChangedListener(txtbRecipientsOnTextChange);

		lnAttachContainer = (LinearLayout) findViewById(R.id.view_attachcontainer);
		btnAttachView = (ImageButton) findViewById(R.id.btn_attachview);
		prgbUploadProgress = (ProgressBar) findViewById(R.id.prgb_uploadprogress);
		imgUploadStatus = (ImageView) findViewById(R.id.img_uploadstatus);
		txtvUploadStatus = (TextView) findViewById(R.id.txtv_uploadstatus);
		btnRetry = (Button) findViewById(R.id.btn_uploadretry);
		btnBrowseRecipients = (ImageButton) findViewById(R.id.btn_browsecontact);
		devider_under_recipient = (TextView) findViewById(R.id.txtv_devider_under_recipient);

		btnContactPhoto = (QuickContactBadge) findViewById(R.id.btn_contact);
		btnAddAttachments = (ImageButton) findViewById(R.id.btn_attach);
		btnFace = (ImageButton) findViewById(R.id.btn_face);
		txtvContactName = (TextView) findViewById(R.id.txtv_contactname);
		txtvContactNumber = (TextView) findViewById(R.id.txtv_contactnum);

		txtbSmsBody = (EditText) findViewById(R.id.txtb_msg);
		btnSendSms = (Button) findViewById(R.id.btn_send);
		prgbLoading = (ProgressBar) findViewById(R.id.prgb_loading);
		lstvSMSItems = (ListView) findViewById(R.id.lst_list);
		// The list scrolls to its newest item whenever its data changes.
		lstvSMSItems.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		btnSpeak = (ImageButton) findViewById(R.id.btn_speak);

		btnSpeak.setOnClickListener(btnSpeakOnClick);

		txtbRecipients.setOnItemClickListener(txtbRecipientsOnItemClick);
		lstvSMSItems.setItemsCanFocus(true);
		lstvSMSItems.setOnItemLongClickListener(lstvSMSItemOnLongClick);

		btnAddAttachments.setOnClickListener(btnAddAttachmentOnClick);
		btnFace.setOnClickListener(addFace);
		btnSendSms.setOnClickListener(btnSendSmsOnClick);
		btnBrowseRecipients.setOnClickListener(btnBrowseRecipientsOnClick);

		lnAttachContainer.setOnLongClickListener(lnAttachContainerOnLongClick);

		// The attachment panel starts hidden until an upload or a location is chosen.
		uploadUiShow(UPLOADUI_GONE);
		Bundle extras = getIntent().getExtras();

		// A data URI yields a single address whose thread id is looked up and put into extras, so
		// the code below treats it like an explicit thread request; a scheme-specific part of "
		// 5551234 " becomes the address "5551234".
		Uri uri = getIntent().getData();
		if (uri != null) {
			if (extras == null) {
				extras = new Bundle();
			}
			String address = uri.getSchemeSpecificPart().trim();
			String[] addrs = new String[] { address };
			Long thread_id = Long.valueOf(-1);
			try {
				thread_id = MessageTransactions.getThreadIdFromAddress(
						Threading.this, addrs);
			} catch (Exception e) {

				PublicFunctions.log(e.toString() + " - SMSDetails.onCreate");
				// If the lookup fails, the activity closes instead of opening an empty composer.
				Threading.this.finish();
				return;
			}

			extras.putString(Threading.SMS_THREAD_ID_KEY, thread_id + "");
		}

		// Without extras the screen opens in new-message mode, with the recipient row visible and
		// a placeholder name.
		if (extras == null) {

			lnRecipientContainer.setVisibility(View.VISIBLE);
			txtvContactName.setText(R.string.threading_name_no_recipient);
			txtvContactNumber.setText("");
			txtvContactNumber.setVisibility(View.GONE);
			devider_under_recipient.setVisibility(View.VISIBLE);
		} else {
			// Body sources are applied in this order, so a later key wins: SMS_NEW_BODY_KEY, then
			// "sms_body", then the standard EXTRA_TEXT.
			if (extras.containsKey(Threading.SMS_NEW_BODY_KEY)) {
				txtbSmsBody.setText(extras.getString(Threading.SMS_NEW_BODY_KEY));
			}
			if (extras.containsKey("sms_body")) {
				txtbSmsBody.setText(extras.getString("sms_body"));
			}
			if (extras.containsKey("android.intent.extra.TEXT")) {
				txtbSmsBody.setText(extras.getString("android.intent.extra.TEXT"));
			}
			if (extras.containsKey(Threading.SMS_RECIPIENTS_KEY)) {
				txtbRecipients.setText(extras.getString(Threading.SMS_RECIPIENTS_KEY));
			}

			// No thread id means a new message; otherwise the recipient field is cleared and
			// hidden, even if SMS_RECIPIENTS_KEY filled it above, and init loads the thread.
			if (!extras.containsKey(Threading.SMS_THREAD_ID_KEY)) {

				lnRecipientContainer.setVisibility(View.VISIBLE);
				txtvContactName.setText(R.string.threading_name_no_recipient);
				txtvContactNumber.setText("");
				txtvContactNumber.setVisibility(View.GONE);
				devider_under_recipient.setVisibility(View.VISIBLE);
			} else {

				txtbRecipients.setText("");
				lnRecipientContainer.setVisibility(View.GONE);
				SMS_THREAD_ID = extras.getString(Threading.SMS_THREAD_ID_KEY);
				init(SMS_THREAD_ID);
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle out) {

		// Saves the thread id, the typed body and the attachment panel state, which
		// onRestoreInstanceState reapplies.
		super.onSaveInstanceState(out);

		if (SMS_THREAD_ID_KEY != null) {
			if (SMS_THREAD_ID_KEY.length() > 0) {
				out.putString(SMS_THREAD_ID_KEY, SMS_THREAD_ID);
			}
		}
		out.putString("sms_body", txtbSmsBody.getText().toString());
		out.putInt("update_visibility", UPLOADUI_VISIBILITY);
	}

	@Override
	public void onRestoreInstanceState(Bundle in) {

		super.onRestoreInstanceState(in);
		if (in.containsKey(Threading.SMS_THREAD_ID_KEY)) {
			// init reloads the header, the list and the draft; an empty saved id leaves init doing
			// nothing.
			init(in.getString(Threading.SMS_THREAD_ID_KEY));
		}
		if (in.containsKey("sms_body")) {
			txtbSmsBody.setText(in.getString("sms_body"));
		}
		if (in.containsKey("update_visibility")) {
			uploadUiShow(in.getInt("update_visibility"));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the keep-screen-on flag and the registration made in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		GeneralSettings.threadShow(this, false);
	}

	/**
	 * Switches the screen into thread mode: it hides the recipient row, resolves contact, name and
	 * photo, then queues the message list and loads the draft. An empty id does nothing, and any
	 * exception closes the activity.
	 */
	private void init(String thread_id) {
		try {
			if (!thread_id.equals("")) {

				SMS_THREAD_ID = thread_id;
				lnRecipientContainer.setVisibility(View.GONE);
				devider_under_recipient.setVisibility(View.GONE);
				SMS_RECIPIENT_IDS = ContactSeeker.getRecipientIdsByThreadId(this, SMS_THREAD_ID);
				// As the code reads it, contact[0] holds addresses, contact[1] contact ids and
				// contact[2] names, each comma-separated.
				String[] contact = ContactSeeker.getAddressesByRecipientIds(this, SMS_RECIPIENT_IDS, 3);
				if (contact != null) {
					// With more than two ids "..." is appended to the full address and name
					// strings: ids "4,8,15" split into 3 parts and get the ellipsis, while "4,8"
					// are shown unchanged.
					if (contact[1].split(",").length > 2) {
						strSmsAddress = contact[0] + "...";
						strSmsContactName = contact[2] + "...";
					} else {
						strSmsAddress = contact[0];
						strSmsContactName = contact[2];
					}
					strSmsContactId = contact[1];
					// The badge is tied only to the first address.
					btnContactPhoto.assignContactFromPhone(contact[0].split(",")[0], true);
				}
				// A photo is loaded only for a real first contact id; an empty entry or "-1" skips
				// it, and a loaded photo is scaled to 55 by 55.
				String[] contactIds = strSmsContactId.split(",");
				Bitmap bmpPhoto = null;
				if (contactIds.length > 0) {
					if (contactIds[0].length() > 0) {
						if (!contactIds[0].equals("-1")) {
							bmpPhoto = loadContactPhoto(Long.parseLong(contactIds[0]));
							bmpPhoto = PublicFunctions.imageToCertainResolution(this, bmpPhoto, 55, 55);
						}
					}
				}

				if (bmpPhoto != null) {
					btnContactPhoto.setImageBitmap(bmpPhoto);
				}

				// Both lines start with the address; the name line switches to the contact name
				// when one is known, and the number line is hidden when name and address are
				// equal.
				txtvContactName.setText(strSmsAddress);
				txtvContactNumber.setText(strSmsAddress);
				if (strSmsContactName.length() > 0) {
					if (!strSmsContactName.equals(""))
						txtvContactName.setText(strSmsContactName);
				}

				if (strSmsContactName.equals(strSmsAddress)) {
					txtvContactNumber.setVisibility(View.GONE);
				} else {
					txtvContactNumber.setVisibility(View.VISIBLE);
				}

				// The spinner stays until handler processes the intApplySMSItems message that
				// refreshSMSList queues.
				prgbLoading.setVisibility(View.VISIBLE);

				refreshSMSList();

				// The handler message is processed after init returns, so blnIfDraft and strDraft
				// set here are already in place when the list is applied and the draft text goes
				// into the body.
				hasDraft(SMS_THREAD_ID);

			}
		} catch (Exception e) {

			PublicFunctions.log(e.toString() + " - SMSDetails.init");
			Threading.this.finish();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.smsdetails_menu, menu);
		return true;
	}

	/**
	 * Thread-only actions are hidden in new-message mode, where the id is "" or "-1"; translate is
	 * always offered.
	 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		MenuItem email = menu.findItem(R.id.smsdetails_menu_email);
		MenuItem delete = menu.findItem(R.id.smsdetails_menu_delete);
		MenuItem saveAttach = menu.findItem(R.id.smsdetails_menu_saveattach);
		MenuItem translate = menu.findItem(R.id.smsdetails_menu_translate);

		if (SMS_THREAD_ID.length() == 0 || SMS_THREAD_ID.equals("-1")) {
			email.setVisible(false);
			delete.setVisible(false);
			saveAttach.setVisible(false);
		}
		translate.setVisible(true);

		return true;
	}

	/**
	 * For email and save-attachment, when FirstTimeUseTip returns true the action is handed to the
	 * listener of its two-argument overload and runs only once that dialog's button is pressed.
	 * The method always returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.smsdetails_menu_delete:
			deleteThread(SMS_THREAD_ID);

			break;
		case R.id.smsdetails_menu_email:
			if (FirstTimeUseTip.forwardViaEmail(this)) {

				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						smsThreadBuilder(SMS_THREAD_ID);
					}
				};

				FirstTimeUseTip.forwardViaEmail(this, onClick);

			} else {
				smsThreadBuilder(SMS_THREAD_ID);
			}
			break;

		case R.id.smsdetails_menu_saveattach:
			if (FirstTimeUseTip.saveAttachment(this)) {

				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						saveAttachment(SMS_THREAD_ID);
					}
				};

				FirstTimeUseTip.saveAttachment(this, onClick);

			} else {
				saveAttachment(SMS_THREAD_ID);
			}

			break;
		case R.id.smsdetails_menu_translate:
			translate(0, txtbSmsBody.getText().toString());

			break;

		default:

			break;

		}
		return false;
	}

	/**
	 * Sends the text to an external translator activity by explicit component and action,
	 * expecting a result under LAUNCHER_TRANSLATE, which onActivityResult handles. If the launch
	 * throws, for example because the component is not installed, the user is offered the store
	 * page instead. The language goes as its decimal string, "0" from the menu, and false is
	 * returned only for blank text.
	 */
	private boolean translate(int Language, String txt) {
		boolean ok = true;
		if (txt.trim().length() < 1) {
			ShowToast(getString(R.string.str_smsdetail_menu_translate_notxt));
			ok = false;
		} else {
			try {
				Bundle bundle = new Bundle();
				bundle.putString("SOURCE", txt);
				bundle.putString("LANGUAGE", Language + "");
				bundle.putString("NEED_RESULT", "Y");
				Intent trans = new Intent();
				ComponentName cn = new ComponentName("com.drataza.plugin.translate", "com.drataza.plugin.translate.Main");
				trans.setComponent(cn);
				trans.setAction("com.drataza.plugin.translate.TRANSLATE_PACK");

				trans.putExtras(bundle);
				startActivityForResult(trans, Threading.LAUNCHER_TRANSLATE);
			} catch (Exception e) {
				PublicFunctions.log(e.toString() + " - SMSActionsDetails - Launch translator");
				downloadTranslator();
			}
		}
		return ok;
	}

	/**
	 * Two-button dialog; the positive button opens the translator's store listing through a market
	 * URI, the negative one just closes.
	 */
	public void downloadTranslator() {
		DialogInterface.OnClickListener y = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				Uri uri = Uri.parse("market://details?id=com.drataza.plugin.translate");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		};
		DialogInterface.OnClickListener n = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		};
		AlertDialog dlg = new AlertDialog.Builder(Threading.this).create();
		dlg.setTitle(getString(R.string.str_smsaction_msg_detail_translate));
		dlg.setMessage(getString(R.string.str_smsaction_msg_detail_translate_noinstall));
		dlg.setButton(getString(R.string.str_mainmenu_freesms_y), y);
		dlg.setButton2(getString(R.string.str_mainmenu_freesms_n), n);
		dlg.show();
	}

	private boolean saveAttachment(final String thread_id) {

		boolean result = true;

		// A one-row list with a visible progress bar serves as a busy indicator; its item click
		// listener deliberately does nothing.
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("actionName", getString(R.string.str_smsaction_save_attachment));
		map.put("actionDescr", getString(R.string.str_smsaction_save_attachment_saving));
		map.put("actionIcon", R.drawable.ic_blue_external_drive_backup);
		map.put("progress", View.VISIBLE);

		list.add(map);

		String[] source = new String[] { "actionName", "actionDescr", "actionIcon", "progress" };
		int[] target = new int[] { R.id.txtv_smsaction_name, R.id.txtv_smsaction_descr, R.id.img_smsaction_icon, R.id.prgb_smsaction_acting };

		final MySimpleAdapter adpt = new MySimpleAdapter(this, list, R.layout.smsactions_item, source, target);

		DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// nothing.
			}
		};
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.str_smsaction_save_attachment)).setSingleChoiceItems(adpt, 0, itemOnClick)
				.create();

		dialog.show();

		// Each MMS row of the thread is passed to saveMMSAttachment and the returned counts are
		// summed, so rows saving 2 and 1 files give 3. The dialog is dismissed and the count
		// (arg1) and directory (obj) are posted as intSaveAttachmentDone whether or not the query
		// returned a cursor.
		new Thread() {
			public void run() {
				ContentResolver cr = getContentResolver();
				Cursor cu = null;
				Uri uri = SMSUris.URI_MMS_ALL;
				String directory = GeneralSettings.MEDIA_STORAGE_MMSSAVER();
				int count = 0;
				try {
					// A failed query leaves cu null, which is reported as zero files saved.
					cu = cr.query(uri, new String[] { "_id" }, "thread_id = ?", new String[] { thread_id }, null);
				} catch (Exception e) {

				}
				if (cu != null) {
					while (cu.moveToNext()) {
						count += MessageTransactions.saveMMSAttachment(Threading.this, cu.getInt(0) + "", directory);
					}
					cu.close();
					dialog.dismiss();
					Message msg = Message.obtain(handler, intSaveAttachmentDone, count, 0, directory);
					handler.sendMessage(msg);
				} else {
					dialog.dismiss();
					handler.sendMessage(Message.obtain(handler, intSaveAttachmentDone, count, 0, directory));
				}
			}
		}.start();
		// Returns true as soon as the worker starts; the outcome arrives only through handler.
		return result;
	}

	/**
	 * Writes every message of the thread as HTML paragraphs to a cache file, then posts that file
	 * together with all MMS attachments as one attachment list, which handler passes to
	 * Sendable.sendMultiple for email.
	 */
	private boolean smsThreadBuilder(final String thread_id) {

		boolean result = false;
		// One file per thread; it is deleted first because writeTxt is called with append set, so
		// earlier content would otherwise stay.
		final String file = GeneralSettings.MEDIA_STORAGE_CACHE() + "conversation_thread_id_" + thread_id + ".html";
		File FILE = new File(file);
		if (FILE.exists()) {
			FILE.delete();
		}

		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("actionName", getString(R.string.str_smsaction_emailthreadtoother));
		map.put("actionDescr", getString(R.string.str_smsaction_sendthreadtoother_pack));
		map.put("actionIcon", R.drawable.ic_email);
		map.put("progress", View.VISIBLE);

		list.add(map);

		String[] source = new String[] { "actionName", "actionDescr", "actionIcon", "progress" };
		int[] target = new int[] { R.id.txtv_smsaction_name, R.id.txtv_smsaction_descr, R.id.img_smsaction_icon, R.id.prgb_smsaction_acting };

		final MySimpleAdapter adpt = new MySimpleAdapter(this, list, R.layout.smsactions_item, source, target);

		DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// nothing.
			}
		};
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.str_smsaction_emailthreadtoother)).setSingleChoiceItems(adpt, 0, itemOnClick).create();

		dialog.show();

		new Thread(new Runnable() {
			public void run() {
				boolean result;
				// getSMSItems reads SMS_THREAD_ID rather than thread_id; the menu always passes
				// that same field.
				Cursor cur = getSMSItems();
				if (cur != null) {
					ArrayList<Map<String, Object>> attachList = new ArrayList<Map<String, Object>>();
					Map<String, Object> attachMap;
					// The loop ends one of two ways: the cursor runs out, which is success, or
					// writeTxt returns false, which stops the do-while and reports failure.
					do {
						if (cur.moveToNext()) {

							attachMap = new HashMap<String, Object>();
							// Column indexes follow the projection in getSMSItems: 0 _id, 2
							// address, 3 date, 5 type, 6 body, 7 protocol.
							String address = cur.getString(2);
							String date = cur.getString(3);
							int type = cur.getInt(5);
							String body = cur.getString(6);
							int msgtype = cur.getInt(7);
							int _mid = cur.getInt(0);

							if (address == null)
								address = "";
							if (date == null)
								date = "";
							if (body == null)
								body = "";

							String time = TimeFormatter.getStringDate(date);
							String contact = "";
							// Only inbox rows get a contact-name lookup; sent rows use the "me"
							// string and every other type a fixed label.
							if (type == SMSTypes.MESSAGE_TYPE_INBOX) {

								contact = ContactSeeker.getSingleIdName(Threading.this, null, address)[1];
							} else if (type == SMSTypes.MESSAGE_TYPE_SENT) {
								contact = getString(R.string.threading_contact_me);
							} else if (type == SMSTypes.MESSAGE_TYPE_DRAFT) {
								contact = "Draft";
							} else if (type == SMSTypes.MESSAGE_TYPE_OUTBOX) {
								contact = "Unknown";
							} else if (type == SMSTypes.MESSAGE_TYPE_FAILED) {
								contact = "Unknown";
							} else if (type == SMSTypes.MESSAGE_TYPE_QUEUED) {
								contact = "Unknown";
							} else {
								contact = "Unknown";
							}

							// msgtype is the protocol column, which getSMSItems sets to '1' for
							// MMS rows. Their attachment names are joined with "/" and appended to
							// the body, so "a.jpg" and "b.amr" give body + " (a.jpg/b.amr)", and
							// each attachment map also goes into the email list.
							if (msgtype == 1) {
								ArrayList<Map<String, Object>> attachments = MessageTransactions.getMMSAttachmentList(Threading.this, _mid + "");
								String n = "";
								if (attachments != null) {
									for (int i = 0; i < attachments.size(); i++) {
										attachMap = attachments.get(i);
										attachList.add(attachMap);
										if (i == (attachments.size() - 1)) {
											n = n + attachMap.get("attachment").toString();
										} else {
											n = n + attachMap.get("attachment").toString() + "/";
										}
									}
									body += " (" + n.toString() + ")";
								}
							}

							String txt = "";
							// Inbox lines are blue and all others green; the layout is otherwise
							// the same.
							if (type == SMSTypes.MESSAGE_TYPE_INBOX) {
								txt = "<p><span style=\"font-family:arial;color:blue;font-size:12px;\">" + contact + "  " + time + "</span>" + "<br />" + "\n"
										+ "<span style=\"font-family:arial;font-size:12px;\">" + body + "</span></p>";
							} else {
								txt = "<p><span style=\"font-family:arial;color:green;font-size:12px;\">" + contact + "  " + time + "</span>" + "<br />" + "\n"
										+ "<span style=\"font-family:arial;font-size:12px;\">" + body + "</span></p>";
							}

							result = PublicFunctions.writeTxt(file, txt, true);
						} else {
							attachMap = new HashMap<String, Object>();
							attachMap.put("attachment", file);
							attachList.add(attachMap);
							cur.close();
							Message msg = Message.obtain(handler, intPackMsgToSendSucc, attachList);
							handler.sendMessage(msg);
							dialog.dismiss();
							return;
						}
					} while (result);
					cur.close();
					handler.sendEmptyMessage(intPackMsgToSendFailed);
					dialog.dismiss();
					return;
				} else {
					handler.sendEmptyMessage(intPackMsgToSendFailed);
					dialog.dismiss();
					return;
				}
			}
		}).start();
		// Always false here, since the worker reports its result only through handler.
		return result;
	}

	/**
	 * Asks for confirmation. On yes it shows a busy dialog and, on a worker, has TrashManager run
	 * startBackupConversation for the thread, then posts bkMg.deleted as intDeleteMsgDone; handler
	 * shows the count and closes the screen. The method always returns false.
	 */
	private boolean deleteThread(final String thread_id) {

		DialogInterface.OnClickListener y = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {

				ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("actionName", getString(R.string.str_smsdetail_menu_delete));
				map.put("actionDescr", getString(R.string.str_smsaction_deletemessage));
				map.put("actionIcon", R.drawable.ic_delete_message);
				map.put("progress", View.VISIBLE);

				list.add(map);

				String[] source = new String[] { "actionName", "actionDescr", "actionIcon", "progress" };
				int[] target = new int[] { R.id.txtv_smsaction_name, R.id.txtv_smsaction_descr, R.id.img_smsaction_icon, R.id.prgb_smsaction_acting };

				final MySimpleAdapter adpt = new MySimpleAdapter(Threading.this, list, R.layout.smsactions_item, source, target);

				DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// nothing.
					}
				};
				final AlertDialog dialog = new AlertDialog.Builder(Threading.this).setTitle(getString(R.string.str_smsdetail_menu_delete)).setSingleChoiceItems(adpt, 0, itemOnClick)
						.create();

				dialog.show();

				new Thread() {
					public void run() {
						TrashManager bkMg = new TrashManager(Threading.this, thread_id, "0");
						bkMg.startBackupConversation();
						dialog.dismiss();
						Message msg = Message.obtain(handler, intDeleteMsgDone, bkMg.deleted, 0, null);
						handler.sendMessage(msg);

					}
				}.start();
			}
		};
		DialogInterface.OnClickListener n = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		};
		AlertDialog dlg = new AlertDialog.Builder(Threading.this).create();
		dlg.setTitle(R.string.str_smsaction_deldialog_title);
		dlg.setMessage(getString(R.string.str_smsaction_deldialog_msg));
		dlg.setButton(getString(R.string.str_smsaction_deldialog_posbtn), y);
		dlg.setButton2(getString(R.string.str_smsaction_deldialog_nagbtn), n);
		dlg.show();
		return false;
	}

	/**
	 * Each call installs a fresh adapter of contacts matching keyword, and nothing changes if the
	 * query returns null. The CommaTokenizer makes completion act only on the text after the last
	 * comma.
	 */
	public void addAutoCompleteAdpt(MultiAutoCompleteTextView autoTxtv, String keyword) {
		Cursor cursor = ContactSeeker.getContactList(this, null, keyword);
		if (cursor != null) {
			CursorAdapter adpt = new AutoContactViewAdapter(this, cursor);
			autoTxtv.setAdapter(adpt);
			autoTxtv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		}
	}

	TextWatcher txtbBodyOnTextChange = new TextWatcher() {
		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

	};

	TextWatcher txtbRecipientsOnTextChange = new TextWatcher() {

		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// The keyword is the trimmed text after the last comma, so "Ann <555>, Bo" gives "Bo".
		// Suggestions are used only while the caret is at the end and the keyword is non-empty;
		// otherwise the threshold of 99 keeps the dropdown from opening for ordinary input.
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			String keywords = s.toString();
			if (keywords.contains(",")) {
				int commaIndex = keywords.lastIndexOf(",");
				keywords = keywords.substring(commaIndex + 1).trim();
			}
			if ((keywords.length() > 0) && (txtbRecipients.getSelectionStart() == txtbRecipients.length())) {
				txtbRecipients.setThreshold(1);

				addAutoCompleteAdpt(txtbRecipients, keywords);
				// The item listener is set again after each adapter swap.
				txtbRecipients.setOnItemClickListener(txtbRecipientsOnItemClick);
			} else {
				txtbRecipients.setThreshold(99);
			}
		}

	};

	/**
	 * Contactlist returns its pick under LAUNCHER_FILL_CON, and onActivityResult appends it to the
	 * recipients.
	 */
	View.OnClickListener btnBrowseRecipientsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			Intent launcher = new Intent(Threading.this, Contactlist.class);
			startActivityForResult(launcher, Threading.LAUNCHER_FILL_CON);
		}
	};

	/**
	 * Runs after the tokenizer has already inserted the chosen item followed by ", ". That token
	 * is rewritten as "Name <number>", or as just the number when there is no distinct name, with
	 * a leading space when other recipients come first. For "Ann <1>, X, " the split gives 3
	 * parts, so part 1, " X", is replaced by " Bo <2>".
	 */
	AdapterView.OnItemClickListener txtbRecipientsOnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String original = txtbRecipients.getText().toString();

			CursorAdapter adpt = (CursorAdapter) txtbRecipients.getAdapter();
			Cursor cu = adpt.getCursor();
			cu.moveToPosition(position);
			String name = cu.getString(2);
			String number = cu.getString(3);

			if (name == null)
				name = "";
			if (number == null)
				number = "";
			String recipient;
			if (!name.equals("") && !name.equals(number)) {
				if (original.contains(",")) {
					recipient = " " + name + " <" + number + ">";
				} else {
					recipient = name + " <" + number + ">";
				}
			} else {
				if (original.contains(",")) {
					recipient = " " + number;
				} else {
					recipient = "" + number;
				}
			}
			String[] recipients = txtbRecipients.getText().toString().split(",");
			int last = recipients.length;

			txtbRecipients.setText(original.replace(recipients[last - 2], recipient));
			txtbRecipients.setSelection(txtbRecipients.getText().toString().length());
		}
	};

	View.OnClickListener btnSendSmsOnClick = new View.OnClickListener() {
		public void onClick(View view) {

			String threadId = SMS_THREAD_ID;
			// Any uploaded attachment link is appended to the body.
			final String msgBody = txtbSmsBody.getText().toString() + UPLOADED_INFO;

			final String recipient = txtbRecipients.getText().toString().trim();
			final String[] recipients = recipient.split(",");

			if (msgBody.length() == 0) {
				ShowToast(getString(R.string.threading_nocontenttosend));
			} else {

				// New message: a single recipient must pass smsContextCheck; with two or more
				// entries the check is skipped and entries that are not phone numbers are dropped
				// one by one in the worker.
				if (threadId.length() == 0) {
					if ((recipients.length) < 2) {
						if (!smsContextCheck(recipient, msgBody))
							return;
					}

					// The thread id for the recipient set is resolved, and init then switches this
					// screen to that thread.
					threadId = MessageTransactions.getThreadIdFromAddress(getApplicationContext(), recipients) + "";
					try {
						Bundle b = Threading.this.getIntent().getExtras();
						if (b == null) {
							b = new Bundle();
						}
						b.putString(Threading.SMS_THREAD_ID_KEY, threadId);
					} catch (Exception e) {

						PublicFunctions.log(e.toString() + "SMSDetails.sendSMSOnClick.put_thread_key");
					}
					init(threadId);

					final String tId = threadId;
					// Sends to each recipient in turn with a 2-second pause after each one, the
					// last included; entries failing isPhoneNumber are skipped.
					new Thread() {
						public void run() {
							for (int i = 0; i < recipients.length; i++) {
								if (PublicFunctions.isPhoneNumber(recipients[i])) {
									sendSms(tId, recipients[i], msgBody, false);
								}
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {

									PublicFunctions.log(e.toString() + " - SMSDetails.btnSendSmsOnClick.newrecipient");
								}

							}
						}
					}.start();

				} else {
					final String tId = threadId;
					new Thread() {
						public void run() {

							// Existing thread: addresses come from SMS_RECIPIENT_IDS, their count
							// being the number of space-separated ids, so "12 34" asks for 2.
							String[] recipients = ContactSeeker.getAddressListByRecipientIds(Threading.this, SMS_RECIPIENT_IDS, SMS_RECIPIENT_IDS.split(" ").length);
							if (recipients != null) {
								for (int i = 0; i < recipients.length; i++) {
									if (PublicFunctions.isPhoneNumber(recipients[i])) {
										sendSms(tId, recipients[i], msgBody, false);
									}
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {

										PublicFunctions.log(e.toString() + " - SMSDetails.btnSendSmsOnClick.oldrecipient");
									}

								}
							}

						}
					}.start();
				}
				// Body and attachment suffix are cleared at once on the main thread; the worker
				// already holds msgBody.
				txtbSmsBody.setText("");
				if (UPLOADED_INFO.length() != 0) {
					uploadUiShow(UPLOADUI_GONE);
					UPLOADED_INFO = "";
				}

			}
		}
	};

	/**
	 * Speech input is offered only if some activity handles ACTION_RECOGNIZE_SPEECH; the result
	 * returns under LAUNCHER_STT.
	 */
	View.OnClickListener btnSpeakOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() == 0) {
				ShowToast(getString(R.string.str_launcher_stt_noengine));
			} else {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.app_name));
				startActivityForResult(intent, LAUNCHER_STT);
			}
		}
	};

	/**
	 * Shows the emoticon picker view from the EmoticonInput singleton, bound to the body field;
	 * any failure is shown as a toast.
	 */
	View.OnClickListener addFace = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				AlertDialog dialog = new AlertDialog.Builder(Threading.this).setView(EmoticonInput.getInstance().mainView(txtbSmsBody)).create();
				dialog.show();
			} catch (Exception e) {
				ShowToast(e.toString());
			}
		}
	};

	/**
	 * A long press opens SMSActionsDetails with the row's columns as strings, nulls turned into
	 * "". Indexes follow getSMSItems: 0 id, 1 thread, 2 address, 3 date, 5 type, 6 body, 7
	 * protocol, 8 status.
	 */
	AdapterView.OnItemLongClickListener lstvSMSItemOnLongClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Cursor cur = (Cursor) lstvSMSItems.getItemAtPosition(position);
			cur.moveToPosition(position);
			String MSG_ID = cur.getString(0);
			String MSG_THREAD_ID = cur.getString(1);
			String MSG_ADDRESS = cur.getString(2);
			String MSG_DATE = cur.getString(3);
			String MSG_TYPE = cur.getString(5);
			String MSG_STATUS = cur.getString(8);
			String MSG_MSGTYPE = cur.getString(7);
			String MSG_BODY = cur.getString(6);
			if (MSG_ADDRESS == null) {
				MSG_ADDRESS = "";
			}
			if (MSG_DATE == null) {
				MSG_DATE = "";
			}
			if (MSG_TYPE == null) {
				MSG_TYPE = "";
			}
			if (MSG_STATUS == null) {
				MSG_STATUS = "";
			}
			if (MSG_MSGTYPE == null) {
				MSG_MSGTYPE = "";
			}
			if (MSG_BODY == null) {
				MSG_BODY = "";
			}
			Bundle bundle = new Bundle();
			bundle.putString("MSG_ID", MSG_ID);
			bundle.putString("MSG_THREAD_ID", MSG_THREAD_ID);
			bundle.putString("MSG_ADDRESS", MSG_ADDRESS);
			bundle.putString("MSG_DATE", MSG_DATE);
			bundle.putString("MSG_TYPE", MSG_TYPE);
			bundle.putString("MSG_STATUS", MSG_STATUS);
			bundle.putString("MSG_MSGTYPE", MSG_MSGTYPE);
			bundle.putString("MSG_BODY", MSG_BODY);
			Intent smsIntent = new Intent(Threading.this, SMSActionsDetails.class);
			smsIntent.putExtras(bundle);
			startActivity(smsIntent);
			return false;
		}
	};

	/**
	 * Built together with the activity on the main thread, so the workers' results are applied
	 * here. Every what code except intPackMsgToSendFailed also reaches the final block that hides
	 * the loading spinner, intApplySMSItems included.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == intApplySMSItems) {
				lstvSMSItems.setAdapter(adptSMSItems);
				// The loaded draft goes into the body once the list is ready, and ObStyle then
				// renders emoticon codes in the body text.
				if (blnIfDraft) txtbSmsBody.setText(strDraft);
				ObStyle.setEiconTextView(txtbSmsBody, txtbSmsBody.getText(), 3, 32, 32);
				lstvSMSItems.setSelection(lstvSMSItems.getCount() - 1);
				txtbSmsBody.requestFocus();
			}

			if (msg.what == intPackMsgToSendFailed) {
				ShowToast(getString(R.string.str_smsaction_packmessagefailed));
			} else {
				if (msg.what == intPackMsgToSendSucc) {
					@SuppressWarnings("unchecked")
					ArrayList<Map<String, Object>> attachlist = (ArrayList<Map<String, Object>>) msg.obj;
					// The email subject fills $1 with the contact name.
					String title = getString(R.string.str_smsaction_emailthreadtoother_title).replace("$1", strSmsContactName);
					Sendable.sendMultiple(Threading.this, null, null, attachlist, title, null);
				}
				if (msg.what == intSaveAttachmentDone) {
					ShowToast(getString(R.string.str_smsaction_save_attachment_saved).replace("$1", msg.arg1 + "").replace("$2", (String) msg.obj));
				}
				if (msg.what == intDeleteMsgDone) {
					ShowToast(getString(R.string.str_smsaction_msgdeleted).replace("$1", msg.arg1 + ""));
					// After deletion the thread no longer exists, so the screen closes.
					Threading.this.finish();
				}
				try {
					prgbLoading.setVisibility(View.GONE);
				} catch (Exception e) {

				}
			}
		}
	};

	/**
	 * Stores one outgoing message and sends it to one address, returning the stored row's URI, or
	 * null when nothing was stored and so nothing sent.
	 */
	private Uri sendSms(String threadId, String address, String message, boolean isBinary) {
		// Entries may have the "Name <number>" form built by the recipient field; nameCardToNumber
		// is applied before the number is stored and sent.
		String number = PublicFunctions.nameCardToNumber(address);
		// The signature is appended after a newline, so it counts toward the split length below.
		if (GeneralSettings.signature(this).length() > 0) {
			message += "\n" + GeneralSettings.signature(this);
		}
		Uri CURRENT_SMS_URI = null;
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("address", number);
		values.put("person", getPerson(number));
		values.put("protocol", this.protocol);
		values.put("status", -1);
		values.put("type", SMSTypes.MESSAGE_TYPE_OUTBOX);
		values.put("body", message);
		// The first send after a draft converts that draft row into the outbox message; clearing
		// blnIfDraft makes later recipients in the same loop get new rows.
		if (!blnIfDraft) {
			CURRENT_SMS_URI = WriteSMS(values, SMSUris.URI_SMS_OUTBOX);
		} else {
			CURRENT_SMS_URI = updateSmsType(values, strDraftSmsId, SMSTypes.MESSAGE_TYPE_OUTBOX);
			blnIfDraft = false;
		}
		if (CURRENT_SMS_URI != null) {

			PendingIntent piDelivered;
			PendingIntent piSend;
			// Both intents carry the row URI as data, so the receivers know which stored message
			// to update.
			Intent iDelivered = new Intent("com.lifeshare.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED", CURRENT_SMS_URI, this, MessageStatusReceiver.class);
			Intent iSend = new Intent("com.lifeshare.MessageStatusReceiver.MESSAGE_SENT_RECEIVED", CURRENT_SMS_URI, this, MessageSentReceiver.class);

			android.telephony.SmsManager manager = android.telephony.SmsManager.getDefault();

			try {
				message = new String(message.getBytes(), "utf-8");
			} catch (UnsupportedEncodingException e) {

				PublicFunctions.log(e.toString() + " - SMSDetails.sendSms");
			}

			if (!isBinary) {
				int length = message.length();
				// Longer than the limit: divideMessage splits the text and each part gets a sent
				// and a delivered intent. Since every intent is identical with request code 0,
				// getBroadcast hands back the same PendingIntent for each part.
				if (length > MAX_SMS_MESSAGE_LENGTH) {
					ArrayList<String> messagelist = manager.divideMessage(message);

					int msgCount = messagelist.size();
					ArrayList<PendingIntent> piDelivereds = new ArrayList<PendingIntent>(msgCount);
					ArrayList<PendingIntent> piSends = new ArrayList<PendingIntent>(msgCount);
					for (int i = 0; i < msgCount; i++) {

						piDelivered = PendingIntent.getBroadcast(this, 0, iDelivered, 0);
						piDelivereds.add(piDelivered);

						piSend = PendingIntent.getBroadcast(this, 0, iSend, 0);
						piSends.add(piSend);
					}
					manager.sendMultipartTextMessage(number, null, messagelist, piSends, piDelivereds);
				} else {
					piSend = PendingIntent.getBroadcast(this, 0, iSend, 0);
					piDelivered = PendingIntent.getBroadcast(this, 0, iDelivered, 0);
					manager.sendTextMessage(number, null, message, piSend, piDelivered);
				}

			} else {
				// Binary send: each char is cut to its low 8 bits and only the first
				// MAX_SMS_MESSAGE_LENGTH are copied, so for 80 chars and a limit of 68 the array
				// holds 68 copied bytes and 12 zero bytes. No status intents are attached.
				byte[] data = new byte[message.length()];
				for (int index = 0; index < message.length() && index < MAX_SMS_MESSAGE_LENGTH; ++index) {
					data[index] = (byte) message.charAt(index);
				}
				manager.sendDataMessage(number, null, (short) SMS_PORT, data, null, null);
			}
		}
		return CURRENT_SMS_URI;
	}

	/**
	 * Validates a single-recipient send, showing a toast for the first rule that fails: missing or
	 * empty address, first comma entry not a phone number, then missing or empty message. It
	 * returns true only when all pass.
	 */
	private boolean smsContextCheck(String address, String message) {
		boolean ok = false;
		if (address == null) {
			ShowToast(getString(R.string.str_sendsms_norecipients));
		} else {
			if (address.length() == 0) {
				ShowToast(getString(R.string.str_sendsms_norecipients));
			} else {
				String[] addrs = address.split(",");
				if (!PublicFunctions.isPhoneNumber(addrs[0])) {
					ShowToast(getString(R.string.str_sendsms_invalidrecipients));
				} else {
					if (message == null) {
						ShowToast(getString(R.string.threading_nocontenttosend));
					} else {
						if (message.length() == 0) {
							ShowToast(getString(R.string.threading_nocontenttosend));
						} else {
							ok = true;
						}
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Returns the person column of the first stored SMS with the same address, or null when there
	 * is none or the query throws; sendSms writes it into the new outbox row.
	 */
	private String getPerson(String address) {
		String result = null;
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.parse("content://sms/");
		String[] projection = new String[] { "person" };
		String selection = "address = ?";
		String[] selectionArgs = new String[] { address };
		String sortOrder = null;
		Cursor cu = null;
		try {
			cu = cr.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			if (cu != null) {
				cu.close();
			}
			return result;
		}
		if (cu != null) {
			if (cu.moveToFirst()) {
				result = cu.getString(0);
				cu.close();
			} else {
				cu.close();
			}
		}
		return result;
	}

	/**
	 * Inserts values into targetUri and returns the new row's URI, or null on failure, which
	 * sendSms and saveSmsDraft treat as failure.
	 */
	private Uri WriteSMS(ContentValues values, Uri targetUri) {

		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		try {
			uri = resolver.insert(targetUri, values);
		} catch (Exception e) {

			PublicFunctions.log(e.toString() + " - SMSDetails.WriteSMS");
		}
		return uri;
	}

	/**
	 * Overwrites the row with values plus the current time as its date; the new type comes from
	 * the values the callers fill. It returns the row URI, or null only if the update throws.
	 */
	private Uri updateSmsType(ContentValues values, String _id, int type) {

		ContentResolver cr = this.getContentResolver();
		values.put("date", System.currentTimeMillis());
		Uri SMS_CURR_URI = Uri.parse("content://sms/" + _id);
		try {
			cr.update(SMS_CURR_URI, values, null, null);
		} catch (Exception ex) {
			SMS_CURR_URI = null;
		}
		return SMS_CURR_URI;
	}

	/**
	 * Stores the body field's text as a draft, updating the loaded draft row when there is one and
	 * inserting otherwise; true when a URI came back.
	 */
	private boolean saveSmsDraft(String threadId, String smsBody) {
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("type", SMSTypes.MESSAGE_TYPE_DRAFT);
		values.put("body", txtbSmsBody.getText().toString());
		Uri uri;
		if (blnIfDraft)
			uri = updateSmsType(values, strDraftSmsId, SMSTypes.MESSAGE_TYPE_DRAFT);
		else
			uri = WriteSMS(values, SMSUris.URI_SMS_DRAFT);

		if (uri != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Deletes one SMS row by id and returns the number deleted, 0 when the call throws.
	 */
	private int deleteMessage(int _id) {
		int messagesDeleted = 0;
		ContentResolver cr = this.getContentResolver();
		Uri uri = Uri.parse("content://sms/" + _id);
		try {
			messagesDeleted = cr.delete(uri, null, null);
		} catch (Exception e) {

			PublicFunctions.log(e.toString() + " - SMSDetails.deleteMessage");
		}
		return messagesDeleted;
	}

	TextView devider_under_recipient;

	/**
	 * Builds a ThreadingAdapter over getSMSItems() for the current SMS_THREAD_ID and posts
	 * intApplySMSItems so handler installs it; a null cursor posts nothing, which leaves the
	 * spinner showing.
	 */
	public void getSMSItems(String[] projection, String selection) {
		Cursor cur = getSMSItems();
		if (cur != null) {

			ThreadingAdapter adpt = new ThreadingAdapter(this, R.layout.threading_item, cur, new String[] { "_id" }, new int[1], SMS_THREAD_ID);
			this.adptSMSItems = adpt;
			handler.sendEmptyMessage(intApplySMSItems);
		}
	}

	/**
	 * Returns the thread's SMS and MMS rows as one cursor sorted by date, or null when
	 * SMS_THREAD_ID is not a number or the query fails.
	 */
	private Cursor getSMSItems() {
		Cursor cursor = null;
		long threadId;
		try {
			threadId = Long.parseLong(SMS_THREAD_ID);
		} catch (NumberFormatException e) {
			PublicFunctions.log(e.toString() + " - SMSDetails.getSMSItems");
			return cursor;
		}
		ContentResolver cr = this.getContentResolver();
		// MMS rows come from the pdu and addr tables with protocol '1' and status '-1', and their
		// date is multiplied by 1000 so it sorts on the same scale as SMS dates. smsThreadBuilder
		// and lstvSMSItemOnLongClick index into this column order.
		Uri uri = Uri.parse("content://sms/");
		// The projection carries a raw query that merges the thread's SMS and MMS rows.
		String[] projection = new String[] {
				"  _id, thread_id, address, date, read, type, body, protocol, status "
						+ "from sms where (thread_id = '"
						+ threadId
						+ "') and (type <> 3)"
						+ "union "

						+ "select pdu._id as _id, pdu.thread_id, addr.address, (pdu.date * 1000) as date, pdu.read, pdu.msg_box, pdu.sub as body, '1' as protocol, '-1' as status from pdu, addr "
						+ "where (pdu._id = addr.msg_id) and (pdu.thread_id = '" + threadId + "') and (addr.type='151') " + "order by date ASC; -- " };
		// Because the projection ends in "-- ", anything placed after it on the same line of the
		// built statement is read as an SQL comment.
		String selection = "thread_id = " + threadId + ")" + " and (" + "type <> 3";
		String[] selectionArgs = null;
		String sortOrder = "date COLLATE LOCALIZED ASC";

		try {
			cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {

			PublicFunctions.log(e.toString() + " - SMSDetails.getSMSItems");
		}
		return cursor;
	}

	/**
	 * Marks every unread SMS row and then every unread MMS row of the thread as read; errors are
	 * only logged.
	 */
	private void hasUnreads(String thread_id) {

		ContentResolver cr = this.getContentResolver();
		ContentValues values = new ContentValues(1);
		values.put("read", 1);
		try {
			cr.update(SMSUris.URI_SMS_ALL, values, "(thread_id = ?) AND (read = '0')", new String[] { thread_id });
		} catch (Exception e) {

			PublicFunctions.log(e.toString() + " - SMSDetails.hasUnreads");
			values = null;
			cr = null;
		}
		try {
			cr.update(SMSUris.URI_MMS_ALL, values, "(thread_id = ?) AND (read = '0')", new String[] { thread_id });
		} catch (Exception e) {

			PublicFunctions.log(e.toString() + " - SMSDetails.hasUnreads");
		}
	}

	/**
	 * Loads the first draft of the thread into strDraftSmsId, strDraft and blnIfDraft, and returns
	 * its text, or "" when there is none or the query fails.
	 */
	private String hasDraft(String thread_id) {

		ContentResolver cr = this.getContentResolver();
		Uri uri = SMSUris.URI_SMS_DRAFT;
		String result = "";
		String[] projection = new String[] { "_id", "body" };
		String selection = "thread_id = ?";
		String[] selectionArgs = new String[] { thread_id };
		String sortOrder = null;
		Cursor cu;
		try {
			cu = cr.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {

			PublicFunctions.log(e.toString() + " - SMSDetails.hasDraft");
			return result;
		}
		if (cu == null) {
			return result;
		}
		if (cu.moveToFirst()) {
			strDraftSmsId = cu.getString(0);
			strDraft = cu.getString(1);
			blnIfDraft = true;
			result = strDraft;
		}
		cu.close();
		return result;
	}

	/**
	 * Shows the spinner, queues the list and clears message notifications; on an exception it
	 * hides the spinner again and shows the error.
	 */
	private void refreshSMSList() {
		prgbLoading.setVisibility(View.VISIBLE);
		try {
			getSMSItems(null, null);
			Notify.cleanMessageNotic(this);
		} catch (Exception e) {

			PublicFunctions.log(e.toString() + " - SMSDetails.refreshSMSList");
			prgbLoading.setVisibility(View.GONE);
			ShowToast(e.toString());
		}
	}

	/**
	 * Request codes that onActivityResult matches. Several also serve as upload type tags and
	 * uploadHandler what codes: LAUNCHER_VID for pictures, LAUNCHER_CAM_PIC for video,
	 * LAUNCHER_CAM_VID for audio.
	 */
	public static int LAUNCHER_PIC = 100;
	public static final int LAUNCHER_VID = 101;
	public static final int LAUNCHER_CAM_PIC = 102;
	public static final int LAUNCHER_CAM_VID = 103;
	public static final int LAUNCHER_AUD = 104;
	public static final int LAUNCHER_LOC = 105;
	public static final int LAUNCHER_CON = 106;
	public static final int LAUNCHER_OTH = 107;
	public static final int LAUNCHER_STT = 108;
	private static final int LAUNCHER_FILL_CON = 200;
	private static final int LAUNCHER_TRANSLATE = 201;
	public static final int LAUNCHER_ECARD = 302;
	public static final int LAUNCHER_SMS_LIBRARY = 301;
	public static final int LAUNCHER_QUICKTEXT = 303;

	/**
	 * Handles results only when RESULT_OK; other result codes change nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {

			// The previous preview listener is dropped; each attachment branch below sets a new
			// one.
			btnAttachView.setOnClickListener(null);

			if (requestCode == Threading.LAUNCHER_FILL_CON) {
				Bundle b = data.getExtras();
				if (b != null) {
					txtbRecipients.append(b.getString("Recipients"));
					txtbRecipients.setSelection(txtbRecipients.getText().toString().length());
					txtbRecipients.requestFocus();
				}
			} else {
				// Speech result: the first candidate is used, or the second when the first is
				// empty; the chosen text is appended after a space. This request code then also
				// enters the else block below, where no branch matches it.
				if (requestCode == LAUNCHER_STT) {
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (matches == null) {
						return;
					}
					if (matches.size() < 1) {
						return;
					} else {
						String text = matches.get(0);
						if (text == null) {
							return;
						} else {
							if (text.length() == 0 && matches.size() > 1) {
								text = matches.get(1);
							}
							if (text == null) {
								return;
							} else {
								if (text.length() == 0) {
									return;
								} else {
									txtbSmsBody.append(" " + text);
									txtbSmsBody.setSelection(txtbSmsBody.getText().toString().length());
								}
							}
						}

					}
				}
				// A translation offers three choices: append it on a new line, replace the body,
				// or cancel, which only closes the dialog.
				if (requestCode == LAUNCHER_TRANSLATE) {
					String translate_result;
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						if (bundle.containsKey("RESULT")) {
							translate_result = bundle.getString("RESULT");
							if (translate_result.length() != 0) {
								ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("photo", R.drawable.ic_comment_add);
								map.put("name", getString(R.string.str_translate_append));
								map.put("descr", getString(R.string.str_translate_append_desc));
								list.add(map);

								map = new HashMap<String, Object>();
								map.put("photo", R.drawable.ic_checkall);
								map.put("name", getString(R.string.str_translate_replace));
								map.put("descr", getString(R.string.str_translate_replace_desc));
								list.add(map);

								map = new HashMap<String, Object>();
								map.put("photo", R.drawable.ic_remove);
								map.put("name", getString(R.string.str_translate_cancel));
								map.put("descr", getString(R.string.str_translate_cancel_desc));
								list.add(map);

								String[] target = new String[] { "photo", "name", "descr" };
								MySimpleAdapter adpt = new MySimpleAdapter(this, list, R.layout.simple_selection_item, target, new int[] { R.id.img_simple_selection_icon,
										R.id.txtv_simple_selection_name, R.id.txtv_simple_selection_descr });

								// which follows list order: 0 append, 1 replace, 2 cancel.
								DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int which) {
										if (which == 0) {
											txtbSmsBody.append("\n" + translate_result);
										} else if (which == 1) {
											txtbSmsBody.setText(translate_result);
										}
										dialogInterface.dismiss();
									}
								};
								AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.str_smsaction_msg_detail_translate))
										.setSingleChoiceItems(adpt, 0, itemOnClick).create();
								dialog.show();
							}
						}
					}
				} else {
					// Only a new attachment replaces, and so cancels, a running upload.
					if (requestCode != LAUNCHER_STT && requestCode != LAUNCHER_CON && requestCode != LAUNCHER_SMS_LIBRARY && requestCode != LAUNCHER_QUICKTEXT) {
						Uploader.UPLOADING = false;
					}
					// Unless high quality is set, a picture is re-encoded at quality 30 to a
					// timestamped png, and the attachment switches to that file; if that fails the
					// picked URI is used as is.
					if (requestCode == LAUNCHER_PIC) {
						Uri url = data.getData();
						String file = GeneralSettings.MEDIA_STORAGE() + System.currentTimeMillis() + ".png";
						if (!GeneralSettings.highPictureQuality(this)) {
							String tmp = PublicFunctions.getRealPathFromURI(this, url);
							if (tmp != null) {
								try {
									Bitmap bmp = PublicFunctions.getLocalBitmap(tmp);
									if (bmp == null) {
										PublicFunctions.log("bmp is null when resize. - SMSDetails.onActivityResult.laucher_picture");
									} else {
										if (PublicFunctions.writeImageByBitmap(bmp, file, 30, true)) {
											url = Uri.fromFile(new File(file));
										} else {
											PublicFunctions.log("Write file failed when resize. - SMSDetails.onActivityResult.laucher_picture");
										}
										bmp.recycle();
									}
								} catch (Exception e) {

									PublicFunctions.log(e.toString() + " - SMSDetails.onActivityResult.laucher_picture");
								}
							}
						}
						final Uri uri = url;
						// The upload runs on a worker whose result reaches uploadHandler as {
						// result, source }. Pictures use the LAUNCHER_VID tag, which makes
						// uploadHandler build a thumbnail.
						if (Uploader.validityCheck(getApplicationContext(), uri.toString())) {
							btnAttachView.setImageBitmap(PublicFunctions.imageToQuality(getApplicationContext(), uri.toString(), 72));

							btnAttachView.setOnClickListener(new View.OnClickListener() {
								private Uri _uri = uri;

								public void onClick(View view) {
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setDataAndType(_uri, "image/*");
									startActivity(intent);
								}
							});

							uploadUiShow(UPLOADUI_UPLOAD);
							new Thread() {
								public void run() {
									String uploadResult = Uploader.upload(getApplicationContext(), uri.toString(), LAUNCHER_VID + "", prgbUploadProgress, null);
									String[] msgobj = new String[] { uploadResult, uri.toString() };
									Message msg = Message.obtain(uploadHandler, LAUNCHER_VID, 0, 0, msgobj);
									uploadHandler.sendMessage(msg);
								}
							}.start();
							UPLOADED_FLAGS = getString(R.string.str_upload_flags_picture);
						}
					} else if (requestCode == LAUNCHER_VID) {
						// Picked video is uploaded as is under the LAUNCHER_CAM_PIC tag.
						final Uri uri = data.getData();
						if (Uploader.validityCheck(getApplicationContext(), uri.toString())) {
							btnAttachView.setImageResource(R.drawable.launcher_video);

							btnAttachView.setOnClickListener(new View.OnClickListener() {
								private Uri _uri = uri;

								public void onClick(View view) {
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setDataAndType(_uri, "video/*");
									startActivity(intent);
								}
							});

							uploadUiShow(UPLOADUI_UPLOAD);
							new Thread() {
								public void run() {
									String uploadResult = Uploader.upload(getApplicationContext(), uri.toString(), LAUNCHER_CAM_PIC + "", prgbUploadProgress, null);
									String[] msgobj = new String[] { uploadResult, uri.toString() };
									Message msg = Message.obtain(uploadHandler, LAUNCHER_CAM_PIC, 0, 0, msgobj);
									uploadHandler.sendMessage(msg);
								}
							}.start();
							UPLOADED_FLAGS = getString(R.string.str_upload_flags_video);
						}
					} else if (requestCode == LAUNCHER_CAM_PIC || requestCode == LAUNCHER_ECARD) {
						String tmp = GeneralSettings.MEDIA_STORAGE() + "tmp.png";
						if (requestCode == LAUNCHER_ECARD) {
							if (data.getData() == null) {
								return;
							} else {
								tmp = data.getData().toString().replace("file://", "");
							}
						}
						final String file = GeneralSettings.MEDIA_STORAGE() + System.currentTimeMillis() + ".png";
						final File oldf = new File(tmp);
						final File newf = new File(file);
						if (!GeneralSettings.highPictureQuality(this)) {
							try {
								Bitmap bmp = PublicFunctions.getLocalBitmap(tmp);
								oldf.delete();
								if (bmp == null) {
									PublicFunctions.log("bmp is null when resize. - SMSDetails.onActivityResult.capture_picture");
									return;
								} else {
									if (PublicFunctions.writeImageByBitmap(bmp, file, 30, true)) {

									} else {
										bmp.recycle();
										PublicFunctions.log("Write file failed when resize. - SMSDetails.onActivityResult.capture_picture");
										return;
									}
									bmp.recycle();
								}
							} catch (Exception e) {

								PublicFunctions.log(e.toString() + " - SMSDetails.onActivityResult.capture_picture");
								return;
							}
						} else {
							oldf.renameTo(newf);
						}
						if (Uploader.validityCheck(getApplicationContext(), file)) {
							btnAttachView.setImageBitmap(PublicFunctions.imageToQuality(getApplicationContext(), file, 72));

							btnAttachView.setOnClickListener(new View.OnClickListener() {
								private Uri _uri = Uri.fromFile(newf);

								public void onClick(View view) {
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setDataAndType(_uri, "image/*");
									startActivity(intent);
								}
							});
							uploadUiShow(UPLOADUI_UPLOAD);
							new Thread() {
								public void run() {
									String uploadResult = Uploader.upload(getApplicationContext(), file, LAUNCHER_VID + "", prgbUploadProgress, null);
									String[] msgobj = new String[] { uploadResult, file };
									Message msg = Message.obtain(uploadHandler, LAUNCHER_VID, 0, 0, msgobj);
									uploadHandler.sendMessage(msg);
								}
							}.start();
							UPLOADED_FLAGS = getString(R.string.str_upload_flags_picture);
						}
					} else if (requestCode == LAUNCHER_CAM_VID) {
						// The captured clip is renamed from the fixed tmp.3gp to a timestamped
						// name, so the next capture cannot overwrite it.
						String tmp = GeneralSettings.MEDIA_STORAGE() + "tmp.3gp";
						final String file = GeneralSettings.MEDIA_STORAGE() + System.currentTimeMillis() + ".3gp";
						final File oldf = new File(tmp);
						final File newf = new File(file);
						oldf.renameTo(newf);
						if (Uploader.validityCheck(getApplicationContext(), file)) {
							btnAttachView.setImageResource(R.drawable.ic_video);
							btnAttachView.setOnClickListener(new View.OnClickListener() {
								private Uri _uri = Uri.fromFile(newf);

								public void onClick(View view) {
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setDataAndType(_uri, "video/*");
									startActivity(intent);
								}
							});
							uploadUiShow(UPLOADUI_UPLOAD);
							new Thread() {
								public void run() {
									String uploadResult = Uploader.upload(getApplicationContext(), file, LAUNCHER_CAM_PIC + "", prgbUploadProgress, null);
									String[] msgobj = new String[] { uploadResult, file };
									Message msg = Message.obtain(uploadHandler, LAUNCHER_CAM_PIC, 0, 0, msgobj);
									uploadHandler.sendMessage(msg);
								}
							}.start();
							UPLOADED_FLAGS = getString(R.string.str_upload_flags_video);
						}
					} else if (requestCode == LAUNCHER_AUD) {
						// Picked audio is uploaded under the LAUNCHER_CAM_VID tag.
						final Uri uri = data.getData();
						if (Uploader.validityCheck(getApplicationContext(), uri.toString())) {
							btnAttachView.setImageResource(R.drawable.ic_launcher_record_audio);
							btnAttachView.setOnClickListener(new View.OnClickListener() {
								private Uri _uri = uri;

								public void onClick(View view) {
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setDataAndType(_uri, "audio/*");
									startActivity(intent);
								}
							});
							uploadUiShow(UPLOADUI_UPLOAD);
							new Thread() {
								public void run() {
									String uploadResult = Uploader.upload(getApplicationContext(), uri.toString(), LAUNCHER_CAM_VID + "", prgbUploadProgress, null);
									String[] msgobj = new String[] { uploadResult, uri.toString() };
									Message msg = Message.obtain(uploadHandler, LAUNCHER_CAM_VID, 0, 0, msgobj);
									uploadHandler.sendMessage(msg);
								}
							}.start();
							UPLOADED_FLAGS = getString(R.string.str_upload_flags_audio);
						}
					} else if (requestCode == LAUNCHER_LOC) {
						// A location needs no upload: a "location" extra of at least 8 chars
						// becomes a map query URI written straight into UPLOADED_INFO, and the
						// panel shows the location state.
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							String location = bundle.get("location").toString();
							if (location.length() >= 8) {
								UPLOADED_FLAGS = getString(R.string.str_upload_flags_location);
								final Uri uri = Uri.parse("http://maps.google.com/maps?q=loc:" + location);
								UPLOADED_INFO = " < " + UPLOADED_FLAGS + ": " + uri.toString() + " > ";
								btnAttachView.setOnClickListener(new View.OnClickListener() {
									private Uri _uri = uri;

									public void onClick(View view) {
										Intent intent = new Intent(Intent.ACTION_VIEW, _uri);
										startActivity(intent);
									}
								});
								uploadUiShow(UPLOADUI_LOCATION);
							}
						}
					} else if (requestCode == LAUNCHER_CON) {
						// The picked contact text is appended to the body, not to the recipients.
						Bundle b = data.getExtras();
						if (b != null) {
							txtbSmsBody.append(b.getString("Recipients"));
							txtbSmsBody.setSelection(txtbSmsBody.getText().toString().length());
							txtbSmsBody.requestFocus();
						}
					} else if (requestCode == LAUNCHER_OTH) {
						// The FileFormats type serves as the icon, the viewer MIME, the upload tag
						// and the what code; the viewer opens only when a MIME is known.
						final Uri uri = data.getData();
						if (Uploader.validityCheck(getApplicationContext(), uri.toString())) {
							final int fileType = FileFormats.getType(uri.toString());
							btnAttachView.setImageResource(FileFormats.getFileIconByType(fileType));
							btnAttachView.setOnClickListener(new View.OnClickListener() {
								private Uri _uri = uri;

								public void onClick(View view) {
									String MIME = FileFormats.getFileMimeByType(fileType);
									if (!MIME.equals("")) {
										Intent intent = new Intent();
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setAction(Intent.ACTION_VIEW);
										intent.setDataAndType(_uri, MIME);
										startActivity(intent);
									}
								}
							});
							uploadUiShow(UPLOADUI_UPLOAD);
							new Thread() {
								public void run() {
									String uploadResult = Uploader.upload(getApplicationContext(), uri.toString(), fileType + "", prgbUploadProgress, null);
									String[] msgobj = new String[] { uploadResult, uri.toString() };
									Message msg = Message.obtain(uploadHandler, fileType, 0, 0, msgobj);
									uploadHandler.sendMessage(msg);
								}
							}.start();
							if (fileType == FileFormats.FILE_SOUND) {
								UPLOADED_FLAGS = getString(R.string.str_upload_flags_audio);
							} else if (fileType == FileFormats.FILE_PICTURE) {
								UPLOADED_FLAGS = getString(R.string.str_upload_flags_picture);
								try {
									btnAttachView.setImageBitmap(PublicFunctions.imageToQuality(getApplicationContext(), uri.toString(), 72));
								} catch (Exception e) {

								}
							} else if (fileType == FileFormats.FILE_VIDEO) {
								UPLOADED_FLAGS = getString(R.string.str_upload_flags_video);
							} else {
								UPLOADED_FLAGS = getString(R.string.str_upload_flags_other);
							}
						}
					} else if (requestCode == LAUNCHER_SMS_LIBRARY) {
						// Library and quick-text picks replace the whole body.
						if (data.getExtras() != null) {
							if (data.getExtras().containsKey("RESULT")) {
								if (data.getExtras().getString("RESULT") != null) {
									txtbSmsBody.setText(data.getExtras().getString("RESULT"));
								}
							}
						}
					} else if (requestCode == LAUNCHER_QUICKTEXT) {
						if (data.getExtras() != null) {
							if (data.getExtras().containsKey("RESULT")) {
								if (data.getExtras().getString("RESULT") != null) {
									txtbSmsBody.setText(data.getExtras().getString("RESULT"));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the worker's "code;info" result for the file in obj[1]. A null obj, a wrong obj
	 * length, a result shorter than 5 chars, other than exactly two ";" parts or a non-numeric
	 * code all show the failed state. For "100;a/b/c.png" the code is 100, info is "a/b/c.png" and
	 * the upload record is named "c.png".
	 */
	Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			final String[] obj = (String[]) msg.obj;
			if (obj == null) {
				PublicFunctions.log("upload Handler null obj - SMSDetails.uploadHandler");
				uploadUiShow(UPLOADUI_FAILED);
			} else {
				if (obj.length != 2) {
					PublicFunctions.log("upload Handler invalid obj - SMSDetails.uploadHandler");
					uploadUiShow(UPLOADUI_FAILED);
				} else {
					final String result = obj[0];
					final String file = obj[1];
					if (result.length() < 5) {
						PublicFunctions.log("Result invalid, " + result.toString() + " - SMSDetails.uploadHandler");
						uploadUiShow(UPLOADUI_FAILED);
					} else if (result.split(";").length != 2) {
						PublicFunctions.log("Result invalid, " + result.toString() + " - SMSDetails.uploadHandler");
						uploadUiShow(UPLOADUI_FAILED);
					} else {
						int code = 0;
						try {
							code = Integer.parseInt(result.split(";")[0].trim());
						} catch (Exception e) {

							PublicFunctions.log(e.toString() + " - SMSDetails.uploadHandler");
							uploadUiShow(UPLOADUI_FAILED);
							return;
						}
						final String info = result.split(";")[1].trim();
						// Account problems show the failed state and send the user to
						// LoginService, to upgrade when expired and to register when not found or
						// without an account.
						if (code == Auth.AUTH_EXPIRED) {

							uploadUiShow(UPLOADUI_FAILED);
							LoginService.upgrade(Threading.this);
						} else if (code == Auth.AUTH_NOT_FOUND || code == Auth.AUTH_NO_ACCOUNT) {
							uploadUiShow(UPLOADUI_FAILED);
							LoginService.register(Threading.this);
						} else if (code == 100) {
							String dFile = file;
							String thmnail = "";
							if (dFile.startsWith("content://")) {
								dFile = PublicFunctions.getRealPathFromURI(getApplicationContext(), Uri.parse(file));
								if (dFile == null) {
									uploadUiShow(UPLOADUI_FAILED);
									return;
								}
							}
							dFile = dFile.replace("file://", "");
							if (msg.what == LAUNCHER_VID) {
								thmnail = GeneralSettings.MEDIA_STORAGE_THMNAILS();
								if (thmnail.length() > 0) {
									thmnail = thmnail + "/" + System.currentTimeMillis() + "_t_" + ".png";
									Bitmap bmp = PublicFunctions.imageToQuality(Threading.this, dFile, 250);
									PublicFunctions.writeImageByBitmap(bmp, thmnail, 100, false);
									bmp.recycle();
								}
							}
							UploadsManager manager = new UploadsManager(Threading.this);
							manager.insert(info.substring(info.lastIndexOf("/") + 1), msg.what, dFile, thmnail, info);
							uploadUiShow(UPLOADUI_SUCC);
							UPLOADED_INFO = " < " + UPLOADED_FLAGS + ": " + info + " > ";
						} else {
							PublicFunctions.log("uplaod failed, " + result.toString() + " - SMSDetails.uploadHandler");
							uploadUiShow(UPLOADUI_RETRY);
							final int what = msg.what;
							btnRetry.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									if (Uploader.validityCheck(getApplicationContext(), file)) {
										uploadUiShow(UPLOADUI_UPLOAD);
										new Thread() {
											public void run() {
												String uploadResult = Uploader.upload(getApplicationContext(), file, what + "", prgbUploadProgress, null);
												String[] msgobj = new String[] { uploadResult, file };
												Message msg1 = Message.obtain(uploadHandler, what, 0, 0, msgobj);
												uploadHandler.sendMessage(msg1);
											}
										}.start();
									}
								}
							});
						}
					}
				}
			}
		}
	};

	/**
	 * The attachment launcher view receives the dialog so it can use it; the picked kinds come
	 * back through onActivityResult.
	 */
	View.OnClickListener btnAddAttachmentOnClick = new View.OnClickListener() {

		public void onClick(View view) {
			AlertDialog dialog = new AlertDialog.Builder(Threading.this).create();
			dialog.setView(AttachmentLauncher.getAttachLauncher(Threading.this, dialog));
			dialog.show();
		}
	};

	/**
	 * Long-pressing the panel asks whether to drop the attachment; yes clears UPLOADING, hides the
	 * panel and empties UPLOADED_INFO.
	 */
	View.OnLongClickListener lnAttachContainerOnLongClick = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {

			DialogInterface.OnClickListener yOnClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					Uploader.UPLOADING = false;
					uploadUiShow(UPLOADUI_GONE);
					UPLOADED_INFO = "";
					dialogInterface.dismiss();
				}
			};
			DialogInterface.OnClickListener nOnClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
			};
			AlertDialog dlg = new AlertDialog.Builder(Threading.this).create();
			dlg.setTitle(getString(R.string.str_upload_discard_upload_title));
			dlg.setMessage(getString(R.string.str_upload_discard_upload_msg));
			dlg.setButton(getString(R.string.str_upload_discard_y), yOnClick);
			dlg.setButton2(getString(R.string.str_upload_discard_n), nOnClick);
			dlg.show();

			return false;
		}
	};

	/**
	 * Records the state for onSaveInstanceState, then sets every panel view for it; a value
	 * matching no code is recorded and changes no view. The location state reuses the success look
	 * with a map icon.
	 */
	private void uploadUiShow(int visibility) {
		UPLOADUI_VISIBILITY = visibility;
		if (visibility == UPLOADUI_GONE) {
			lnAttachContainer.setVisibility(View.GONE);
			btnAttachView.setVisibility(View.GONE);
			prgbUploadProgress.setVisibility(View.GONE);
			imgUploadStatus.setVisibility(View.GONE);
			txtvUploadStatus.setVisibility(View.GONE);
			btnRetry.setVisibility(View.GONE);
		}
		if (visibility == UPLOADUI_UPLOAD) {
			btnAttachView.setVisibility(View.VISIBLE);
			prgbUploadProgress.setVisibility(View.VISIBLE);
			imgUploadStatus.setVisibility(View.GONE);
			txtvUploadStatus.setVisibility(View.GONE);
			btnRetry.setVisibility(View.GONE);
			lnAttachContainer.setVisibility(View.VISIBLE);
		}
		if (visibility == UPLOADUI_SUCC) {
			btnAttachView.setVisibility(View.VISIBLE);
			prgbUploadProgress.setVisibility(View.GONE);
			imgUploadStatus.setImageResource(R.drawable.confirm1);
			imgUploadStatus.setVisibility(View.VISIBLE);
			txtvUploadStatus.setText(R.string.str_upload_status_succ);
			txtvUploadStatus.setVisibility(View.VISIBLE);
			btnRetry.setVisibility(View.GONE);
			lnAttachContainer.setVisibility(View.VISIBLE);
		}
		if (visibility == UPLOADUI_FAILED) {
			btnAttachView.setVisibility(View.VISIBLE);
			prgbUploadProgress.setVisibility(View.GONE);
			imgUploadStatus.setImageResource(R.drawable.agt_action_fail1);
			imgUploadStatus.setVisibility(View.VISIBLE);
			txtvUploadStatus.setText(R.string.str_upload_status_fail);
			txtvUploadStatus.setVisibility(View.VISIBLE);
			btnRetry.setVisibility(View.GONE);
			lnAttachContainer.setVisibility(View.VISIBLE);
		}
		if (visibility == UPLOADUI_RETRY) {
			btnAttachView.setVisibility(View.VISIBLE);
			prgbUploadProgress.setVisibility(View.GONE);
			imgUploadStatus.setVisibility(View.GONE);
			txtvUploadStatus.setVisibility(View.GONE);
			btnRetry.setVisibility(View.VISIBLE);
			lnAttachContainer.setVisibility(View.VISIBLE);
		}
		if (visibility == UPLOADUI_LOCATION) {
			btnAttachView.setImageResource(R.drawable.launcher_maps);
			btnAttachView.setVisibility(View.VISIBLE);
			prgbUploadProgress.setVisibility(View.GONE);
			imgUploadStatus.setImageResource(R.drawable.confirm1);
			imgUploadStatus.setVisibility(View.VISIBLE);
			txtvUploadStatus.setText(R.string.str_upload_status_succ);
			txtvUploadStatus.setVisibility(View.VISIBLE);
			btnRetry.setVisibility(View.GONE);
			lnAttachContainer.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns the contact's photo, or null when the contact has none; the stream is closed after
	 * decoding.
	 */
	public Bitmap loadContactPhoto(long id) {
		ContentResolver cr = this.getContentResolver();
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		Bitmap photo = BitmapFactory.decodeStream(input);
		PublicFunctions.closeQuietly(input);
		return photo;
	}

	/**
	 * Back key: with a pending attachment it asks first; otherwise it resolves a thread if needed,
	 * saves or drops the draft on a worker, marks the thread read and finishes. Other keys keep
	 * their default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// A second press while finishing is consumed and ignored.
			if (HAS_FINISHED) {
				return true;
			}

			// An upload in progress or an attached link (more than 5 chars; "" when none) asks to
			// discard and keeps the screen open.
			if (Uploader.UPLOADING || UPLOADED_INFO.length() > 5) {
				DialogInterface.OnClickListener yOnClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						Uploader.UPLOADING = false;
						uploadUiShow(UPLOADUI_GONE);
						UPLOADED_INFO = "";
						dialogInterface.dismiss();
					}
				};
				DialogInterface.OnClickListener nOnClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				};
				AlertDialog dlg = new AlertDialog.Builder(Threading.this).create();
				dlg.setTitle(getString(R.string.str_upload_discard_upload_title));
				dlg.setMessage(getString(R.string.str_upload_discard_upload_msg));
				dlg.setButton(getString(R.string.str_upload_discard_y), yOnClick);
				dlg.setButton2(getString(R.string.str_upload_discard_n), nOnClick);
				dlg.show();

				return false;
			} else {
				String smsBody = txtbSmsBody.getText().toString();
				// New-message mode: a single entry must be a phone number, while two or more
				// entries are accepted without checking, so "555, Bob" counts as valid. Valid
				// recipients get a thread id so the draft can be saved against it.
				if (SMS_THREAD_ID.length() == 0) {
					String recipient = txtbRecipients.getText().toString().trim();
					String[] recipients = recipient.split(",");
					boolean validRecipients;
					if (recipients.length < 2) {
						validRecipients = PublicFunctions.isPhoneNumber(recipient);
					} else {
						validRecipients = true;
					}
					if (validRecipients) {
						SMS_THREAD_ID = MessageTransactions.getThreadIdFromAddress(this, recipients) + "";
					} else {
						// Without valid recipients no draft can be stored: an empty body finishes
						// at once, otherwise the user confirms discarding.
						if (smsBody.length() < 1) {
							HAS_FINISHED = true;
							Intent intent = getIntent();
							setResult(RESULT_OK, intent);
							finish();
							return false;
						} else {
							DialogInterface.OnClickListener YonClick = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
									HAS_FINISHED = true;
									Intent intent = getIntent();
									setResult(RESULT_OK, intent);
									finish();
								}
							};
							DialogInterface.OnClickListener NonClick = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
								}
							};
							AlertDialog dlg = new AlertDialog.Builder(this).create();
							dlg.setTitle(getString(R.string.threading_ondiscard));
							dlg.setMessage(getString(R.string.threading_draftwillnotsaved));
							dlg.setButton(getString(R.string.threading_y_button), YonClick);
							dlg.setButton2(getString(R.string.threading_n_button), NonClick);
							dlg.show();

							return false;
						}
					}
				}

				// The values are copied into finals for the worker, which marks the thread read,
				// saves the body as a draft when it is non-empty and differs from the loaded
				// draft, and deletes the loaded draft row when the body was emptied.
				HAS_FINISHED = true;
				final String tId = SMS_THREAD_ID;
				final String dId = strDraftSmsId;
				final boolean ifD = blnIfDraft;
				new Thread() {
					public void run() {
						hasUnreads(tId);
						if (smsBody.length() > 0) {
							if (!smsBody.equals(strDraft)) {
								saveSmsDraft(tId, smsBody);
							}
						}
						if (ifD) {
							if (smsBody.length() == 0) {
								deleteMessage(Integer.parseInt(dId));
							}
						}
						Notify.cleanMessageNotic(Threading.this);
					}
				}.start();

				Intent intent = getIntent();
				setResult(RESULT_OK, intent);

				// These toasts follow the same rules as the worker, shown on the main thread
				// before finishing.
				if (smsBody.length() > 0) {
					if (!smsBody.equals(strDraft)) {
						ShowToast(getString(R.string.str_sendsms_savedraft));
					}
				}
				if (ifD) {
					if (smsBody.length() == 0) {
						ShowToast(getString(R.string.threading_draftdiscarded));
					}
				}
				finish();

				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every message from this screen is shown as a long toast.
	 */
	private void ShowToast(String toastContent) {
		Toast toast = Toast.makeText(this, toastContent, Toast.LENGTH_LONG);
		toast.show();
	}
}
