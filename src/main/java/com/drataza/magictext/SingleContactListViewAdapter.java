/*
 * Adapts a cursor of contact phone rows into list items showing name, number and phone type, with
 * the row checkbox always hidden. newView inflates each row once and stores its child views in a
 * ViewHolder tag, so bindView only reads columns and sets text on views that may be recycled. The
 * other public helpers set text or images on given views, and two of them read a contact's photo
 * from the contacts provider by contact id.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

public class SingleContactListViewAdapter extends CursorAdapter {	
	
	private Context mContext;	
	private LayoutInflater mInflater;	
	private Cursor mCursor;
	
	public SingleContactListViewAdapter(Context context, Cursor cursor)	
	{
		super(context, cursor);				
		mContext = context;
		mCursor = cursor;				
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Caches a row's child views on the row through setTag, so binding a recycled row needs no
	 * findViewById lookups; newView fills only check, name, number and type.
	 */
	static final class ViewHolder {
		public TextView _id;
		public TextView contact_id;
		public TextView name;
		public TextView number;		
		public TextView type;			
		public CheckBox check;				
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {			
		final View view = mInflater.inflate(R.layout.single_contact_itme, parent, false);
		
		final ViewHolder holder = new ViewHolder();
		holder.check = (CheckBox) view.findViewById(R.id.ckb_contact_check);
		holder.name = (TextView) view.findViewById(R.id.txtv_contact_name);		
		holder.number = (TextView) view.findViewById(R.id.txtv_contact_number);				
		holder.type = (TextView) view.findViewById(R.id.txtv_contact_type);					
		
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
		// Columns are read by index from the cursor field, so the query must project contact id,
		// phone id, name, number and a numeric phone type in that order.
		final int position = mCursor.getPosition();
		final int contact_id = mCursor.getInt(0);
		final int phone_id = mCursor.getInt(1);
		final String name = mCursor.getString(2);						 
		final String number = mCursor.getString(3);
		// Column 4 is a numeric type code that ContactSeeker.getPhoneType turns into the label
		// shown.
		final String type = ContactSeeker.getPhoneType(mCursor.getInt(4));
		
		ViewHolder holder = (ViewHolder) view.getTag();
	    holder.name.setText(name);
	    holder.number.setText(number);
	    holder.type.setText(type);
	    // Hidden on every bind, so no row in this list shows its checkbox.
	    holder.check.setVisibility(View.GONE);
	}
	
    public void setViewText(TextView v, String text)
    {
    	v.setText(text);
    }
    
    public void setViewText(TextView v, Spanned html)
    {
    	v.setText(html);
    }
    
    
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    public void setViewImage(ImageView v, String value) {
    	// Sets whatever WebImageBuilder.returnBitMap returns for the given string, with no null
    	// check.
    	Bitmap bitmap = WebImageBuilder.returnBitMap(value);
    	v.setImageBitmap(bitmap);
    }
    
    public void setViewImage(ImageView v, Bitmap bmp)
    {
    	// A null bitmap leaves the view's current image in place.
    	if (bmp != null) {    		
    		v.setImageBitmap(bmp);
    	}
    }

    public void setViewImage(ImageView v, boolean visibility)
    {
    	if (visibility ==  false ) {
    		v.setVisibility(View.GONE);
    	}
    	else {
    		v.setVisibility(View.VISIBLE);
    	}
    }
    
    public void setViewImage(Context context, ImageView v, long id)
    {	
  	    ContentResolver cr = context.getContentResolver();
	    // The id is a contact id appended to the contacts content URI; when that contact has no
	    // photo the stream is null and the view keeps its current image.
	    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	    if (input != null) {
	    	v.setImageBitmap(BitmapFactory.decodeStream(input));
	    	PublicFunctions.closeQuietly(input);
	    }
    }
    
    // Unread entries are shown in bold black.
    private Spanned[] ifRead(String name, String body, int isread) {
    	String body_simple = "";    	
    	String name_simple = "";
    	Spanned[] html = null;    	 
    	// Returns null instead of an array when either name or body is null; otherwise index 0 is
    	// the name and index 1 is the body.
    	if (body != null && name != null) {    		    		
    		if (isread == 0) {
    			name_simple = "<font color='black'><b>" +name +"</b></font>";
    			body_simple = "<font color='black'><b>" +body + "</b></font>";
    		}else {
    			name_simple = name;
    			body_simple = body;
    		}
    		html = new Spanned[2];
    		html[0] = Html.fromHtml(name_simple);
    		html[1] = Html.fromHtml(body_simple);
    	}
    	return html;
    }	
    
    public Bitmap getContactPhoto(long id) {
	    ContentResolver cr = mContext.getContentResolver();
	    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	    // Returns null for a contact without a photo; the stream is closed only after it has been
	    // decoded.
	    if (input == null) {
	        return null;
	    }
	    Bitmap photo = BitmapFactory.decodeStream(input);
	    PublicFunctions.closeQuietly(input);
	    return photo;
    }   
    
}
