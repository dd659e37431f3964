/*
 * Receives the broadcast sent after an outgoing SMS attempt, turns the send result code into a
 * status text and a message type (sent or failed), and hands both to a background thread. That
 * thread writes the type into the message row named by the intent's data URI. It may forward the
 * text to e-mail through MessageTransactions.transferToEmail, and it raises a notification for
 * failures when the notification settings allow. The latest chosen type is also kept in the static
 * MESSAGE_TYPE field, which all instances share.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

public class MessageSentReceiver extends BroadcastReceiver{
	private static final String LOG_TAG = "MessageSentReceiver";
	
	/**
	 * Only broadcasts with exactly this action are handled; onReceive ignores any other action.
	 */
	public static final String MESSAGE_SENT_RECEIVED_ACTION = "com.lifeshare.MessageStatusReceiver.MESSAGE_SENT_RECEIVED";
	/**
	 * Reassigned on each onReceive so the background update and the handler can reach a context.
	 */
	private Context mContext;
	
	//Msg Type
	public static final int MESSAGE_TYPE_ALL = 0;
    /**
     * Values for the message row's "type" column; onReceive only ever picks SENT (2) or FAILED
     * (5).
     */
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;
	
	/**
	 * Static, so it holds the most recent result across every instance; it stays -1 until the
	 * first handled broadcast.
	 */
	public static int MESSAGE_TYPE = -1;
	
	//Handler
	public static final int  HANDLER_WHAT_UPDATETYPE        = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		if(MESSAGE_SENT_RECEIVED_ACTION.equals(intent.getAction())){
			
			// The data URI names the message row to update; when it is null, updateMessageType
			// returns false before doing anything.
			Uri messageUri = intent.getData();

			String info = "";
			//Pick the result text and message type from the send result
			switch (getResultCode()){
				case Activity.RESULT_OK:
					info = info + context.getString(R.string.str_sendsms_sendingsucc);
					MESSAGE_TYPE = MESSAGE_TYPE_SENT;
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					info = info + context.getString(R.string.str_sendsms_radiooff_fail);
					MESSAGE_TYPE = MESSAGE_TYPE_FAILED;
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					info = info + context.getString(R.string.str_sendsms_noservice_fail);
					MESSAGE_TYPE = MESSAGE_TYPE_FAILED;
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					info = info + context.getString(R.string.str_sendsms_nullpdu_fail);
					MESSAGE_TYPE = MESSAGE_TYPE_FAILED;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					info = info + context.getString(R.string.str_sendsms_generic_fail);
					MESSAGE_TYPE = MESSAGE_TYPE_FAILED;
					break;
				// Any result code not listed above is reported with the generic failure text.
				default:
					info = info + context.getString(R.string.str_sendsms_generic_fail);
					MESSAGE_TYPE = MESSAGE_TYPE_FAILED;
					break;
			}
			
			// Snapshots are taken for the thread, so a later broadcast that overwrites the static
			// MESSAGE_TYPE cannot change what this update writes.
			final String finalInfo = info;
			final int 	finalSMSType = MESSAGE_TYPE;
			final Uri finalSMSUri = messageUri;
			final Context fContext = context;
			
			//Start new thread to update the message
			new Thread(){
				// The query, update, e-mail forward and notification all run off the thread that
				// delivered onReceive.
				public void run(){
					updateMessageType(fContext, finalSMSUri, finalSMSType, finalInfo);
				}
			}.start();
			
		}
	}
	
	// Update the type of the message in the messages table
	private boolean updateMessageType(Context context, Uri threadUri, int type, String toShowMsg){
		// A null URI also skips the failure notification, because the method returns before
		// reaching it.
		if(threadUri == null){
			return false;
		}
		
		boolean result = true;
		ContentResolver cur = context.getContentResolver();
		// Only positions 2 (address) and 11 (body) of this projection are read later.
		Cursor cursor = cur.query(threadUri, new String[] { "_id", "thread_id", "address", "person", "date", "protocol", "read", "status",
				"type", "reply_path_present", "subject", "body" }, null, null, null);
		try{
			if(cursor.moveToFirst()){
				ContentValues values = new ContentValues(1);
				values.put("type", type);
				// No selection is given, so every row that the message URI matches gets the new
				// type.
				cur.update(threadUri, values, null, null);
				
				// Indexes 11 and 2 follow the projection above, whatever other columns (such as
				// date_sent) the provider has.
				if(GeneralSettings.autoForwardToMail(context) == true){
					
					// The forwarded text is this label, then ":", then the SMS body; when the body
					// is null, the label alone is sent.
					String smsBody = context.getString(R.string.threading_contact_me);
					if(cursor.getString(11) != null){
						smsBody = smsBody + ":" + cursor.getString(11);
					}
					
					String name, number;
					number = cursor.getString(2);
					if(number == null){ number = "";}
					
					// The code treats element 0 as an id, with "-1" meaning no contact, and
					// element 1 as the name; otherwise the number stands in as the name.
					String[] nameCard = ContactSeeker.getSingleIdName(context, null, number);
					name = number;
					if(nameCard != null && !nameCard[0].equals("-1")){
						name = nameCard[1];
					}
					
					// SMS has no attachments, so null is passed; transferToEmail checks the
					// auto-forward setting again itself.
					MessageTransactions.transferToEmail(context, smsBody, number, name, null);
					
				}
				
			}else{
				PublicFunctions.log("Can't find message for status update: " + threadUri + " - " + LOG_TAG);
				cursor.close();
			}
			
			cursor.close();
			
		}catch(Exception e){
			if(cursor != null){
				cursor.close();
			}
			
			PublicFunctions.log( e.toString() + " - " +LOG_TAG );
			result = false;
		}
		
		// Runs whether or not the database step succeeded.
		if(type == MESSAGE_TYPE_FAILED){
			// The settings are read through mContext, the context from the latest onReceive, while
			// the notification uses the context passed in.
			if(GeneralSettings.notify(mContext) == true && GeneralSettings.notifySendFailed(mContext) == true){
				Notify.notify(context,
						context.getString(R.string.str_sendsms_send_failed),
						toShowMsg,
						R.drawable.png_sms_notification_sending_failed,
						SMSList.class,
						21);
			}
		}
		
		return result;
	}
	
	private void ShowToast(Context context, String ToastContent){
		Toast.makeText(context,ToastContent, Toast.LENGTH_LONG).show();
	}
	
	private void error(String msg) {
        Log.e(LOG_TAG, "[MessageStatusReceiver] " + msg); 
	}
	
	private void log(String msg) {
        Log.d(LOG_TAG, "[MessageStatusReceiver] " + msg);
	}
	
	/**
	 * Shows msg.obj as a long toast for HANDLER_WHAT_UPDATETYPE; it is built with the no-argument
	 * constructor, so it binds to the looper of the thread that creates the receiver.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				case HANDLER_WHAT_UPDATETYPE:
					ShowToast(mContext, (String)msg.obj);
					break;
			}
		}
	};
}
