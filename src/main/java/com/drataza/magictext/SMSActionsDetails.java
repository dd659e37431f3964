/*
 * Shows a list of actions for one SMS or MMS message whose fields arrive as intent extras, and
 * carries out the one the user taps. onCreate reads the extras, works out display strings and
 * contact info, and folds an MMS subject and text part into the body. It then starts a background
 * thread that builds the action rows. Every background thread reports back through the handler
 * field, whose messages run on the main thread: one code installs the adapter and hides the
 * loading bar, and the others toast a result and close the screen. Each row stores its action flag
 * and the string it acts on, and the click listener reads both to dispatch.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSActionsDetails extends Activity{
	
	
    private ListView lstvActions;
    private ProgressBar prgbLoading;
    
	/**
	 * Rows of the action list, one map per action with keys _id, actionFlag, actionKeyWords,
	 * actionFlagDescr, actionName, actionDescr, actionIcon and progress. getActions replaces the
	 * whole list, and the save and delete threads replace single rows before they notify the
	 * handler.
	 */
	private List<Map<String, Object>> lstActions;
    /**
     * Built by getActions over lstActions, binding actionName, actionDescr, actionIcon and
     * progress to the row views; only the handler installs it on the list view.
     */
    private MySimpleAdapter adptActions;
    
    /**
     * Message codes the handler checks: apply the adapter, deletion finished, attachment save
     * finished.
     */
    private int intApplyActions = 1;
    private int intDeleteMsgDone = 3;
    private int intSaveAttachmentDone = 4;
    
    /**
     * Values stored in each row's actionFlag and matched by the click listener's switch.
     */
    public static final int ACTION_DELETE_MSG= 1;
    public static final int ACTION_COPY_TEXT = 2;
    public static final int ACTION_COPY_CONTACT = 3;
    public static final int ACTION_ADD_TO_CONTACT = 4;
    public static final int ACTION_MAKE_CALL = 5;
    public static final int ACTION_FORWARD_MSG = 6;
    public static final int ACTION_EMAIL_MSG = 7;
    public static final int ACTION_SAVE_ATTACHMENT = 8;
    public static final int ACTION_MSG_DETAILS = 9;
    public static final int ACTION_TRANSLATE_MESSAGE = 10;
    
    /**
     * Message fields copied from the intent extras in onCreate; for an MMS, setMMSBody later
     * rewrites MSG_BODY.
     */
    private Bitmap MSG_PHOTO = null;
	/**
	 * Stays "-1" unless the contact lookup returns another id; while it is "-1", getActions adds
	 * the add-to-contacts row.
	 */
	private String MSG_CONTACT_ID = "-1";
    private String MSG_CONTACT_NAME;
    private String MSG_ID = "";
    private String MSG_THREAD_ID = "";
    private String MSG_DATE = "";
    private String MSG_TYPE = "";
    private String MSG_STATUS = "";
    private String MSG_MSGTYPE = "";
    private String MSG_MSGTYPE_ID = "";
    private String MSG_ADDRESS = "";
    private String MSG_BODY = "";
    @SuppressWarnings("unused")
	private String MSG_DIRECTION = "";
    
    /**
     * Display strings worked out in onCreate and shown by showDetails; msgDirection also goes into
     * the email subject, and msgContact is what the copy-contact row copies.
     */
    private String msgDirection = "To";
    private String msgStatus = "Unknown";
    private String msgType = "Short Text";
    private String msgContact = "";
    
    public String strPackageName;
    
    //////////////////////////////////////////////////////////////////
    // Main Functions
    //////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smsactions_details);
		
		strPackageName = GeneralSettings.PACKAGE_NAME;
		
		prgbLoading = (ProgressBar) findViewById(R.id.prgb_smsaction_detail_loading);
	    lstvActions = (ListView) findViewById(R.id.lst_smsaction_detail_list);
		
	    lstActions = new ArrayList<Map<String, Object>>();
	    
	    // Read the message fields passed in by the caller
	    Bundle myBundle = this.getIntent().getExtras();
	    // Every key below must be present: a missing extras bundle throws here. MSG_TYPE must
	    // parse as an integer below, and so must MSG_STATUS when the type is "2".
	    MSG_ID = myBundle.getString("MSG_ID");
	    MSG_THREAD_ID = myBundle.getString("MSG_THREAD_ID");
	    MSG_DATE = myBundle.getString("MSG_DATE");
	    MSG_TYPE = myBundle.getString("MSG_TYPE");
	    MSG_STATUS = myBundle.getString("MSG_STATUS");
	    MSG_MSGTYPE = myBundle.getString("MSG_MSGTYPE");
	    // Read from the same MSG_MSGTYPE key, so it always equals MSG_MSGTYPE; emailMessage tests
	    // this copy.
	    MSG_MSGTYPE_ID = myBundle.getString("MSG_MSGTYPE");
	    MSG_ADDRESS = myBundle.getString("MSG_ADDRESS");
	    MSG_BODY = myBundle.getString("MSG_BODY");
	    
		// Type "1" gets the From label and just its type description. Any other type gets the To
		// label, and type "2" also appends the delivery description of MSG_STATUS, giving "<type
		// text> / <delivery text>".
		if(MSG_TYPE.equals("1")){
			msgDirection = this.getString(R.string.threading_action_from);
			msgStatus = SMSTypes.typeToDescription(this, Integer.parseInt(MSG_TYPE));
		}
		else{
			msgDirection = this.getString(R.string.threading_action_to);
			if(MSG_TYPE.equals("2"))
				msgStatus = SMSTypes.typeToDescription(this, Integer.parseInt(MSG_TYPE)) + " / " + SMSTypes.delivryToDescription(this, Integer.parseInt(MSG_STATUS));
			else
				msgStatus = SMSTypes.typeToDescription(this, Integer.parseInt(MSG_TYPE));
		}
		
		// MSG_MSGTYPE "1" marks an MMS throughout this class: it picks this label, drives
		// setMMSBody and the save-attachment row, adds attachments to email and selects the MMS
		// backup on delete.
		if(MSG_MSGTYPE.equals("1"))
			msgType = this.getString(R.string.threading_action_mms);
		else
			msgType = this.getString(R.string.threading_action_sms);
		
		// Element 0 is a contact id and element 1 a name. An id of "-1" shows only the name; a
		// real id shows "name <address>" and loads a photo only when element 2 isn't "-1". A null
		// result leaves the id at "-1" and the name null.
		String[] contactInfo = ContactSeeker.getSingleIdName(this, null, MSG_ADDRESS);
		if(contactInfo != null){
			MSG_CONTACT_ID = contactInfo[0];
			MSG_CONTACT_NAME = contactInfo[1];
			if(contactInfo[0].equals("-1")){
				msgContact = MSG_CONTACT_NAME;
			}
			else{
				msgContact = MSG_CONTACT_NAME + " <" + MSG_ADDRESS + ">";
				if(!contactInfo[2].equals("-1")){
					MSG_PHOTO = ContactSeeker.getContactPhoto(this, Long.parseLong(contactInfo[0]));
				}
			}
		}
		
		// Must run after the extras are read and before refreshActionList, because the forward,
		// email, translate and copy-text rows copy MSG_BODY when they are built.
		MSG_BODY = setMMSBody();
	    
	    lstvActions.setOnItemClickListener(lstvActionsOnClick);
	    
	    // Rows are built off the main thread, and the handler installs them once ready.
	    refreshActionList();
	    
	}
	
	/**
	 * Returns the body unchanged for an SMS. For an MMS it puts the subject, or a no-subject text
	 * when the body is empty, after the subject label in angle brackets, then appends the first
	 * plain-text part if there is one. With S as the subject label, body "Trip" and part text "See
	 * you" give "<S: Trip> - See you"; an empty body with no text part gives "<S: N>", where N is
	 * the no-subject text.
	 */
	private String setMMSBody(){
		String txtcopy = MSG_BODY;
		if(MSG_MSGTYPE.equals("1")){

			ContentResolver cr = getContentResolver();
			Cursor cu = null;
			String object = "";
			// A failed query is swallowed and leaves cu null, so the result falls back to the
			// bracketed subject alone.
			try {
				cu = cr.query(SMSUris.URI_MMS_PART, 
					    new String[]{"text"}, 
					    "mid = ? and ct = 'text/plain'",
					   	new String[]{MSG_ID}, 
					    null);
			} catch (Exception e) {
			}
		    if (cu != null){
		    	// Only the first matching text part is used; a null column value counts as empty
		    	// below.
		    	if(cu.moveToFirst())
					object = cu.getString(0);
		    	cu.close();
		    }
	    	if(object == null)
	    		object = "";
	    	
	    		
			if(MSG_BODY.length() == 0)
				txtcopy = this.getString(R.string.threading_mmsnosubject);

			txtcopy = "<" + this.getString(R.string.threading_mmssubject) + ": " + txtcopy + ">";
			if(object.length() > 0)
				txtcopy = txtcopy + " - " + object;
	    		
		}
		return txtcopy;
	}
	
    //////////////////////////////////////////////////////////////////
    // Click Items Function
    //////////////////////////////////////////////////////////////////
	AdapterView.OnItemClickListener lstvActionsOnClick = new AdapterView.OnItemClickListener() {
		// Depending on the row, the keyword is the body, the message id, the contact text or the
		// address.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
	    	String keyword = lstActions.get(position).get("actionKeyWords").toString();
	    	int Flag = Integer.parseInt(lstActions.get(position).get("actionFlag").toString());
	    	
			// Copy, copy-contact, add-contact, call and forward close the screen at once. Email
			// closes it itself, and translate closes it only if the plugin starts. Delete and save
			// close it from the handler when their threads finish, and details closes it when its
			// dialog is cancelled.
			switch (Flag) {
				case ACTION_COPY_TEXT:
					copyText(keyword, Flag, position);
					finish();
					break;
		
				case ACTION_COPY_CONTACT:
					copyContact(keyword, Flag, position);
					finish();
					break;
		
				case ACTION_DELETE_MSG:
					deleteMessage(keyword, Flag, position);
					break;
					
				case ACTION_ADD_TO_CONTACT:
					addToContact(keyword, Flag, position);
					finish();
					break;
		
				case ACTION_MAKE_CALL:
					makeCalls(keyword, Flag, position);
					finish();
					break;
			
				case ACTION_FORWARD_MSG:
					Bundle smsBundle = new Bundle();
					// Opens Threading with the body preset as the new message text.
					smsBundle.putString(Threading.SMS_NEW_BODY_KEY, keyword);
					Intent smsIntent = new Intent(SMSActionsDetails.this, Threading.class);
					smsIntent.putExtras(smsBundle);
					SMSActionsDetails.this.startActivity(smsIntent);
					finish();
					break;
	
				case ACTION_EMAIL_MSG:
					emailMessage(keyword, Flag, position);
					break;
	
				case ACTION_SAVE_ATTACHMENT:
					saveAttachment(keyword, Flag, position);
					break;
	
				case ACTION_MSG_DETAILS:
					showDetails(keyword, Flag, position);
					break;
					
				case ACTION_TRANSLATE_MESSAGE:
					translate(0, keyword, Flag, position);
					break;
					
			}
			
		}
	};
	
	/**
	 * Starts the translator plugin's activity by explicit component and action, passing the text
	 * as SOURCE and Language as a string under LANGUAGE; the only caller passes 0. If starting it
	 * throws, for example when the plugin isn't installed, the error is logged and a dialog offers
	 * to download it while this screen stays open. Returns true in both cases.
	 */
	private boolean translate(int Language, String keyword, int Flag, int index) {
		
		try{
			
			Bundle myBundle = new Bundle();
			myBundle.putString("SOURCE", keyword);
			myBundle.putString("LANGUAGE", String.valueOf(Language) );
			Intent it = new Intent();
			ComponentName cn = new ComponentName("com.drataza.plugin.translate", "com.drataza.plugin.translate.Main");
			it.setComponent(cn);
			it.setAction("com.drataza.plugin.translate.TRANSLATE_PACK");
			it.putExtras(myBundle);
			SMSActionsDetails.this.startActivity(it);
			this.finish();
			
		}catch(Exception e){
			
			PublicFunctions.log(e.toString() + " - " + "SMSActionsDetails - Launch translator");
			downloadTranslator();
			
		}
		
		return true;
	}
	
	
	
	/**
	 * Yes opens the plugin's store page and closes this screen; No only dismisses the dialog and
	 * leaves the action list showing.
	 */
	public void downloadTranslator(){
		DialogInterface.OnClickListener y = new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		Uri uri = Uri.parse("market://details?id=com.drataza.plugin.translate"); 
	    		Intent it = new Intent(Intent.ACTION_VIEW, uri); 
	    		startActivity(it);
	    		SMSActionsDetails.this.finish();
	        }
	    };
	    	
	    DialogInterface.OnClickListener n = new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	        }
	    };
		
	    AlertDialog dlg = new AlertDialog.Builder(this).create(); 
	    dlg.setTitle(this.getString(R.string.str_smsaction_msg_detail_translate));
	    dlg.setMessage(this.getString(R.string.str_smsaction_msg_detail_translate_noinstall));
	    dlg.setButton(this.getString(R.string.str_mainmenu_freesms_y), y);
	    dlg.setButton2(this.getString(R.string.str_mainmenu_freesms_n), n); 

	    dlg.show(); 
	}
	
	/**
	 * Fills a details view from the strings worked out in onCreate and shows it in a dialog;
	 * cancelling the dialog also closes the screen. The photo is set only when onCreate loaded
	 * one, otherwise the layout's default stays.
	 */
	private boolean showDetails(String keyword, int Flag, int index){
		View view = LayoutInflater.from(this).inflate(R.layout.smsactions_details_msg, null);
		ImageView imgPhoto = (ImageView) view.findViewById(R.id.img_smsaction_detail_photo);
		TextView txtvFrom = (TextView) view.findViewById(R.id.txtv_smsaction_detail_from);
		TextView txtvFromName = (TextView) view.findViewById(R.id.txtv_smsaction_detail_from_descr);
		TextView txtvTime = (TextView) view.findViewById(R.id.txtv_smsaction_detail_time_descr);
		TextView txtvStatus = (TextView) view.findViewById(R.id.txtv_smsaction_detail_status_descr);
		TextView txtvType = (TextView) view.findViewById(R.id.txtv_smsaction_detail_type_descr);
		
		txtvTime.setText(TimeFormatter.getStringDate(MSG_DATE));
		txtvFrom.setText(msgDirection);
		txtvFromName.setText(msgContact);
		txtvStatus.setText(msgStatus);
		txtvType.setText(msgType);
		
		if(MSG_PHOTO != null)
			imgPhoto.setImageBitmap(MSG_PHOTO);
		
	    DialogInterface.OnCancelListener dlgOnCancel = new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				SMSActionsDetails.this.finish();
			}
		};

	    AlertDialog dlg = new AlertDialog.Builder(this).create();
	    dlg.setView(view);
	    dlg.setOnCancelListener(dlgOnCancel);
		dlg.show();
		
		
		return true;
	}
	
	/**
	 * Attachments are looked up only for an MMS; otherwise null is passed. The subject joins the
	 * title, the direction label and the contact name, as in "<title> From <name>", and the text
	 * is the row's body string.
	 */
	private boolean emailMessage(String keyword, int Flag, int index){
		ArrayList<Map<String, Object>> attachment = null;
		if(MSG_MSGTYPE_ID.equals("1"))
			attachment = MessageTransactions.getMMSAttachmentList(this, MSG_ID);
		Sendable.sendMultiple(this, 
				null, 
				null,
				attachment,
				this.getString(R.string.str_smsaction_emailmsgtoother_title) + " " + msgDirection + " " + MSG_CONTACT_NAME, 
				keyword);
		this.finish();
		return true;
	}
	
	/**
	 * On a new thread, it first swaps in a copy of the tapped row with the saving text and a
	 * visible progress bar and asks the handler to show the list again. Then it saves the MMS
	 * parts to the media directory. The handler gets the saved count in arg1 and the directory in
	 * obj, puts them into the $1 and $2 slots of the toast and closes the screen.
	 */
	private boolean saveAttachment(String keyword, int Flag, int index){
		
		final String msg_id = keyword;
		final int idx = index;
		
		Thread th = new Thread()
		{
			public void run()
			{
				Map<String, Object> map = new HashMap<String, Object>();
				String directory = "";
				int count = 0;

				map.put("_id", lstActions.get(idx).get("_id").toString());
				map.put("actionFlag", lstActions.get(idx).get("actionFlag").toString());
				map.put("actionKeyWords", lstActions.get(idx).get("actionKeyWords").toString());
				map.put("actionFlagDescr", lstActions.get(idx).get("actionName").toString());
				map.put("actionName", lstActions.get(idx).get("actionName").toString());
				map.put("actionDescr", SMSActionsDetails.this.getString(R.string.str_smsaction_save_attachment_saving));
				map.put("actionIcon", Integer.parseInt(lstActions.get(idx).get("actionIcon").toString()));
				map.put("progress", View.VISIBLE);
				// Replacing the row before sending intApplyActions lets the main thread set the
				// adapter again, so the new description and progress bar are drawn before the slow
				// save starts.
				lstActions.set(idx, map);
				handler.sendEmptyMessage(intApplyActions);
				
				directory = GeneralSettings.MEDIA_STORAGE_MMSSAVER();
				count += MessageTransactions.saveMMSAttachment(SMSActionsDetails.this, msg_id + "", directory);
				
				Message msg = Message.obtain(handler, intSaveAttachmentDone, count, 0, directory);
				handler.sendMessage(msg);

			}
		};
		th.start();

		return true;
	}
	
	/**
	 * Only asks for confirmation; deletingMessage starts the work when the user accepts, and No
	 * just dismisses the dialog and leaves the screen open.
	 */
	private boolean deleteMessage(String keyword, int Flag, int index){
		
		final String thread_id = MSG_THREAD_ID;
		final String msg_id = keyword;
		final AlertDialog dlg = new AlertDialog.Builder(this).create();

		final int idx = index;
		DialogInterface.OnClickListener deleteYes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deletingMessage(idx, thread_id, msg_id);
			}
		};

		DialogInterface.OnClickListener deleteNo = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dlg.dismiss();
			}
		};

		dlg.setTitle(R.string.str_smsaction_deldialog_title_dt);
	    dlg.setMessage(this.getString(R.string.str_smsaction_deldialog_msg_dt));
	    dlg.setButton(this.getString(R.string.str_smsaction_deldialog_posbtn), deleteYes);
	    dlg.setButton2(this.getString(R.string.str_smsaction_deldialog_nagbtn), deleteNo);
	    dlg.show();
		
		return false;
	}
	
	/**
	 * On a new thread, marks the row as deleting with a visible progress bar, then runs
	 * TrashManager's single-MMS backup when MSG_MSGTYPE is "1" and its single-message backup
	 * otherwise. Its deleted field reaches the handler as arg1; for example, 1 fills $1 with "1"
	 * in the toast before the screen closes.
	 */
	private boolean deletingMessage(int idx, String thread_id, String msg_id){
		final String threadId = thread_id;
		final String msgId = msg_id;
		final int index = idx;
		// This local MSG_TYPE shadows the field of the same name and holds MSG_MSGTYPE, the MMS
		// marker, not the message type.
		final String MSG_TYPE = MSG_MSGTYPE;
		
		Thread th = new Thread()
		{
			public void run()
			{
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("_id", lstActions.get(index).get("_id").toString());
				map.put("actionFlag", lstActions.get(index).get("actionFlag").toString());
				map.put("actionKeyWords", lstActions.get(index).get("actionKeyWords").toString());
				map.put("actionFlagDescr", lstActions.get(index).get("actionName").toString());
				map.put("actionName", lstActions.get(index).get("actionName").toString());
				map.put("actionDescr", SMSActionsDetails.this.getString(R.string.str_smsaction_deletemessage));
				map.put("actionIcon", Integer.parseInt(lstActions.get(index).get("actionIcon").toString()));
				map.put("progress", View.VISIBLE);
				lstActions.set(index, map);
				handler.sendEmptyMessage(intApplyActions);

				TrashManager bkMg = new TrashManager(SMSActionsDetails.this, threadId, msgId);
				if(MSG_TYPE.equals("1"))
					bkMg.startBackupSingleMMS();
				else 
					bkMg.startBackupSingleMsg();
				Message msg = Message.obtain(handler, intDeleteMsgDone, bkMg.deleted, 0, null);
				handler.sendMessage(msg);

			}
		};
		th.start();

		return true;
	}
	
	/**
	 * Copies the contact text built in onCreate, either the name alone or "name <address>".
	 */
	private boolean copyContact(String keyword, int Flag, int index) {
		PublicFunctions.copyText(this, keyword);
		ShowToast(this.getString(R.string.str_smsaction_contactcopied));
		return false;
	}
	
	private boolean copyText(String keyword, int Flag, int index){
		PublicFunctions.copyText(this, keyword);
		ShowToast(this.getString(R.string.str_smsaction_contentcopied));
		return false;
	}

	/**
	 * ACTION_CALL places the call to the trimmed address directly rather than opening the dialer.
	 */
	private boolean makeCalls(String keyword, int Flag, int index) {
		Uri uri = Uri.parse("tel:" + keyword.trim());
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		startActivity(intent);
		return false;
	}

	private boolean addToContact(String keyword, int Flag, int index){
		// Opens the contacts insert screen with the address filled in as the phone and an empty
		// name.
		Intent intent = new Intent(Intent.ACTION_INSERT);   
		intent.setType("vnd.android.cursor.dir/contact");
		intent.putExtra("name", "");
		intent.putExtra("phone", keyword.trim());
		startActivity(intent);
		return false;
	}
	
	//////////////////////////////////////////////////////////////////
	// Quick Actions Functions
	//////////////////////////////////////////////////////////////////
    private void getActions(String[] projection, String selection) {
    	// Builds the rows into a new list and assigns it to lstActions only at the end, then
    	// creates the adapter and signals the handler from this worker thread. The order is
    	// forward, email, save attachment for an MMS only, translate, delete, copy text, copy
    	// contact, add to contact only when no contact id was found, call, and details. _id grows
    	// only as rows are added, so an SMS from a known contact gets 8 rows with _id 0 to 7, and
    	// an MMS from an unknown number gets 10.
    	int _id = 0;
        List<Map<String, Object>> lstActionsTemp = new ArrayList<Map<String, Object>>();
        
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("_id", _id);
        map1.put("actionFlag", ACTION_FORWARD_MSG);
        map1.put("actionKeyWords", MSG_BODY);
        map1.put("actionFlagDescr", "forward");
        map1.put("actionName", this.getString(R.string.str_smsaction_forward));
        map1.put("actionDescr", this.getString(R.string.str_smsaction_forward_descr));
        map1.put("actionIcon", R.drawable.ic_forward_message);
        map1.put("progress", View.GONE);
        lstActionsTemp.add(map1);
        _id++;

        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("_id", _id);
        map2.put("actionFlag", ACTION_EMAIL_MSG);
        map2.put("actionKeyWords", MSG_BODY);
        map2.put("actionFlagDescr", "email");
        map2.put("actionName", this.getString(R.string.str_smsaction_emailmsgtoother));
        map2.put("actionDescr", this.getString(R.string.str_smsaction_emailmsgtoother_descr));
        map2.put("actionIcon", R.drawable.ic_email);
        map2.put("progress", View.GONE);
        lstActionsTemp.add(map2);
        _id++;		

        // Only an MMS has parts: an SMS's _id would name another message's.
        if(MSG_MSGTYPE.equals("1")){
	        Map<String, Object> map5 = new HashMap<String, Object>();
	        map5.put("_id", _id);
	        map5.put("actionFlag", ACTION_SAVE_ATTACHMENT);
	        map5.put("actionKeyWords", MSG_ID);
	        map5.put("actionFlagDescr", "saveattachment");
	        map5.put("actionName", this.getString(R.string.str_smsaction_save_attachment));
	        map5.put("actionDescr", this.getString(R.string.str_smsaction_save_attachment_descr));
	        map5.put("actionIcon", R.drawable.ic_attachment_blue);
	        map5.put("progress", View.GONE);
	        lstActionsTemp.add(map5);
	        _id++;
        }
        
        Map<String, Object> mapX = new HashMap<String, Object>();
        mapX.put("_id", _id);
        mapX.put("actionFlag", ACTION_TRANSLATE_MESSAGE);
        mapX.put("actionKeyWords", MSG_BODY);
        mapX.put("actionFlagDescr", "translate");
        mapX.put("actionName", this.getString(R.string.str_smsaction_msg_detail_translate));
        mapX.put("actionDescr", this.getString(R.string.str_smsaction_msg_detail_translate_desc));
        mapX.put("actionIcon", R.drawable.ic_translate);
        mapX.put("progress", View.GONE);
        lstActionsTemp.add(mapX);
        _id++;
        
        Map<String, Object> map3 = new HashMap<String, Object>();
        map3.put("_id", _id);
        map3.put("actionFlag", ACTION_DELETE_MSG);
        map3.put("actionKeyWords", MSG_ID);
        map3.put("actionFlagDescr", "delete");
        map3.put("actionName", this.getString(R.string.str_smsaction_deletemsg));
        map3.put("actionDescr", this.getString(R.string.str_smsaction_deletemsg_descr));
        map3.put("actionIcon", R.drawable.ic_delete_message);
        map3.put("progress", View.GONE);
        lstActionsTemp.add(map3);
        _id++;	        
        
        Map<String, Object> map6 = new HashMap<String, Object>();
        map6.put("_id", _id);
        map6.put("actionFlag", ACTION_COPY_TEXT);
        map6.put("actionKeyWords", MSG_BODY);
        map6.put("actionFlagDescr", "copytext");
        map6.put("actionName", this.getString(R.string.str_smsaction_copycontent));
        map6.put("actionDescr", this.getString(R.string.str_smsaction_copycontent_descr));
        map6.put("actionIcon", R.drawable.ic_copy);
        map6.put("progress", View.GONE);
        lstActionsTemp.add(map6);
        _id++;
        
        Map<String, Object> map7 = new HashMap<String, Object>();
	    map7.put("_id", _id);
	    map7.put("actionFlag", ACTION_COPY_CONTACT);
	    map7.put("actionKeyWords", msgContact);
	    map7.put("actionFlagDescr", "copycontacts");
	    map7.put("actionName", this.getString(R.string.str_smsaction_copycontact));
	    map7.put("actionDescr", this.getString(R.string.str_smsaction_copycontact_descr));
	    map7.put("actionIcon", R.drawable.ic_folder_contact);
	    map7.put("progress", View.GONE);
	    lstActionsTemp.add(map7);
	    _id++;        
        
        // Offered only when the lookup found no contact id; it carries the raw address.
        if(MSG_CONTACT_ID.equals("-1")){
	        Map<String, Object> map9 = new HashMap<String, Object>();
	        map9.put("_id", _id);
	        map9.put("actionFlag", ACTION_ADD_TO_CONTACT);
	        map9.put("actionKeyWords", MSG_ADDRESS);
	        map9.put("actionFlagDescr", "addtocontact");
	        map9.put("actionName", this.getString(R.string.str_smsaction_addtocontact));
	        map9.put("actionDescr", this.getString(R.string.str_smsaction_add) + " " + MSG_ADDRESS + " " + this.getString(R.string.str_smsaction_tocontact));
	        map9.put("actionIcon", R.drawable.ic_launcher_contacts);
	        map9.put("progress", View.GONE);
	        lstActionsTemp.add(map9);
	        _id++;
        }	        

        Map<String, Object> map10 = new HashMap<String, Object>();
        map10.put("_id", _id);
        map10.put("actionFlag", ACTION_MAKE_CALL);
        map10.put("actionKeyWords", MSG_ADDRESS);
        map10.put("actionFlagDescr", "call");
        // The title shows the contact name and the description the address.
        map10.put("actionName", this.getString(R.string.str_smsaction_call) + " " + MSG_CONTACT_NAME);
        map10.put("actionDescr", this.getString(R.string.str_smsaction_call) + " " + MSG_ADDRESS);
        map10.put("actionIcon", R.drawable.ic_launcher_phone);
        map10.put("progress", View.GONE);
        lstActionsTemp.add(map10);
        _id++;
	        
        Map<String, Object> map11 = new HashMap<String, Object>();
        map11.put("_id", _id);
        map11.put("actionFlag", ACTION_MSG_DETAILS);
        map11.put("actionKeyWords", MSG_ID);
        map11.put("actionFlagDescr", "details");
        map11.put("actionName", this.getString(R.string.str_smsaction_msg_detail));
        map11.put("actionDescr", this.getString(R.string.str_smsaction_msg_detail_desc));
        map11.put("actionIcon", R.drawable.ic_view_details);
        map11.put("progress", View.GONE);
        lstActionsTemp.add(map11);
        _id++;
	        
	        

	    // The new list is swapped in only once every row is built, and the adapter is created over
	    // it.
	    lstActions = lstActionsTemp;
	    String[] from = new String[] {"actionName", "actionDescr", "actionIcon", "progress"};
	    adptActions = new MySimpleAdapter(this, lstActions, R.layout.smsactions_item, from,
	            new int[] { R.id.txtv_smsaction_name,
	            	R.id.txtv_smsaction_descr,
	            	R.id.img_smsaction_icon,
	            	R.id.prgb_smsaction_acting});
		// The adapter is installed by the handler on the main thread, not here, because this code
		// runs on the worker thread.
		handler.sendEmptyMessage(intApplyActions);		
    }

    /**
     * Builds the rows on a new thread. On any exception it still tells the handler to apply the
     * adapter and hides the loading bar through a post to the bar's view, so the screen leaves its
     * loading state.
     */
    private void refreshActionList(){
		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					getActions(null, null);
				} catch (Exception e) {
					handler.sendEmptyMessage(intApplyActions);
					prgbLoading.post(new Runnable() {
						public void run() {
							prgbLoading.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		th.start();
		
	}    

    //////////////////////////////////////////////////////////////////
    // Show Toast Messages
    //////////////////////////////////////////////////////////////////
	private void ShowToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

    //////////////////////////////////////////////////////////////////
    // Threading Handler
    //////////////////////////////////////////////////////////////////
	Handler handler = new Handler() {   
        // The handler is created while the activity is constructed, so these messages run on the
        // main thread. Each code is checked on its own; both result codes fill the placeholders of
        // their toast from arg1 and obj and then close the screen.
        @Override   
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);   

            // Setting the adapter again both shows the first build and redraws rows that the
            // worker threads replaced.
            if (msg.what == intApplyActions) {
        		lstvActions.setAdapter(adptActions);
        		prgbLoading.setVisibility(View.GONE);
            }
            if (msg.what == intDeleteMsgDone) {
            	ShowToast(SMSActionsDetails.this.getString(R.string.str_smsaction_msgdeleted).replace("$1", msg.arg1 + ""));
            	SMSActionsDetails.this.finish();
            }
            if (msg.what == intSaveAttachmentDone) {
            	ShowToast(SMSActionsDetails.this.getString(R.string.str_smsaction_save_attachment_saved).replace("$1", msg.arg1 + "").replace("$2", (String) msg.obj));
            	SMSActionsDetails.this.finish();
            }
        }  
    } ;  	
  
}
