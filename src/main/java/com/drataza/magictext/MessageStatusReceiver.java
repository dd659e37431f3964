package com.drataza.magictext;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.widget.Toast;

/**
 * BroadcastReceiver that handles delivery reports.
 * This receiver handles message status intents of the form
 * <code>com.lifeshare.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED</code>,
 * retrieves the message sent (pending intent) content
 * and updates the database with the message delivery status.
 */
public class MessageStatusReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "MessageStatusReceiver";
    
    public static final String MESSAGE_STATUS_RECEIVED_ACTION =
            "com.lifeshare.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    /**
     * The message code that the handler below reacts to.
     */
    private static final int HANDLER_WHAT_UPDATETYPE   = 0;
    
    // Delivery Status: 
    // 0: Delivery Success; 
    // 64: delivery status pending; 
    // 128: delivery unsuccessfully
    public static final int MESSAGE_DELIVERY_STATUS_SUCCESS = 0;
    public static final int MESSAGE_DELIVERY_STATUS_PENDING = 64;
    public static final int MESSAGE_DELIVERY_STATUS_FAILED = 128;
    /**
     * -2 is none of the report values above; it marks that no report has been processed yet.
     */
    public static final int MESSAGE_DELIVERY_STATUS_UNKNOWN = -2;
    /**
     * Static, so every processed report overwrites it, whichever instance handled it.
     */
    public static int MESSAGE_DELIVERY_STATUS = MESSAGE_DELIVERY_STATUS_UNKNOWN;

    /**
     * Only the id is needed, to build the status URI.
     */
    private static final String[] ID_PROJECTION = { "_ID" };
    private static final Uri STATUS_URI = Uri.parse("content://sms/status");

    private Context mContext;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	mContext = context;
        if (MESSAGE_STATUS_RECEIVED_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();

            Uri messageUri = intent.getData();

            // These are the raw report bytes carried by the broadcast; they are decoded only
            // later, on the worker thread.
            byte[] pdu = (byte[]) bundle.get("pdu");
            
            final Context fContext = context;
            
            //Check the message status and store to Database in new thread
            final Uri fMsgUri = messageUri;
            final byte[] fPdu = pdu;
            // The query, the update and the notification all run off the thread that delivered
            // onReceive.
            new Thread(){
            	public void run(){
            		updateMessageStatus(fContext, fMsgUri, fPdu);
            	}
            }.start();
            
        }
    }

    private boolean updateMessageStatus(Context context, Uri messageUri, byte[] pdu) {
        String messageId, status = null;

        // Create a "status/#" URI using the Id of the message we just sent.
        ContentResolver cur = context.getContentResolver();
        Cursor cursor = cur.query(messageUri, ID_PROJECTION, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                messageId = cursor.getInt(0) + "";
                Uri updateUri = ContentUris.withAppendedId(STATUS_URI, Long.parseLong(messageId));

                SmsMessage message = SmsMessage.createFromPdu(pdu);
                // The status comes from the decoded report; the constants above treat 0 as
                // success, 64 as pending and 128 as failed.
                int statusInt = message.getStatus();
                
                // The report's body becomes the notification text; the delivery-failed string is
                // used when it is null.
                status = message.getMessageBody();
                if(status == null){
                	status = context.getString(R.string.str_sendsms_delivery_failed); 
                }

                // Update the status of the message in the messages table.
                MESSAGE_DELIVERY_STATUS = statusInt;
                ContentValues values = new ContentValues(1);
                values.put("STATUS", statusInt);
                // The update targets the status URI built above, not the original message URI.
                cur.update(updateUri, values, null, null);

                final String finalStatus = status;
                
                //Notify when the delivery failed
                if(statusInt == MESSAGE_DELIVERY_STATUS_FAILED) {
                	// Passes notification id 20, while the send-failure path in
                	// MessageSentReceiver passes 21.
                	if(GeneralSettings.notify(mContext) == true && GeneralSettings.notifySendFailed(mContext) == true){
                		//Show a notification for mail delivery failed
                		Notify.notify(context,
								context.getString(R.string.str_sendsms_delivery_failed),
								finalStatus,
								R.drawable.png_sms_notification_delivery_failed,
								SMSList.class,
								20);
                	}
                }
            }else {
                PublicFunctions.log("Can't find message for status update: " + messageUri + ". - " + LOG_TAG);
            }
        } 
        finally { 	
            // The cursor is closed on every exit from the try; an exception still leaves the
            // worker thread.
            cursor.close();
        }

        // The result is false on every path, including a successful update.
        return false;
    }
    
    private void ShowToast(Context context, String ToastContent){
		Toast.makeText(context,ToastContent, Toast.LENGTH_LONG).show();
	}
    
    /**
     * Shows msg.obj as a long toast for HANDLER_WHAT_UPDATETYPE, using the context from the latest
     * onReceive.
     */
    Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				case HANDLER_WHAT_UPDATETYPE:
					ShowToast(mContext,(String)msg.obj);
					break;
			}
		}
	};
    
}
