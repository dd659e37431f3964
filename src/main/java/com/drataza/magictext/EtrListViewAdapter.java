/*
 * Shows rows of the ETR table as list items: newView inflates a settings_item layout and caches
 * its check box and two text views in a ViewHolder tag, and bindView fills them from the current
 * row. The first line shows the name and the second shows number@carrier, with the check box
 * hidden. The setViewText and setViewImage overloads set text, an image or visibility on a given
 * view.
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
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

public class EtrListViewAdapter extends CursorAdapter {
	
	private Context mContext = null;
	private Cursor mCursor = null;
	private LayoutInflater mInflater = null;

	public EtrListViewAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		mContext = context;
		mCursor = cursor;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View itemView = mInflater.inflate(R.layout.settings_item, parent,
				false);
		ViewHolder holder = new ViewHolder();
		holder.check = (CheckBox) itemView.findViewById(R.id.chb_setting_check);
		holder.name = (TextView) itemView.findViewById(R.id.txtv_setting_name);
		holder.descr = (TextView) itemView.findViewById(R.id.txtv_setting_descr);

		// The child views are looked up once per inflated view, and bindView reaches them through
		// this tag instead of calling findViewById on every bind.
		itemView.setTag(holder);
		return itemView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = super.getView(position, convertView, parent);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Columns are read by index, so the cursor must list _id, name, number, carrier and domain
		// in that order, as EtrManager declares them. mCursor is the constructor's cursor, and
		// CursorAdapter moves its cursor to the row before calling bindView, so the two agree
		// while that cursor stays set.
		int idCol = mCursor.getPosition(); 
		int id = mCursor.getInt(0);
		String name = mCursor.getString(1);
		String number = mCursor.getString(2);
		String carrier = mCursor.getString(3);
		String domain = mCursor.getString(4);
		// Nulls become empty strings so the text never shows "null": number 5551234 with no
		// carrier gives "5551234@".
		if(name == null){
			name = "";
		}
		if(number == null){
			number = "";
		}
		if(carrier == null){
			carrier = "";
		}
		String descr = number + "@" + carrier;
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.name.setText(name);
		holder.descr.setText(descr);
		// GONE, not INVISIBLE, so the row keeps no space for the check box.
		holder.check.setVisibility(View.GONE);
	}
	
	/**
	 * 用来封装每个Item里包含的子组件
	 */
	static final class ViewHolder {
		public CheckBox check;
		public TextView name;
		public TextView descr;
	}
	
    public void setViewText(TextView v, String text) {  
        v.setText(text);  
    }  
    public void setViewText(TextView v, Spanned text) {  
        v.setText(text);  
    }  
    public void setViewImage(ImageView v, int resId) {  
        v.setImageResource(resId);  
    }  
    public void setViewImage(ImageView v, String value) {  
    	// Shows whatever WebImageBuilder.returnBitMap builds from value, and the call runs on the
    	// calling thread.
    	Bitmap bitmap = WebImageBuilder.returnBitMap(value);
        v.setImageBitmap(bitmap);  
    }  
    public void setViewImage(ImageView v, Bitmap bmp) {  
        // A null bitmap leaves the current image in place.
        if(bmp != null){
        	v.setImageBitmap(bmp);  
        }
    }
    
    public void setViewImage(ImageView v, boolean visible) {  
        // false uses GONE rather than INVISIBLE, so the image also frees its space in the layout.
        if(visible == false){
        	v.setVisibility(View.GONE);
        }
        else
        {
        	v.setVisibility(View.VISIBLE);
        }
    }
    
    public void setViewImage(Context cTx, ImageView view, long lngPhotoId) {
        ContentResolver contentResolver = cTx.getContentResolver();
        // lngPhotoId is appended to the contacts URI as a contact id, and
        // openContactPhotoInputStream returns null when that contact has no photo, in which case
        // the view keeps its image.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, lngPhotoId);
        InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
        if (is != null) {
            view.setImageBitmap(BitmapFactory.decodeStream(is));
            // The stream is closed here because decodeStream reads from it but leaves it open.
            PublicFunctions.closeQuietly(is);
        }
    }
}
