/*
 * Adapts a contacts cursor to rows of name, number and phone-type label, for a contact
 * autocomplete list. The columns are read by position: 2 is the name, 3 the number and 4 an
 * integer phone type passed to ContactSeeker.getPhoneType. newView inflates a row and caches its
 * text views in a ViewHolder tag, and bindView fills them from the cursor. The remaining helpers
 * set text, images or visibility on given views, or load a contact's photo through
 * ContactsContract.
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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

// Contact View Customization.
public class AutoContactViewAdapter extends CursorAdapter {
	/**
	 * The cursor given at construction; bindView reads its columns from this field, not from the
	 * cursor argument.
	 */
	private Cursor mCursor;

	private Context mContext;

	private LayoutInflater mInflater;

	
	/**
	 * Kept as the row's tag so bindView reuses the text views without calling findViewById again;
	 * newView sets only name, number and type.
	 */
	static final class ViewHolder {
		public TextView contact_id;
		public TextView _id;
		public TextView name;
		public TextView number;
		public TextView type;
	}
	
	public AutoContactViewAdapter(Context context, Cursor cur) {
		super(context, cur);
		mContext = context;
		mCursor = cur;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing the parent with attach false applies the parent's layout params; the list adds
		// the row to the parent itself.
		View convertView = mInflater.inflate(R.layout.contact_autocomplete_item, parent, false);
		
		ViewHolder v = new ViewHolder();
		
		v.name = (TextView) convertView.findViewById(R.id.txtv_contact_name);
		v.number = (TextView) convertView.findViewById(R.id.txtv_contact_number);
		v.type = (TextView) convertView.findViewById(R.id.txtv_contact_type);
		convertView.setTag(v);
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {       
		return super.getView(position, convertView, parent);
	}
	
	// To make changes on the Contact View !
	@Override
	public void bindView (View view, Context context, Cursor cursor) {
		mCursor.getInt(0);
		mCursor.getInt(1);
		String name = mCursor.getString(2);
		String number = mCursor.getString(3);
		// The raw column 4 value is an integer code; only the label returned by
		// ContactSeeker.getPhoneType is displayed.
		String type = ContactSeeker.getPhoneType(mCursor.getInt(4));
		
		ViewHolder v = (ViewHolder) view.getTag();
		
		v.name.setText(name);
		v.number.setText(number);
		v.type.setText(type);
    }

	// TextView.
	public void setViewText(TextView v, String text) {
		v.setText(text);
	}
	
	// TextView - Customize.
	public void setViewText(TextView v, Spanned htmls) {
		v.setText(htmls);
	}

	// ImageView - Res.
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	// ImageView - URL.
	public void setViewImage(ImageView v, String value) {
		Bitmap bitmap = WebImageBuilder.returnBitMap(value);
		v.setImageBitmap(bitmap);
	}

	// ImageView - Bitmap.
	public void setViewImage(ImageView v, Bitmap bmp) {
		// A null bitmap leaves whatever image the view already shows.
		if (bmp != null) {
			v.setImageBitmap(bmp);
		}
	}

	// ImageView - Visibility.
	public void setViewImage(ImageView v, boolean visible) {
		if (!visible) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
		}
	}
	
	public void setViewImage(Context context, ImageView v, long contactId){
		ContentResolver cr = context.getContentResolver();
	    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	    // The stream is null when the contact has no photo, and the view then keeps its current
	    // image.
	    if (input != null) {
	        v.setImageBitmap(BitmapFactory.decodeStream(input));
	    }
	}
	
	// Transform the Strings to htmls with format.
	// id -> 0 : both shown bold.
	private Spanned[] ifRead(String strNumber, String strName, int id) {
		// Stays null unless both strings are non-null. With id 0, "555" and "Ann" become bold
		// black spans; any other id parses them unstyled. The number always comes first in the
		// array and the name second.
		Spanned[] htmls = null;

		if (strNumber != null && strName != null) {
				if (id == 0) {
					strNumber = "<font color='black'><b>" + strNumber + "</b></font>";
					strName = "<font color='black'><b>" + strName + "</b></font>";
				}
				htmls = new Spanned[] { Html.fromHtml(strNumber),
						Html.fromHtml(strName) };
		}

		return htmls;
	}

	
	/**
	 * Method for getting Contact Photo from Contact id
	 * 
	 * @param rowContactId
	 * @return Bitmap
	 */
	public Bitmap getContactPhoto(long rowContactId) {
		Bitmap photo = null;
		// Creates an object of ContentResolver
		ContentResolver contentResolver = mContext.getContentResolver();

		// Creates content uri with the appended Id passed to this method
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rowContactId);

		// Opens an InputStream with the above uri
		InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(
				contentResolver, uri);

		// Checks if input stream is null or not
		if (photo_stream != null) {
			photo = BitmapFactory.decodeStream(photo_stream);
		}

		// Null when the contact has no photo or the stream cannot be decoded.
		return photo;
	}

}
