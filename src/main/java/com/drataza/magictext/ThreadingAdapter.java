/*
 * Binds the messages of a single SMS/MMS thread to chat-bubble rows. The constructor decides once
 * whether the thread has several recipients and resolves a display name from the first row's
 * address, and bindView reuses both for every row. For each message, bindView places and colours
 * the bubble by direction and handles attachments for MMS or links in SMS. It shows either the
 * attachment or the body text, labels outgoing messages with the recipient only in multi-recipient
 * threads, and hides an empty time. statusSet maps a message type and delivery status to a status
 * icon.
 */
package com.drataza.magictext;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class ThreadingAdapter extends SimpleCursorAdapter {	
	
	private String contactName = "";
	/**
	 * Set once in the constructor; true only when the threads table reports type 1 for this
	 * thread.
	 */
	private boolean isMutiPerson;
    
    private int mDropDownResource;
    private int mResource;
    private LayoutInflater mInflater;
    private SimpleCursorAdapter.ViewBinder mViewBinder;
    private String[] mFrom;
    private int[] mTo;	
	private Context mContext;
	private Cursor mCursor;
	
	public ThreadingAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String mThreadID) 
	{
		super(context, layout, c, from, to);		
		
		mContext = context;		
		mCursor = c;
        mDropDownResource = layout;
        mResource = layout;
        mFrom = from;
        mTo = to;        
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        try {        	
        	// A thread id that is not a number, or any error during the lookup, leaves the thread
        	// treated as single-recipient.
        	isMutiPerson = ifMultiRecipients(Integer.parseInt(mThreadID));
        } catch (Exception ex) {       
        	isMutiPerson = false;
        }
        // The name comes from column 2 of the first row, looked up among contacts; index 1 of the
        // lookup result is the name. If there is no contact the raw address is used, and an empty
        // cursor or a null address leaves the name empty.
        if (mCursor.moveToFirst())
        {
        	String firstAddress = mCursor.getString(2);
        	String[] p_id_name = firstAddress != null
        			? ContactSeeker.getSingleIdName(mContext, null, firstAddress.trim()) : null;
			if (p_id_name != null) {						
				contactName = p_id_name[1];
			}
			else if (mCursor.getString(2) != null) {
				contactName = mCursor.getString(2);
			}        	
        }        
	}
	
	static final class ViewHolder {		
		public FrameLayout bubble;
		public TextView body;		
		public TextView time;	
		public TextView name;	
		public ImageView status;	
		public ImageButton attach;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {				
		final View view = super.newView(context, cursor, parent);		
		
		final ViewHolder holder = new ViewHolder();
		holder.bubble = (FrameLayout)view.findViewById(R.id.view_bubble);		
		holder.attach = (ImageButton)view.findViewById(R.id.img_attachment);
		holder.body = (TextView) view.findViewById(R.id.txtv_body);										
		holder.time = (TextView) view.findViewById(R.id.txtv_time);
		holder.name = (TextView) view.findViewById(R.id.txtv_name);

	    view.setTag(holder);
	    return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{			
		return super.getView(position, convertView, parent);		
	}	  
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {	    				
				
		// Columns are read by index: 0 id, 1 thread id, 2 address, 3 date, 5 type, 6 body, 7
		// protocol, 8 read flag. The query must project them in that order.
		final int _id = mCursor.getInt(0);
		@SuppressWarnings("unused")
		final int thread_id = mCursor.getInt(1);
		final String address = mCursor.getString(2);
		final String date = mCursor.getString(3);
		int type = mCursor.getInt(5);
		final String body;
		// A null body becomes an empty string so the text and attachment checks below never see
		// null.
		if (mCursor.getString(6) == null) 
		{
			body = "";
		}
		else 
		{
			body = mCursor.getString(6);
		}
		final int protocol = mCursor.getInt(7);
		@SuppressWarnings("unused")
    	final int isread = mCursor.getInt(8);		
		
		final ViewHolder holder = (ViewHolder) view.getTag();				
		if (type == SMSTypes.MESSAGE_TYPE_INBOX)//incoming message
		{			
			// New layout params are built on every bind, so margins and gravity from a recycled
			// row never carry over. Inbox bubbles sit to the right with a 20 left margin in light
			// blue, and all other types sit to the left with a 20 right margin in grey.
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = 9;
			lp.bottomMargin = 9;
			lp.leftMargin = 20;
			lp.gravity = Gravity.RIGHT;
			holder.bubble.setLayoutParams(lp);	
			holder.bubble.setBackgroundResource(R.drawable.bubble_lightblue_r);			
		}
		else
		{
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = 9;
			lp.bottomMargin = 9;
		    lp.rightMargin = 20;
			lp.gravity = Gravity.LEFT;
			holder.bubble.setLayoutParams(lp);
			holder.bubble.setBackgroundResource(R.drawable.bubble_grey_l);			
		}
				
		String time = PublicFunctions.toSMSReceivedTime(date);
		final Spanned dateSP = Html.fromHtml("");			
		
		if (protocol == 1) //For MMS
		{								
			try {			
				// A pending MMS error turns the local type into FAILED, and the name logic below
				// then handles the message as an outgoing one.
				new SetAttachment().setSMSView(mContext, String.valueOf(_id), body, holder.attach);				
				if (mmsErrorSet(_id)) {
					type = SMSTypes.MESSAGE_TYPE_FAILED;
				}
				
			}catch (IOException ex) {								
				// An IOException while setting up the attachment hides it, so the body text is
				// shown instead.
				holder.attach.setVisibility(View.GONE);
			}
		}
		else //For SMS
		{
			// Hidden first so a recycled row never keeps an earlier row's attachment; the
			// SetAttachment calls below may show it again.
			holder.attach.setVisibility(View.GONE);
			String matchLink = SetAttachment.findAttachment(body);	
			// A result from findAttachment that contains "//" is handled as a link; otherwise the
			// whole body is passed to matchLocation.
			if (matchLink.contains("//")) {
				new SetAttachment().setAttachView(mContext, holder.attach, matchLink);	
						
			} else {				
				new SetAttachment().matchLocation(mContext, holder.attach, body);
			}
		}		
				
		// The row shows either the attachment or the body text, never both.
		if (holder.attach.getVisibility() == View.VISIBLE) {
			holder.body.setVisibility(View.GONE);
		} else {
			holder.body.setText(body);
			holder.body.setVisibility(View.VISIBLE);
		}
		Spanned name_html;
		// Incoming rows never show a name label; the name is shown only on outgoing rows in
		// multi-recipient threads.
		if (type == SMSTypes.MESSAGE_TYPE_INBOX)
		{
			name_html = Html.fromHtml("<font color='#033d68'>" + contactName+ "</font>");
			holder.name.setVisibility(View.GONE);
		}
		else
		{
			if (isMutiPerson) {
				// Each outgoing row in a group thread looks up its own address. A known contact
				// gives "me To <name>", and an unknown one gives "me To <raw address>", in green.
				String[] p_id_name = ContactSeeker.getSingleIdName(mContext, null, address == null ? "" : address.trim());	
				if (p_id_name != null) {				
					String realName = p_id_name[1];
					String nameValue = mContext.getString(R.string.threading_contact_me) + " "+
						 mContext.getString(R.string.threading_contact_To) + " " + realName;
					name_html = Html.fromHtml("<font color='#006600'>" + nameValue + "</font>");
				}
				else {									
					String nameValue = mContext.getString(R.string.threading_contact_me) + " "+
					 mContext.getString(R.string.threading_contact_To) + " " + address;
					name_html = Html.fromHtml("<font color='#006600'>" + nameValue + "</font>");
				}
				
				holder.name.setText(name_html);
				holder.name.setVisibility(View.VISIBLE);
			} else {
				String nameValue = mContext.getString(R.string.threading_contact_me);
				name_html = Html.fromHtml("<font color='#006600'>" + nameValue + "</font>");
				holder.name.setVisibility(View.GONE);
			}
		}		
		ObStyle.setEiconTextView(holder.body, body, 3, 36, 36);		
		// An empty time string from toSMSReceivedTime hides the time view instead of showing a
		// blank line.
		if (time.length() == 0)
		{
			holder.time.setVisibility(View.GONE);			
		} else {
			holder.time.setText(time);
			holder.time.setVisibility(View.VISIBLE);
		}
	}		
	
	private boolean ifMultiRecipients(int thread_id)
	{
		boolean isMuti = false;
		
		ContentResolver cr=mContext.getContentResolver();				
				
		Uri uri = SMSUris.URI_SMS_THREADS; 
		
		// The projection carries the rest of the query against the threads table.
		String sql = " type from threads where _id = '" + thread_id + "'; --";
		
		Cursor cu;
		
		try {
			// If the query throws, or later returns no row, the result stays false.
			cu=cr.query(uri,new String[]{sql}, null, null, null);
		} catch (Exception ex) {
			return isMuti;
		}						
		
		if(!cu.moveToFirst()) 
		{
			cu.close();
			return isMuti;
		}		
		else
		{
			int type = cu.getInt(0);
			if (type == 1) {
				isMuti = true;
			}		
		}
		cu.close();
		
		return isMuti;
	}
	
	private boolean mmsErrorSet(int msg_id)
	{
		boolean mmsError = false;
		
		// Looks for this message among pending MMS entries; any row with err_type above 1 counts
		// as a send error.
		Uri uri = Uri.parse("content://mms-sms/pending?protocol=mms&message=" + msg_id);				
		ContentResolver cr=mContext.getContentResolver();
		try {
			Cursor cu=cr.query(uri, new String[]{"_id"},"err_type > '1'", null, null);
			mmsError = cu.moveToFirst();
			cu.close();
		} catch (Exception ex) {
			// On a query error the exception text is passed to PublicFunctions.copyText and false
			// is returned.
			PublicFunctions.copyText(mContext, ex.toString());
		}				
		
		return mmsError;
	}
	
    /**
     * Maps a message type and delivery status to a status drawable.
     */
	static int statusSet(int type, int status)
	{
		int statusInt;
		if (type == SMSTypes.MESSAGE_TYPE_INBOX) 
		{
			statusInt = R.drawable.png_msgstatus_inbox;
		}
		else if (type == SMSTypes.MESSAGE_TYPE_SENT) 
		{
			// A sent message is marked sent only on delivery success and failed only on delivery
			// failure; any other status shows the outbox icon.
			if (status == SMSTypes.MESSAGE_DELIVERY_SUCCESS) 
			{			
				statusInt = R.drawable.png_msgstatus_sent;
			}			
			else if (status == SMSTypes.MESSAGE_DELIVERY_FAILED) 
			{            		                	
				statusInt = R.drawable.png_msgstatus_failed;
			}
			else
			{
				statusInt = R.drawable.png_msgstatus_outbox; 
			}			
		}
		else if (type == SMSTypes.MESSAGE_TYPE_FAILED) 
		{			
			statusInt = R.drawable.ic_list_alert_sms_failed;				
		}
		else if (type == SMSTypes.MESSAGE_TYPE_OUTBOX) 
		{			
			statusInt = R.drawable.png_msgstatus_pending;
		}
		else if (type == SMSTypes.MESSAGE_TYPE_QUEUED) 
		{			
			statusInt = R.drawable.png_msgstatus_pending; 				
		}
		else
		{
			// Outbox, queued and any type not listed above all show the pending icon.
			statusInt = R.drawable.png_msgstatus_pending; 
		}
		
		return statusInt;
	}

    public Bitmap getContactPhoto(long id) {
	    ContentResolver cr = mContext.getContentResolver();
	    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	    // Returns null for a contact without a photo; the stream is closed only after decoding.
	    if (input == null) {
	        return null;
	    }
	    Bitmap photo = BitmapFactory.decodeStream(input);
	    PublicFunctions.closeQuietly(input);
	    return photo;
    }   
	
	public void ShowToast(String message)
	{
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();	
	}    
}
