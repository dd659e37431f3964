/*
 * Shows a list of actions for one message thread and carries out the one the user taps. onCreate
 * reads the thread id, recipient ids, body and list position from the launching intent, then a
 * worker thread resolves recipients and builds the action rows. Each row is a map whose actionFlag
 * selects the branch in onItemClick and whose actionKeyWords is the value that branch acts on.
 * Long-running actions (delete, save attachments, packing the thread as HTML) run on worker
 * threads, swap their row for one showing a spinner, and report back through the handler, which
 * updates the list, shows a toast, sets a result and finishes.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSActions extends Activity {

	/**
	 * Action codes stored in each row's actionFlag and matched in onItemClick; ACTION_SEND_REPLY
	 * and ACTION_FORWARD_THREAD are also returned to the caller as the actFlag result extra.
	 */
	public static final int ACTION_SEND_REPLY = 1;
	public static final int ACTION_DELETE_THREAD = 2;
	public static final int ACTION_COPY_TEXT = 3;
	public static final int ACTION_COPY_CONTACT = 4;
	public static final int ACTION_ADD_TO_CONTACT = 5;
	public static final int ACTION_MAKE_CALL = 6;
	public static final int ACTION_FORWARD_THREAD = 7;
	public static final int ACTION_EMAIL_THREAD = 8;
	public static final int ACTION_SAVE_ATTACHMENT = 9;
	
	public String strPackageName;
	/**
	 * Message codes, in Message.what, that worker threads send to the handler; intPackingMsgFailed
	 * is negative so it never matches an action code.
	 */
	private int intApplyActions = 1;
	private int intBuilMsgThreadDone = 2;
	private int intDeleteMsgDone = 3;
	private int intSaveAttachmentDone = 4;
	private int intPackingMsgFailed = -1;

	private ProgressBar prgbLoading;
	private ListView lstvActions;
	private TextView txtvContact;
	/**
	 * Rows shown by adptActions, each with the keys _id, actionFlag, actionKeyWords,
	 * actionFlagDescr, actionName, actionDescr, actionIcon and progress; getActions replaces the
	 * whole list, and long actions replace single rows from worker threads.
	 */
	private List<Map<String, Object>> lstActions;
	private MySimpleAdapter adptActions;

	private String strSmsThreadId = "";
	/**
	 * Parallel arrays filled by getContacts, where index i is the i-th space-separated recipient
	 * id; getActions reads them by the same index.
	 */
	private String strSmsAddress[];
	private String strSmsContactId[];
	private String strSmsContactName[];
	private String strSmsRecipientIds = "";
	private String strSmsBody = "";
	
	/**
	 * Built up by getContacts as comma-joined addresses and names; strDisplayName becomes the
	 * header text and the subject of the email action.
	 */
	private String strContacts = "";
	private String strDisplayName = "";
	private String strIndexOnList = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.smsactions);
        
        strPackageName = GeneralSettings.PACKAGE_NAME;
        
        prgbLoading = (ProgressBar) findViewById(R.id.prgb_smsaction_loading);
        lstvActions = (ListView) findViewById(R.id.lst_smsaction_list);
        txtvContact = (TextView) findViewById(R.id.txtv_smsaction_contactname);
        
        lstActions = new ArrayList<Map<String, Object>>();
        // The launching intent must carry extras; the thread id, recipient ids, body and _index
        // keys are read as strings, and _index is only handed back in the result.
        Bundle bundle = this.getIntent().getExtras();
        strSmsThreadId = bundle.getString("thread_id");
        strSmsRecipientIds = bundle.getString("recipientIds");
        strSmsBody = bundle.getString("body");
        strIndexOnList = bundle.getString("_index");
        lstvActions.setOnItemClickListener(lstvActionsOnClick);
        // Contacts and actions are loaded off the UI thread; the list and header appear when the
        // handler receives intApplyActions.
        refreshActionList();
    }

	// ListView Events
	AdapterView.OnItemClickListener lstvActionsOnClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int index, long id) {
			// The payload depends on the row: the thread id for reply, email, save and delete, the
			// message body for copy text, the joined contact string for copy contact, and a single
			// address for add-to-contact and call.
			final String keyword = lstActions.get(index).get("actionKeyWords").toString();
			final int actFlag = Integer.parseInt(lstActions.get(index).get("actionFlag").toString());
			final int idx = index;
			
			switch (actFlag) {
			case ACTION_SEND_REPLY:
				sendReply(keyword, actFlag, idx);
				finish();
				break;
			// Unlike the quick actions, no finish() here: the confirmation dialog must stay up,
			// and the handler finishes after the delete completes.
			case ACTION_DELETE_THREAD:
				deleteThread(keyword, actFlag, idx);
				break;
			case ACTION_COPY_TEXT:
				copyText(keyword, actFlag, idx);
				finish();
				break;
			case ACTION_COPY_CONTACT:
				copyContacts(keyword, actFlag, idx);
				finish();
				break;
			case ACTION_ADD_TO_CONTACT:
				addToContact(keyword, actFlag, idx);
				finish();
				break;
			case ACTION_MAKE_CALL:
				makeCalls(keyword, actFlag, idx);
				finish();
				break;
			case ACTION_FORWARD_THREAD:
				// When the one-argument check returns true, a tip dialog is shown whose button
				// starts the packing thread after dismissal; otherwise packing starts at once. In
				// both paths the handler finishes the activity when the thread reports back.
				if (FirstTimeUseTip.forwardThread(SMSActions.this)) {
					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new Thread() {
								public void run() {
									smsThreadBuilder(keyword, actFlag, idx);
								}
							}.start();
						}
					};
					FirstTimeUseTip.forwardThread(SMSActions.this, onClick);
				} else {
					new Thread() {
						public void run() {
							smsThreadBuilder(keyword, actFlag, idx);
						}
					}.start();
				}
				break;
			case ACTION_EMAIL_THREAD:
				// Same pattern as forwarding: the email is sent from the handler once
				// smsThreadBuilder has written the HTML file and collected attachments.
				if (FirstTimeUseTip.forwardViaEmail(SMSActions.this)) {
					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new Thread() {
								public void run() {
									smsThreadBuilder(keyword, actFlag, idx);
								}
							}.start();
						}
					};
					FirstTimeUseTip.forwardViaEmail(SMSActions.this, onClick);
				} else {
					new Thread() {
						public void run() {
							smsThreadBuilder(keyword, actFlag, idx);
						}
					}.start();
				}
				break;
			case ACTION_SAVE_ATTACHMENT:
				// saveAttachment starts its own worker thread, so it is called directly here
				// rather than wrapped in one.
				if (FirstTimeUseTip.saveAttachment(SMSActions.this)) {
					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							saveAttachment(keyword, actFlag, idx);
						}
					};
					FirstTimeUseTip.saveAttachment(SMSActions.this, onClick);
				} else {
					saveAttachment(keyword, actFlag, idx);
				}
				break;
			default:
			}
		}
    };

	// Handler of All Actions
    Handler handler = new Handler() {
		// Handle message of Long Time Actions
		@Override
		public void handleMessage(final Message msg) {
			// Runs on the thread that created the Activity, so worker threads post here instead of
			// touching views themselves; the branches are chosen by msg.what.
			super.handleMessage(msg);

			// Rebinding the adapter each time makes rows swapped into lstActions by a worker
			// thread show up, including the spinner set through the progress key.
			if (msg.what == intApplyActions) {
				lstvActions.setAdapter(adptActions);
				txtvContact.setText(strDisplayName);
				prgbLoading.setVisibility(View.GONE);
			}
			if (msg.what == intPackingMsgFailed) {
				ShowToast(getString(R.string.str_smsaction_packmessagefailed));
				finish();
			} else {
				// For this code, arg1 is the action flag and obj is the attachment list built by
				// smsThreadBuilder; both branches end in finish().
				if (msg.what == intBuilMsgThreadDone) {
					if (msg.arg1 == ACTION_EMAIL_THREAD) {
						ArrayList<Map<String, Object>> attachlist = (ArrayList<Map<String, Object>>)msg.obj;
						// The attachment list holds any MMS attachments followed by the packed
						// HTML file; $1 in the subject is replaced with the recipients' display
						// names.
						Sendable.sendMultiple(SMSActions.this, null, null, attachlist, getString(R.string.str_smsaction_emailthreadtoother_title).replace("$1", strDisplayName), null);
					} else if (msg.arg1 == ACTION_FORWARD_THREAD) {
						// CALLBACK TO THE PREVIOUS ACTIVITY
						Intent i = getIntent();
						Bundle extras = new Bundle();
						extras.putString("actFlag", msg.arg1 + "");
						// The keyword extra is the string form of msg.obj, the attachment list, so
						// the caller receives the list text rather than a file path.
						extras.putString("keyword", msg.obj.toString());
						extras.putString("_index", strIndexOnList);
						i.putExtras(extras);
						setResult(RESULT_OK, i);
					}
					finish();
				}
				if (msg.what == intDeleteMsgDone) {
					// arg1 carries TrashManager.deleted and fills $1 in the toast.
					ShowToast(getString(R.string.str_smsaction_msgdeleted).replace("$1", msg.arg1 + ""));
					finish();
				}
				
				if (msg.what == intSaveAttachmentDone) {
					// arg1 is the number of saved attachments and obj the target directory,
					// filling $1 and $2.
					ShowToast(getString(R.string.str_smsaction_save_attachment_saved).replace("$1", msg.arg1 + "").replace("$2", (String)msg.obj));
					finish();
				}
			}
		}
	};
	
	/**
	 * Returns the chosen flag, the thread id and the caller's list position as result extras on
	 * the launching intent; onItemClick then finishes so the caller receives RESULT_OK.
	 */
	private boolean sendReply(String keyword, int actFlag, int idx) {
		// CALLBACK TO THE PREVIOUS ACTIVITY
		Intent i = getIntent();
		Bundle extras = new Bundle();
		extras.putString("actFlag", actFlag + "");
		extras.putString("keyword", keyword);
		extras.putString("_index", strIndexOnList);
		i.putExtras(extras);
		setResult(RESULT_OK, i);
		return false;
	}     
	
	/**
	 * Asks for confirmation first; only the positive button starts deletingThread, and the
	 * negative button just closes the dialog, leaving the activity open.
	 */
	private boolean deleteThread(final String keyword, final int actFlag, final int idx) {
		AlertDialog dlg = new AlertDialog.Builder(SMSActions.this).create();
		dlg.setTitle(R.string.str_smsaction_deldialog_title);
		dlg.setMessage(getString(R.string.str_smsaction_deldialog_msg));
		dlg.setButton(getString(R.string.str_smsaction_deldialog_posbtn), new DialogInterface.OnClickListener() {
			// Delete Dialog "Yes"
			public void onClick(DialogInterface dialog, int which) {
				deletingThread(idx, keyword);
			}
			});
		dlg.setButton2(getString(R.string.str_smsaction_deldialog_nagbtn), new DialogInterface.OnClickListener() {
			// Delete Dialog "No"
			public void onClick(DialogInterface dialog, int which) {
				dlg.dismiss();
			}
			});

		dlg.show();
		
		return false;
	}
	
	
	/**
	 * Copies the tapped row with a "deleting" description and a visible spinner, then posts
	 * intApplyActions so the list shows progress before the slow work starts.
	 */
	private boolean deletingThread(final int idx, final String keyword) {
		// delete thread actions		
		new Thread() {
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("_id", lstActions.get(idx).get("_id").toString());
				map.put("actionFlag", lstActions.get(idx).get("actionFlag").toString());
				map.put("actionKeyWords", lstActions.get(idx).get("actionKeyWords").toString());
				map.put("actionFlagDescr", lstActions.get(idx).get("actionName").toString());
				map.put("actionName", lstActions.get(idx).get("actionName").toString());
				map.put("actionDescr", getString(R.string.str_smsaction_deletemessage));
				map.put("actionIcon", Integer.parseInt(lstActions.get(idx).get("actionIcon").toString()));
				// 0 = show the progress bar and 8 = hide the progress bar
				map.put("progress", View.VISIBLE);
				lstActions.set(idx, map);
				handler.sendEmptyMessage(intApplyActions);
				
				// The keyword is the thread id from the row; the delete count is read from
				// bkMg.deleted after startBackupConversation returns.
				TrashManager bkMg = new TrashManager(SMSActions.this, keyword, "0");
				bkMg.startBackupConversation();
				Message msg = Message.obtain(handler, intDeleteMsgDone, bkMg.deleted, 0, null);
				handler.sendMessage(msg);
			}
		}.start();
		
		return true;
	}
	
	/**
	 * Saves every MMS attachment in the thread on a worker thread after showing a "saving" spinner
	 * on the tapped row.
	 */
	private boolean saveAttachment(final String keyword, final int Flag, final int index) {
		new Thread() {
			public void run() {
				final String threadId = keyword;
				final int idx = index;
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("_id", lstActions.get(idx).get("_id").toString());
				map.put("actionFlag", lstActions.get(idx).get("actionFlag").toString());
				map.put("actionKeyWords", lstActions.get(idx).get("actionKeyWords").toString());
				map.put("actionFlagDescr", lstActions.get(idx).get("actionName").toString());
				map.put("actionName", lstActions.get(idx).get("actionName").toString());
				map.put("actionDescr", getString(R.string.str_smsaction_save_attachment_saving));
				map.put("actionIcon", Integer.parseInt(lstActions.get(idx).get("actionIcon").toString()));
				// 0 = show the progress bar and 8 = hide the progress bar
				map.put("progress", View.VISIBLE);
				lstActions.set(idx, map);
				handler.sendEmptyMessage(intApplyActions);

				ContentResolver cr = getContentResolver();
				Cursor cu = null;
				Uri uri = SMSUris.URI_MMS_ALL;
				String directory = GeneralSettings.MEDIA_STORAGE_MMSSAVER();
				int count = 0;
				
				try {
					// A failing query leaves cu null; the else branch still reports done with a
					// count of 0, so the activity always finishes.
					cu = cr.query(uri, new String[] { "_id" }, "thread_id = ?", new String[] { threadId }, null);
				} catch (Exception e) {
					// Do Nothing
				}

				if (cu != null) {
					while (cu.moveToNext()) {
						// Each call returns how many attachments of that MMS were saved; the toast
						// shows the total, for example 2 plus 1 gives 3.
						count += MessageTransactions.saveMMSAttachment(SMSActions.this, cu.getInt(0) + "", directory);
					}
					cu.close();
					
					Message msg = Message.obtain(handler, intSaveAttachmentDone, count, 0, directory);
					handler.sendMessage(msg);
				} else {
					handler.sendMessage(Message.obtain(handler, intSaveAttachmentDone, count, 0, directory));
				}
			}
		}.start();
		
		return true;
	}

	private boolean copyContacts(String keyword, int actFlag, int idx) {
		PublicFunctions.copyText(SMSActions.this, keyword);
		ShowToast(getString(R.string.str_smsaction_contactcopied));
		return false;
	}

	private boolean copyText(String keyword, int actFlag, int idx) {
		PublicFunctions.copyText(SMSActions.this, keyword);
		ShowToast(getString(R.string.str_smsaction_contentcopied));
		return false;
	}

	private boolean makeCalls(final String keyword, final int actFlag, final int idx) {
		// ACTION_CALL starts the call straight away instead of opening the dialer; the address is
		// trimmed before building the tel: URI.
		Uri u = Uri.parse("tel:" + keyword.trim());
		Intent i = new Intent(Intent.ACTION_CALL, u);
		startActivity(i);
		return false;
	}
	
	/**
	 * Opens the system contact editor with an empty name and the trimmed address as the phone
	 * number.
	 */
	private boolean addToContact(final String keyword, final int actFlag, final int idx) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, keyword.trim());
		startActivity(intent);
		return false;
	}
	
	/**
	 * Runs on a worker thread and writes the whole conversation to one HTML file in the cache
	 * directory, one paragraph per message in date order. It returns true and sends
	 * intBuilMsgThreadDone only when every write succeeds; a failed write sends
	 * intPackingMsgFailed instead.
	 */
	private boolean smsThreadBuilder(final String keyword, final int actFlag, final int index) {
		boolean result = false;
		
		// The file name uses the thread id from the intent, so each thread has a single cache
		// file.
		String file = GeneralSettings.MEDIA_STORAGE_CACHE() + "conversation_thread_id_" + strSmsThreadId + ".html";
		File FILE = new File(file);
		// writeTxt appends, so any earlier file is removed first; without this a second run would
		// repeat the conversation.
		if (FILE.exists()) {
			FILE.delete();
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("_id", lstActions.get(index).get("_id").toString());
		map.put("actionFlag", lstActions.get(index).get("actionFlag").toString());
		map.put("actionKeyWords", lstActions.get(index).get("actionKeyWords").toString());
		map.put("actionFlagDescr", lstActions.get(index).get("actionName").toString());
		map.put("actionName", lstActions.get(index).get("actionName").toString());
		map.put("actionDescr", getString(R.string.str_smsaction_sendthreadtoother_pack));
		map.put("actionIcon", Integer.parseInt(lstActions.get(index).get("actionIcon").toString()));
		map.put("progress", View.VISIBLE);
		lstActions.set(index, map);
		handler.sendEmptyMessage(intApplyActions);
		
		Cursor cur = getSMSItems(keyword);

		if (cur != null) {
			ArrayList<Map<String, Object>> attachlist = new ArrayList<Map<String, Object>>();

			while (cur.moveToNext()) {
				// Column order matches the select list in getSMSItems: address, date, type, body,
				// msgtype, _id.
				String address = cur.getString(0);
				String date = cur.getString(1);
				int type = cur.getInt(2);
				String body = cur.getString(3);
				int msgtype = cur.getInt(4);
				int _mid = cur.getInt(5);
				
				if (address == null) {
					address = "";
				}				
				if (date == null) {
					date = "";
				}
				if (body == null) {
					body = "";
				}

				String time = TimeFormatter.getStringDate(date);
				String contact = "";
				// Inbox messages take the sender's name from ContactSeeker; sent messages use the
				// "me" string and other box types get fixed labels.
				if (type == SMSTypes.MESSAGE_TYPE_INBOX) {
					contact = ContactSeeker.getSingleIdName(this, null,	address)[1];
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
				
				// msgtype is 1 for rows from the MMS half of the union; their attachment maps are
				// also added to attachlist for the email.
				if (msgtype == 1) {
					ArrayList<Map<String, Object>> list = MessageTransactions.getMMSAttachmentList(this, _mid + "");
					String n = "";
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							Map<String, Object> map2 = list.get(i);
							attachlist.add(map2);
							
							// Attachment names are joined with "/" and no trailing slash; names a
							// and b make the body end with " (a/b)".
							if (i == list.size()-1) {
								n += map2.get("attachment").toString();
							} else {
								n += map2.get("attachment").toString() + "/";
							}
						}
						body += " (" + n.toString() + ")";
					}
				}

				String txt = "";
				// Incoming messages get a blue header line and all others green; the body text is
				// inserted without HTML escaping.
				if (type == SMSTypes.MESSAGE_TYPE_INBOX) {					
					txt = "<p><span style=\"font-family:arial;color:blue;font-size:12px;\">" + contact + "  " + time + "</span><br />" + "\n" +
					"<span style=\"font-family:arial;font-size:12px;\">" + body + "</span></p>";
				} else {
					txt = "<p><span style=\"font-family:arial;color:green;font-size:12px;\">" + contact + "  " + time + "</span><br />" + "\n" +
					"<span style=\"font-family:arial;font-size:12px;\">" + body + "</span></p>";
				}

				boolean ok = writeTxt(file, txt, true);
				
				if (!ok) {
					// The cursor is closed before returning so a failed write does not leave it
					// open.
					cur.close();
					handler.sendEmptyMessage(intPackingMsgFailed);
					return result;
				}
			}
			
			cur.close();

			// pack thread as file finished.
			Map<String, Object> map2 = new HashMap<String, Object>();
			// The HTML file is added last, after any MMS attachments gathered in the loop.
			map2.put("attachment", file);
			attachlist.add(map2);
			result = true;

			Message msg = Message.obtain(handler, intBuilMsgThreadDone, actFlag, index, attachlist);
			handler.sendMessage(msg);
		}

		return result;
	}
	
	/**
	 * Returns SMS and MMS rows of the thread merged into one cursor sorted by date, or null if the
	 * query throws.
	 */
	private Cursor getSMSItems(String threadId) {
		Cursor cur = null;
		ContentResolver cr = getContentResolver();
		Uri uri = SMSUris.URI_SMS_ALL;
		// The thread id is quoted as an SQL string literal because it is concatenated into the
		// query text.
		String threadIdLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(strSmsThreadId));
		// The string starts as a column list so the provider's leading select completes it; the
		// trailing "-- " turns whatever the provider appends after the projection into an SQL
		// comment. MMS dates are scaled by 1000 so they sort with SMS dates.
		String projection = "address, date, type, body, '0' as msgtype, _id " +
					"from sms where (thread_id = " + threadIdLiteral + ") " +
					"union " +
					"select addr.address, (pdu.date * 1000) as date, pdu.msg_box as type, pdu.sub as body, '1' as msgtype, pdu._id as _id " +
					"from pdu, addr " +
					"where (pdu._id = addr.msg_id) and (pdu.thread_id = " + threadIdLiteral + ") and (addr.type='151') " +
					"order by date ASC; -- ";

		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		
		try {
			// the whole query is passed as the projection
			cur = cr.query(uri, new String[] {projection}, selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - SMSActions.getSMSItems");
		}
		return cur;
	}
	
	/**
	 * Opens, writes and closes the file on each call; with append true every message adds to the
	 * end. Returns false after logging if anything throws.
	 */
	private boolean writeTxt(String file, String txt, boolean append) {
		boolean ok = true;
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file, append);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			
			osw.write(txt);
			osw.close();
			fOut.close();
		} catch (Exception et) {
			PublicFunctions.log(et.toString() + " - SMSActions.writeTxt");
			PublicFunctions.closeQuietly(fOut);
			ok = false;
		}
		
		return ok;
	}
	
	// get Contacts by recipient ids
	private boolean getContacts(String recipientIds) {
		boolean result = false;
		if (recipientIds == null || recipientIds.length() == 0)
			return result;

		ContentResolver cr = getContentResolver();
		Uri uri = SMSUris.URI_SMS_CNAADD;
		String[] projection = new String[] { "_id", "address" };
		
		String[] selectionArgs = null;
		String sortOrder = null;
		
		String[] _id = recipientIds.split(" ");
		// All three arrays are sized to the number of ids before the loop, so their indices stay
		// aligned with the ids.
		strSmsAddress = new String[_id.length];
		strSmsContactId = new String[_id.length];
		strSmsContactName = new String[_id.length];
		
		for (int i = 0; i < _id.length; i++) {
			String selection = "_id = ?" ;
			selectionArgs = new String[] { _id[i] };
			
			Cursor cur = cr.query(uri, projection, selection, selectionArgs, sortOrder);
			if (cur == null) {
				// A null cursor ends the lookup early, leaving later array slots null.
				return result;
			}
			if (cur.moveToFirst()) {
				result = true;
				strSmsAddress[i] = cur.getString(1);
			} else {
				// a recipient id without an address
				strSmsAddress[i] = "";
			}
			cur.close();
			
			String[] idName = ContactSeeker.getSingleIdName(this, null, strSmsAddress[i]);
			// When ContactSeeker returns null, the id and name slots stay null and nothing is
			// appended to strContacts or strDisplayName.
			if (idName != null) {
				strSmsContactId[i] = idName[0];
				strSmsContactName[i] = idName[1];				
				
				// Only the last recipient is added without a trailing comma, so two recipients
				// give "addrA,addrB".
				if (i == (_id.length - 1)) {
					strContacts += strSmsAddress[i];
					strDisplayName += idName[1];
				} else {
					strContacts += strSmsAddress[i] + ",";
					strDisplayName += idName[1] + ",";
				}
			}
		}
		return result;
	}

	/**
	 * Builds the rows in a fixed order, the first six always present, then per recipient an
	 * optional add-to-contact row and a call row. With two recipients, one unknown, the _id values
	 * run 0 to 8. The parameters are not read.
	 */
	private void getActions(String[] projection, String selection) {
		int i = 0;
		int idx = 0;

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		// "Reply"
		idx = i++;
		map.put("_id", idx);
		map.put("actionFlag", ACTION_SEND_REPLY);
		map.put("actionKeyWords", strSmsThreadId);
		map.put("actionFlagDescr", "reply");
		map.put("actionName", getString(R.string.str_smsaction_reply));
		map.put("actionDescr", getString(R.string.str_smsaction_reply_descr));
		map.put("actionIcon", R.drawable.ic_launcher_im);
		// 0 = show the progress bar and 8 = hide the progress bar
		map.put("progress", View.GONE);
		data.add(map);

		// "Email thread to other"
		map = new HashMap<String, Object>();
		idx = i++;
		map.put("_id", idx);
		map.put("actionFlag", ACTION_EMAIL_THREAD);
		map.put("actionKeyWords", strSmsThreadId);
		map.put("actionFlagDescr", "emailthreadtoother");
		map.put("actionName", getString(R.string.str_smsaction_emailthreadtoother));
		map.put("actionDescr", getString(R.string.str_smsaction_emailthreadtoother_descr));
		map.put("actionIcon", R.drawable.ic_email);
		map.put("progress", View.GONE);
		data.add(map);

		// Save Attachment
		map = new HashMap<String, Object>();
		idx = i++;
		map.put("_id", idx);
		map.put("actionFlag", ACTION_SAVE_ATTACHMENT);
		map.put("actionKeyWords", strSmsThreadId);
		map.put("actionFlagDescr", "saveattachment");
		map.put("actionName", getString(R.string.str_smsaction_save_attachment));
		map.put("actionDescr", getString(R.string.str_smsaction_save_attachment_descr));
		map.put("actionIcon", R.drawable.ic_attachment_blue);
		map.put("progress", View.GONE);
		data.add(map);
		
		// "Delete thread"
		map = new HashMap<String, Object>();
		idx = i++;
		map.put("_id", idx);
		map.put("actionFlag", ACTION_DELETE_THREAD);
		map.put("actionKeyWords", strSmsThreadId);
		map.put("actionFlagDescr", "delete");
		map.put("actionName", getString(R.string.str_smsaction_deletethread));
		map.put("actionDescr", getString(R.string.str_smsaction_deletethread_descr).replace("$1", strDisplayName));
		map.put("actionIcon", R.drawable.ic_delete_message);
		map.put("progress", View.GONE);
		data.add(map);

		// "Copy text"
		map = new HashMap<String, Object>();
		idx = i++;
		map.put("_id", idx);
		map.put("actionFlag", ACTION_COPY_TEXT);
		map.put("actionKeyWords", strSmsBody);
		map.put("actionFlagDescr", "copytext");
		map.put("actionName", getString(R.string.str_smsaction_copycontent));
		map.put("actionDescr", getString(R.string.str_smsaction_copycontent_descr));
		map.put("actionIcon", R.drawable.ic_copy);
		map.put("progress", View.GONE);
		data.add(map);

		// "Copy contact"
		map = new HashMap<String, Object>();
		idx = i++;
		int n = 0;
		String contactforcopy = "";
		// Unknown recipients, with contact id "-1", appear as the bare address and known ones as
		// "Name <address>"; every entry ends with ", ".
		for (n = 0; n < strSmsAddress.length; n++) {
			if (strSmsContactId[n].equals("-1")) {
				contactforcopy += strSmsAddress[n] + ", ";
			} else {
				contactforcopy += strSmsContactName[n] + " <" + strSmsAddress[n] + ">, ";
			}
		}
		map.put("_id", idx);
		map.put("actionFlag", ACTION_COPY_CONTACT);
		map.put("actionKeyWords", contactforcopy);
		map.put("actionFlagDescr", "copycontacts");
		map.put("actionName", getString(R.string.str_smsaction_copycontact));
		map.put("actionDescr", getString(R.string.str_smsaction_copycontact_descr));
		map.put("actionIcon", R.drawable.ic_folder_contact);
		map.put("progress", View.GONE);
		data.add(map);

		for (n = 0; n < strSmsContactId.length; n++) {
			// Add-to-contact is offered only for recipients whose contact id is "-1", while every
			// recipient gets a call row.
			if (strSmsContactId[n].equals("-1")) {
				// "Add to contact"
				map = new HashMap<String, Object>();
				idx = i++;
				map.put("_id", idx);
				map.put("actionFlag", ACTION_ADD_TO_CONTACT);
				map.put("actionKeyWords", strSmsAddress[n]);
				map.put("actionFlagDescr", "addtocontact");
				map.put("actionName", getString(R.string.str_smsaction_addtocontact));
				map.put("actionDescr", getString(R.string.str_smsaction_add) + " " + strSmsAddress[n] + " " + getString(R.string.str_smsaction_tocontact));
				map.put("actionIcon", R.drawable.ic_launcher_contacts);
				map.put("progress", View.GONE);
				data.add(map);
			}

			// "Call"
			map = new HashMap<String, Object>();
			idx = i++;
			map.put("_id", idx);
			map.put("actionFlag", ACTION_MAKE_CALL);
			map.put("actionKeyWords", strSmsAddress[n]);
			map.put("actionFlagDescr", "call");
			map.put("actionName", getString(R.string.str_smsaction_call) + " " + strSmsContactName[n]);
			map.put("actionDescr", getString(R.string.str_smsaction_call) + " " + strSmsAddress[n]);
			map.put("actionIcon", R.drawable.ic_launcher_phone);
			map.put("progress", View.GONE);
			data.add(map);
		}
		
		// Swapped in whole after building so the click listener never sees a half-filled list.
		this.lstActions = data;
		
		String[] from = new String[] {"actionName", "actionDescr", "actionIcon", "progress"};
		int[] to = new int[] { R.id.txtv_smsaction_name, R.id.txtv_smsaction_descr, R.id.img_smsaction_icon, R.id.prgb_smsaction_acting };
		// The from/to arrays bind name, description, icon and the progress visibility value to the
		// row views.
		adptActions = new MySimpleAdapter(this,
													this.lstActions,
													R.layout.smsactions_item,
													from, to);
		handler.sendEmptyMessage(intApplyActions);
	}
	
	/**
	 * Needs getContacts to run before getActions, since getActions reads the recipient arrays it
	 * fills. If recipientIds is empty those arrays stay null, getActions throws, and the catch
	 * still posts intApplyActions and hides the loading spinner.
	 */
	private void refreshActionList() {
		new Thread() {
			public void run() {
				try {
					// Get Contacts
					getContacts(strSmsRecipientIds);
					// Get Actions
					getActions(null, null);
				} catch (Exception e) {
					handler.sendEmptyMessage(intApplyActions);
					// Posting to the progress bar runs the hide on the UI thread, since this catch
					// runs on the worker thread.
					prgbLoading.post(new Runnable() {
						public void run() {
							prgbLoading.setVisibility(View.GONE);
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Uses the long toast duration for every message in this activity.
	 */
	private void ShowToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
}
