/*
 * Fills a search-result row by hand rather than through the from/to mapping. It resolves the name
 * from the address, marks outgoing messages as sent by me, and sets the status icon and time. It
 * then decides what the attachment button shows: an MMS shows its first part through setSMSView
 * and its subject as the body, while an SMS shows an uploaded file linked in the body, or else a
 * map link's location. The body is drawn last, with emoticons, through ObStyle.
 */
package com.drataza.magictext;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;

/**
 * The rows of SearchResult. Columns as in a thread: 0 _id, 1 thread_id, 2 address, 3 date,
 * 4 read, 5 type, 6 body, 7 protocol (1 = MMS), 8 status.
 */
public class SearchResultListViewAdapter extends SimpleCursorAdapter {

	private final Context mContext;

	public SearchResultListViewAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The address is trimmed, and a null one becomes "", before the contact lookup.
		String address = cursor.getString(2) == null ? "" : cursor.getString(2).trim();
		int type = cursor.getInt(5);
		String body = cursor.getString(6) == null ? "" : cursor.getString(6);
		TextView txtvName = (TextView) view.findViewById(R.id.txtv_searchresult_name);
		TextView txtvBody = (TextView) view.findViewById(R.id.txtv_searchresult_body);
		ImageButton btnAttach = (ImageButton) view.findViewById(R.id.btn_searchresult_attachmentview);

		// Index 1 of what getSingleIdName returns is used as the displayed name.
		String name = ContactSeeker.getSingleIdName(mContext, null, address)[1];
		// In the telephony provider, type 1 is an inbox message; every other type is shown as sent
		// by me to the contact.
		if (type != 1) {
			name = mContext.getString(R.string.threading_contact_me) + " " + mContext.getString(R.string.threading_contact_To) + " " + name;
		}
		txtvName.setText(name);
		((ImageView) view.findViewById(R.id.img_searchresult_status)).setImageResource(ThreadingAdapter.statusSet(type, cursor.getInt(8)));
		((TextView) view.findViewById(R.id.txtv_searchresult_time)).setText(PublicFunctions.toSMSReceivedTime(cursor.getString(3)));

		// Hidden first so a recycled row never keeps the previous row's button; each branch below
		// shows it only when it has something to show.
		btnAttach.setVisibility(View.GONE);
		if (cursor.getInt(7) == 1) {
			try {
				new SetAttachment().setSMSView(mContext, cursor.getString(0), body, btnAttach);
			} catch (IOException e) {
				// If reading the MMS part fails, the button stays hidden and the subject is still
				// shown.
				btnAttach.setVisibility(View.GONE);
			}
			// For an MMS the body column holds the subject. An empty subject becomes, for example,
			// "<" + subject label + ": " + no-subject label + ">".
			body = "<" + mContext.getString(R.string.threading_mmssubject) + ": "
					+ (body.length() == 0 ? mContext.getString(R.string.threading_mmsnosubject) : body) + ">";
		} else {
			String link = SetAttachment.findAttachment(body);
			// findAttachment returns either "" or a url, so a "//" tells the two apart.
			if (link.contains("//")) {
				new SetAttachment().setAttachView(mContext, btnAttach, link);
			} else {
				new SetAttachment().matchLocation(mContext, btnAttach, body);
			}
		}
		ObStyle.setEiconTextView(txtvBody, body, 3, 36, 36);
	}
}
