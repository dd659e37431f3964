/*
 * Binds each cursor row of contacts to a list row showing name, number, phone type and a check
 * box, keeping each row's checked state in an array indexed by cursor position. Checking or
 * unchecking a box also appends or removes that contact's entry in the shared
 * Contactlist.RECIPIENTS string, so the adapter and the screen that reads the list share that
 * state. The remaining methods are helpers that put text, bitmaps, visibility or a contact photo
 * into given views.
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

public class ContactListViewAdapter extends CursorAdapter {

	private Context mContext;
	private Cursor mCursor;
	private LayoutInflater mInflater;
	
    /**
     * One flag per cursor row, indexed by row position; it outlives view recycling, unlike the
     * CheckBox widgets, and is sized once from the row count the cursor has at construction.
     */
    private boolean[] checked; 
    
	public ContactListViewAdapter(Context context, Cursor c) {
		super(context, c);
		
		this.mContext = context;
		this.mCursor = c;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.checked = new boolean[this.mCursor.getCount()];
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The row is inflated without attaching it to parent; the list adds it itself.
		View view = this.mInflater.inflate(R.layout.contact_itme, parent, false);
		
		ViewHolder holder = new ViewHolder();
        holder.check = (CheckBox) view.findViewById(R.id.ckb_contact_check);
        holder.name = (TextView) view.findViewById(R.id.txtv_contact_name);        
        holder.number = (TextView) view.findViewById(R.id.txtv_contact_number);
        holder.type = (TextView) view.findViewById(R.id.txtv_contact_type);
        // The holder is stored as the tag so bindView reaches the widgets without searching the
        // layout again.
        view.setTag(holder);
        
		return view;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// CursorAdapter's getView moves its cursor to position, calls newView only when
		// convertView is null, then calls bindView.
		return super.getView(position, convertView, parent);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// Columns are read by index, so the cursor must hold id, contact id, name, number and a
		// phone type code in that order.
		final int position = this.mCursor.getPosition();
        int id = this.mCursor.getInt(0);          
        int contact_id = this.mCursor.getInt(1);
        final String name = this.mCursor.getString(2);
        final String number = this.mCursor.getString(3);
        String type = ContactSeeker.getPhoneType(this.mCursor.getInt(4));
				
        // Reset the view (in case of ListView recycling)
        ViewHolder holder = (ViewHolder) view.getTag();
        
        holder.name.setText(name);
        holder.number.setText(number);
        holder.type.setText(type);
        // The box is set from the saved flag before the new listener is attached; an
        // OnClickListener fires only on user clicks, so this setChecked never changes the
        // recipient list.
        holder.check.setChecked(checked[position]);
        // Keeps the checked state and the recipients list in step with the check box
        View.OnClickListener checkedOnCheckedChange = new View.OnClickListener() {
    		// Copies of the bound row's values; each bind replaces the old listener, so a recycled
    		// view always acts on the row it currently shows.
    		int _p = position;
        	String _name = name;
        	String _number = number;
        	
			@Override
			public void onClick(View v) {
				CheckBox ckb = (CheckBox)v;
				boolean c = ckb.isChecked();
				
				checked[_p] = c;
				
				String recipient = "";
				// A number with no distinct name, e.g. name and number both 555, gives "555, "; a
				// name Ann gives "Ann <555>, ".
				if (_name.equals(_number) || _name.equals("")) {
					recipient = _number + ", "; 
				} else {
					recipient = _name + " <" + _number + ">, "; 
				}
				
				if (c) {
					Contactlist.RECIPIENTS = Contactlist.RECIPIENTS + recipient;
				} else {
					// Only whole entries are removed: text that starts the list or follows ", ", so
					// "5551234, " leaves "15551234, " alone. Two rows with the same name and number
					// share their entries.
					Contactlist.RECIPIENTS = (", " + Contactlist.RECIPIENTS).replace(", " + recipient, ", ").substring(2);
				}
			}
        	
        };
        holder.check.setOnClickListener(checkedOnCheckedChange);
	}
	
    /**
     * The setView overloads write a value straight into the given widget; none of them reads the
     * cursor.
     */
    public void setViewText(TextView v, String text) {
    	v.setText(text);
    }

    public void setViewText(TextView v, Spanned text) {
    	v.setText(text);
    }
    
    public void setViewImage(ImageView v, int value) {
    	v.setImageResource(value);
    }
    
    /**
     * The bitmap for url is fetched through WebImageBuilder on the calling thread before it is
     * shown.
     */
    public void setViewImage(ImageView v, String url) {
    	Bitmap bitmap = WebImageBuilder.returnBitMap(url);
    	v.setImageBitmap(bitmap);
    }

    public void setViewImage(ImageView v, Bitmap bmp) {
    	// A null bitmap leaves the current image in place.
    	if (bmp != null) {
    		v.setImageBitmap(bmp);
    	}
    }

    public void setViewImage(ImageView v, boolean ifRead) {
    	if (!ifRead) {
    		// GONE also removes the image's space from the layout, where INVISIBLE would keep it.
    		v.setVisibility(View.GONE);
    	} else {
    		v.setVisibility(View.VISIBLE);
    	}
    }
    
    public void setViewImage(Context context, ImageView v, long contact_id) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        // With no stored photo the image stays unchanged; the stream goes to closeQuietly only
        // after decoding.
        if (input != null) {
            v.setImageBitmap(BitmapFactory.decodeStream(input));
            PublicFunctions.closeQuietly(input);
        }
    }
        
    // Wraps both texts in bold black markup when unread
    private Spanned[] ifRead(String ntt, String name, int ifRead) {  
    	Spanned ns[] = null;   	
    	// Returns null when either text is null; otherwise ns[0] comes from ntt and ns[1] from
    	// name, both parsed as HTML whether or not ifRead is 0.
    	if (name != null && ntt != null) {
    		ns = new Spanned[2];
    		if (ifRead == 0) {
    			ntt = "<font color='black'><b>" + ntt + "</b></font>";
	    		name = "<font color='black'><b>" + name + "</b></font>"; 
	    	}	    	
			ns[0] = Html.fromHtml(ntt);
			ns[1] = Html.fromHtml(name);
    	} else {
    		ns = null;
    	}
    	
    	return ns;	        	
    }
    
    /**
     * Same lookup as the context overload of setViewImage, but through the constructor's context,
     * returning null when the contact has no photo.
     */
    public Bitmap getContactPhoto(long contactId) {
        ContentResolver cr = this.mContext.getContentResolver();        
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
        	return null;
        } else {
        	Bitmap photo = BitmapFactory.decodeStream(input);
        	PublicFunctions.closeQuietly(input);
        	return photo;
        }       
    }
    
    /**
     * Holds one row's widgets, found once in newView and kept as the row view's tag.
     */
    static final class ViewHolder {
        public TextView _id;
        public TextView contact_id;
        public CheckBox check;
        public TextView name;        
        public TextView number;
        public TextView type;
    }
}
