/*
 * Binds each conversation row from the cursor in two stages. bindView first fills the text, time
 * and status icons straight from the columns, then asks ContactLoader for the contact's name,
 * photo and quick-contact action, which may arrive later. newView builds a ViewHolder once per
 * inflated row and stores it as the view's tag, so rebinding a recycled row skips the findViewById
 * calls. The holder also keeps the recipient ids the row was last bound to, which lets the
 * callback drop results meant for an earlier thread. mContactCache lives as long as the adapter
 * and is handed to every load.
 */
package com.drataza.magictext;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The conversation rows of SMSList. Columns: 0 _id, 1 message_count, 2 recipient_ids, 3 day,
 * 4 snippet, 5 snippet_cs, 6 type (1 = several recipients), 7 error, 8 read, 9 has_attachment,
 * 10 smstype, 11 address ("" for a thread of MMS only).
 */
public class SMSListViewAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;
	/**
	 * A single loader serves all rows.
	 */
	private final ContactLoader mLoader = new ContactLoader();
	/**
	 * Passed to every loadContact call; what it holds, and when, is up to ContactLoader.
	 */
	private final Map<String, Map<String, Object>> mContactCache = new HashMap<String, Map<String, Object>>();

	public SMSListViewAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
	}

	static final class ViewHolder {
		QuickContactBadge photo;
		TextView name;
		TextView draft;
		TextView time;
		TextView body;
		ImageView attachment;
		ImageView status;
		ImageView unread;
		/**
		 * The thread this view shows now. It is rewritten on every bind, so a callback for a
		 * previous binding no longer matches.
		 */
		String recipientIds;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.smslist_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.photo = (QuickContactBadge) view.findViewById(R.id.img_smslist_photo);
		holder.name = (TextView) view.findViewById(R.id.txtv_smslist_name);
		holder.draft = (TextView) view.findViewById(R.id.txtv_smslist_draft);
		holder.time = (TextView) view.findViewById(R.id.txtv_smslist_time);
		holder.body = (TextView) view.findViewById(R.id.txtv_smslist_body);
		holder.attachment = (ImageView) view.findViewById(R.id.img_smslist_attachment);
		holder.status = (ImageView) view.findViewById(R.id.img_smslist_status);
		holder.unread = (ImageView) view.findViewById(R.id.img_smslist_new);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		final String recipientIds = cursor.getString(2);
		// A null address becomes "", the same value a thread with only MMS has.
		String address = cursor.getString(11) == null ? "" : cursor.getString(11);
		String snippet = cursor.getString(4);
		// Mode 1 is for a thread with several recipients (type 1); every other type gives 0.
		int mode = cursor.getInt(6) == 1 ? 1 : 0;

		holder.recipientIds = recipientIds;
		// The raw address and the app icon act as placeholders until the contact arrives.
		holder.name.setText(address);
		holder.photo.setImageResource(R.drawable.icon);
		if (snippet == null || snippet.length() == 0) {
			holder.body.setText(context.getString(R.string.str_smslist_nobody));
		} else {
			ObStyle.setEiconTextView(holder.body, snippet, 3, 24, 24);
		}
		holder.time.setText(PublicFunctions.toSMSReceivedTime(cursor.getString(3)));
		// Only smstype 3 shows the draft label. A read value of 0 shows the unread mark, any
		// nonzero error shows the status icon, and has_attachment equal to exactly 1 shows the
		// clip.
		holder.draft.setVisibility(cursor.getInt(10) == 3 ? View.VISIBLE : View.GONE);
		holder.unread.setVisibility(cursor.getInt(8) == 0 ? View.VISIBLE : View.GONE);
		holder.status.setVisibility(cursor.getInt(7) != 0 ? View.VISIBLE : View.GONE);
		holder.attachment.setVisibility(cursor.getInt(9) == 1 ? View.VISIBLE : View.GONE);

		mLoader.loadContact(context, mode, recipientIds, address, mContactCache, new ContactLoader.Callback() {
			public void imageLoaded(Map<String, Object> contact, String contactId) {
				// A recycled row may show another thread by now.
				if (contact == null || !contactId.equals(holder.recipientIds + "")) {
					return;
				}
				holder.name.setText(String.valueOf(contact.get("name")));
				Bitmap photo = (Bitmap) contact.get("photo");
				if (photo != null) {
					holder.photo.setImageBitmap(photo);
				}
				// The quick action is built from the address in the loaded contact map, not from
				// the row's address column.
				holder.photo.setOnClickListener(mLoader.getQuickAction(context, String.valueOf(contact.get("address"))));
			}
		});
	}
}
