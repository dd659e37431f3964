/*
 * Turns the rows of a trash-box cursor into list items that show a sender or recipient label, a
 * time, a status icon, the message text, an attachment button and a checkbox. newView inflates the
 * row and caches its child views in a ViewHolder tag. bindView reads fixed column indexes from the
 * cursor; for MMS rows it hands off to setSMSView, which queries the part table through
 * TrashManager to fill the attachment button and rebuild the body text. Checkbox state lives in
 * the static TrashBox.CHECK array, indexed by cursor position and sized once by the constructor.
 */
package com.drataza.magictext;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class TrashListViewAdapter extends CursorAdapter {

	/**
	 * Static, so each new adapter replaces this array for every instance.
	 */
	private static boolean[] isFocused;
	private String[] mFrom;
	private int[] mTo;
	private int mResource;
	private int mDropDownResource;
	private LayoutInflater mInflater;
	private Cursor mCursor;
	private Context mContext;
	/**
	 * Set to true by the constructor; for rows that are not inbox rows it picks the "me to NAME"
	 * label over the plain "me" label.
	 */
	private boolean isMutiPerson;
	private int dataLength;

	/**
	 * Holds a row's child views so bindView does not have to look them up again when a row view is
	 * recycled.
	 */
	static final class ViewHolder {
		public TextView name;
		public TextView body;
		public TextView time;
		public ImageView status;
		public CheckBox check;
		public ImageButton play;
		public LinearLayout itme;
	}

	public TrashListViewAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
		mCursor = c;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dataLength = mCursor.getCount();
		isFocused = new boolean[mCursor.getCount()];
		isMutiPerson = true;
		// Gives one unchecked slot per cursor row, so making a new adapter clears any earlier
		// selection; a position past the row count at construction would index outside it.
		TrashBox.CHECK = new boolean[mCursor.getCount()];
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = mInflater.inflate(R.layout.trash_box_item, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.itme = (LinearLayout) view.findViewById(R.id.trash_box_item);
		holder.name = (TextView) view.findViewById(R.id.txtv_trash_name);
		holder.body = (TextView) view.findViewById(R.id.txtv_trash_body);
		holder.time = (TextView) view.findViewById(R.id.txtv_trash_time);
		holder.status = (ImageView) view.findViewById(R.id.img_trash_status);
		holder.play = (ImageButton) view.findViewById(R.id.btn_trash_attachmentview);
		holder.check = (CheckBox) view.findViewById(R.id.ckb_trash_check);
		view.setTag(holder);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// CursorAdapter moves the cursor to the position and then calls newView and bindView as
		// needed.
		return super.getView(position, convertView, parent);

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Captured as final so the checkbox listener below writes to this row's slot.
		final int position = cursor.getPosition();
		String address;
		String date;
		int status;
		String body;
		int smsType;
		ViewHolder holder = (ViewHolder) view.getTag();

		// Columns are read by fixed index (0 id, 2 address, 3 date, 5 type, 6 body, 7 MMS flag, 8
		// status), so the query that builds the cursor must keep this order.
		int _id = mCursor.getInt(0);
		address = mCursor.getString(2);
		date = mCursor.getString(3);
		smsType = mCursor.getInt(5);
		body = mCursor.getString(6);
		int isMMS = mCursor.getInt(7);
		status = mCursor.getInt(8);

		// Empty strings replace null so that trim, setText and the later concatenation in
		// setSMSView cannot fail.
		if (body == null)
			body = "";
		if (address == null)
			address = "";
		// setSMSView may overwrite this text with the subject form; ObStyle below reads back
		// whichever text ends up in the view.
		holder.body.setText(body);

		String time = PublicFunctions.toSMSReceivedTime(date);
		Spanned spanned = Html.fromHtml("");

		// If an image part cannot be opened, setSMSView throws IOException, and the button is then
		// hidden.
		if (isMMS == 1) {
			try {
				setSMSView(_id + "", body, holder);
			} catch (IOException e) {
				holder.play.setVisibility(View.GONE);
			}
		} else {
			// Hidden first because row views are recycled and an earlier row may have left the
			// button visible; SetAttachment may show it again.
			holder.play.setVisibility(View.GONE);
			String fid = SetAttachment.findAttachment(body);
			// A result containing "//" goes to setAttachView; otherwise the whole body is passed
			// to matchLocation.
			if (fid.contains("//")) {
				SetAttachment setAttach = new SetAttachment();
				setAttach.setAttachView(mContext, holder.play, fid);
			} else {
				SetAttachment setAttach = new SetAttachment();
				setAttach.matchLocation(mContext, holder.play, body);
			}
		}

		// Inbox rows show the contact name (element 1 of the lookup result) or, when no contact
		// matches, the raw address.
		if (smsType == SMSTypes.MESSAGE_TYPE_INBOX) {
			String NameChs = "";
			String[] aryContact = ContactSeeker.getSingleIdName(mContext, null, address.trim());
			if (aryContact != null) {
				NameChs = aryContact[1];
			} else {
				NameChs = address;
			}
			spanned = Html.fromHtml("<font color='#033d68'>" + NameChs
					+ "</font>");
		} else {
			if (isMutiPerson == true) {
				String NameChs = "";
				String[] aryContact = ContactSeeker.getSingleIdName(mContext, null, address.trim());
				if (aryContact != null) {
					NameChs = aryContact[1];
					String cmeTO = mContext
							.getString(R.string.threading_contact_me)
							+ " "
							+ mContext
									.getString(R.string.threading_contact_To)
							+ " " + NameChs;
					spanned = Html.fromHtml("<font color='#006600'>" + cmeTO
							+ "</font>");
				} else {
					String cmeTO = mContext.getString(R.string.threading_contact_me)
					+ " "
					+ mContext.getString(R.string.threading_contact_To)
					+ " " + address;
					spanned = Html.fromHtml("<font color='#006600'>"
							+ cmeTO + "</font>");
				}
			} else {
				String NameChs = mContext
				.getString(R.string.threading_contact_me);
				spanned = Html.fromHtml("<font color='#006600'>" + NameChs
						+ "</font>");
			}
		}
		ObStyle.setEiconTextView(holder.body, holder.body.getText(), 3, 36, 36);
		
		setViewText(holder.name, spanned);
		setViewText(holder.time, time);
		setViewImage(holder.status, statusSet(smsType, status));
		// Restored from the shared array because a recycled view still shows the previous row's
		// check state.
		holder.check.setChecked(TrashBox.CHECK[position]);

		// A click listener is used rather than a checked-change listener, so the setChecked call
		// above does not write back into the array; the listener is replaced on every bind so it
		// always targets the current position.
		View.OnClickListener checkOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox _check = (CheckBox) v;
				if (_check.isChecked()) {
					TrashBox.CHECK[position] = true;
				} else {
					TrashBox.CHECK[position] = false;
				}
			}
		};
		holder.check.setOnClickListener(checkOnClick);
	}

	public void setViewText(TextView v, String text) {
		v.setText(text);
	}

	public void setViewText(TextView v, Spanned text) {
		v.setText(text);
	}

	public void setViewImage(ImageView v, int rID) {
		v.setImageResource(rID);
	}

	public void setViewImage(ImageView v, String filePath) {
		Bitmap bpm = WebImageBuilder.returnBitMap(filePath);
		v.setImageBitmap(bpm);
	}

	public void setViewImage(ImageView v, Bitmap bitmap) {
		v.setImageBitmap(bitmap);
	}

	public void setViewImage(ImageView v, boolean isVisible) {
		if (!isVisible) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the contact has no photo stream, the ImageView keeps whatever image it already had.
	 */
	public void setViewImage(Context ctx, ImageView v, long contactID) {
		ContentResolver crCR = ctx.getContentResolver();
		Uri ContactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactID);
		InputStream photo_stream = ContactsContract.Contacts
				.openContactPhotoInputStream(crCR, ContactUri);
		if (photo_stream != null) {
			v.setImageBitmap(BitmapFactory.decodeStream(photo_stream));
		}
	}

	/**
	 * Returns early, leaving the body text unchanged, when the id is null or empty or the holder
	 * is null. Otherwise it reads the seq 0 parts of the message and sets the button and body from
	 * them.
	 */
	public void setSMSView(String MMSId, String body, ViewHolder holder)
			throws IOException {
		if (MMSId == null) {
			return;
		}
		if (MMSId.length() == 0) {
			return;
		}
		if (holder == null) {
			return;
		}
		String text = "";

		// Column list and filter are packed into one string and passed as the only element of the
		// array to TrashManager.query; the resulting cursor columns are 0 _oid, 1 ct, 2 cl, 3
		// text, 4 _data and 5 bak_bat_no.
		String sql1 = "_oid, ct, cl, text, _data, bak_bat_no"
				+ " from part where mid = '" + MMSId
				+ "' and seq = '0'; --";

		TrashManager mgr;
		Cursor cu;
		// Any failure to build the manager or run the query, or a null cursor, leaves the row with
		// the plain body text that bindView set.
		try {
			mgr = new TrashManager(mContext, null, null);
			cu = mgr.query(TrashManager.TABLE_PART, new String[] { sql1 });
			if (cu == null)
				return;
		} catch (Exception e) {
			return;
		}
		while (cu.moveToNext()) {
			final String type = cu.getString(1);
			final int partId = cu.getInt(0);
			final String _data = cu.getString(4);
			final String name = cu.getString(2);
			String bak_bat_no = cu.getString(5);
			// Part files sit under PART_PATH in a subfolder named by bak_bat_no; for example
			// bak_bat_no "7" gives PART_PATH + "7/".
			final String partPath = mgr.PART_PATH + bak_bat_no + "/";

			// On click, copies the part file into the MMS save folder under the name from cl, then
			// opens it with ACTION_VIEW and the part's content type. A _data value under 10
			// characters or without "/" does nothing.
			final View.OnClickListener attachmentOnClick = new View.OnClickListener() {
				public void onClick(View view) {
					if (_data == null || _data.length() < 10)
						return;
					if (!_data.contains("/"))
						return;

					// Only the last path segment of _data is kept and resolved against partPath;
					// for example "/x/parts/PART_12" becomes partPath + "PART_12".
					String p_data = _data.substring(_data.lastIndexOf("/") + 1);
					Uri uri = Uri.fromFile(new File(partPath + p_data));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					InputStream is = null;
					try {
						is = mContext.getContentResolver().openInputStream(uri);
					} catch (FileNotFoundException e) {
					}
					if (is == null)
						return;
					byte[] buffer = new byte[2048];
					int len = 0;
					try {
						len = is.read(buffer);
					} catch (IOException e) {
						PublicFunctions.closeQuietly(is);
						return;
					}
					// Copies in 2048-byte chunks until read returns -1; a read error closes the
					// stream and gives up without saving anything.
					while (len >= 0) {
						baos.write(buffer, 0, len);
						try {
							len = is.read(buffer);
						} catch (IOException e) {
							PublicFunctions.closeQuietly(is);
							return;
						}
					}
					PublicFunctions.closeQuietly(is);
					String fileName = attachmentFileName(name);
					if (fileName == null)
						return;
					PublicFunctions.writeFile(
							GeneralSettings.MEDIA_STORAGE_MMSSAVER() + fileName,
							baos.toByteArray(), false);
					File f = new File(GeneralSettings.MEDIA_STORAGE_MMSSAVER()
							+ fileName);
					Intent intent = new Intent();
					// Required when starting an activity from a context that may not be an
					// Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(f), type);
					mContext.startActivity(intent);
				}
			};

			// Image parts get a thumbnail; video and audio (including application/ogg) get fixed
			// icons; text parts add their text to the body instead of showing a button; all other
			// types get a generic attachment icon. Parts with a null type are skipped. When
			// several parts match, the last one processed sets the button or the text.
			if (type != null) {
				if (type.startsWith("image/")) {
					Uri imgUri;
					Bitmap bmp = null;
					String thmnail = _data.substring(_data.lastIndexOf("/") + 1);
					imgUri = Uri.fromFile(new File(partPath + thmnail));
					// Thumbnails are cached by part file name; for example "PART_12" maps to
					// MEDIA_STORAGE_THMNAILS() + "mms_t_PART_12.png", so later binds load the
					// cached file instead of decoding the part again.
					thmnail = GeneralSettings.MEDIA_STORAGE_THMNAILS()
							+ "mms_t_" + thmnail + ".png";

					if (new File(thmnail).exists()) {
						bmp = PublicFunctions.getLocalBitmap(thmnail);
					} else {
						InputStream is;
						try {
							is = mContext.getContentResolver().openInputStream(imgUri);
						} catch (IOException e) {
							// The cursor is closed before rethrowing so the failure does not leave
							// it open; bindView catches the exception.
							cu.close();
							throw e;
						}
						if (is != null) {
							bmp = BitmapFactory.decodeStream(is);
							is.close();
						}

						if (bmp != null) {
							// Scales the decoded image with argument 250, then saves it as the
							// thumbnail with argument 50 to the write helper.
							bmp = PublicFunctions.imageToQuality(mContext, bmp, 250);
							PublicFunctions.writeImageByBitmap(bmp, thmnail, 50, false);
						}
					}

					if (bmp != null) {
						holder.play.setImageBitmap(bmp);
						holder.play.setVisibility(View.VISIBLE);
						holder.play.setOnClickListener(attachmentOnClick);
					}
				} else if (type.startsWith("video/")) {
					holder.play.setImageResource(R.drawable.ic_video);
					holder.play.setVisibility(View.VISIBLE);
					holder.play.setOnClickListener(attachmentOnClick);
				} else if (type.startsWith("audio/")
						|| type.equals("application/ogg")) {
					holder.play.setImageResource(R.drawable.ic_audio);
					holder.play.setVisibility(View.VISIBLE);
					holder.play.setOnClickListener(attachmentOnClick);
				} else if (type.startsWith("text/")) {
					text = cu.getString(3);
				} else {
					holder.play.setImageResource(R.drawable.ic_attachment_blue);
					holder.play.setVisibility(View.VISIBLE);
					holder.play.setOnClickListener(attachmentOnClick);
				}
			}
		}
		// Column 3 of a text part may be null.
		if (text == null)
			text = "";

		String Mms_Subject = this.mContext.getString(R.string.threading_mmssubject);
		// With subject string "Subject", body "Hi" and text "See you", the result is "<Subject:
		// Hi> - See you"; an empty body uses the no-subject string instead.
		if (body.length() == 0) {
			body = mContext.getString(R.string.threading_mmsnosubject);
		}

		body = "<" + Mms_Subject + ": " + body + ">";

		if (text.length() > 0)
			body += " - " + text;

		holder.body.setText(body);

		cu.close();
	}

	/**
	 * String.valueOf turns a null name into "null", so File receives a name instead of null; "."
	 * and ".." return null so the click handler saves nothing.
	 */
	private static String attachmentFileName(String name) {
		String fileName = new File(String.valueOf(name)).getName();
		if (fileName.equals(".") || fileName.equals(".."))
			return null;
		return fileName;
	}

	/**
	 * Sent messages are split by delivery result (success, failed, otherwise outbox icon); the
	 * failed type gets an alert icon; outbox, queued and any other type all map to the pending
	 * icon.
	 */
	private int statusSet(int type, int status) {

		int statusRE;
		if (type == SMSTypes.MESSAGE_TYPE_INBOX) {
			statusRE = R.drawable.png_msgstatus_inbox;
		} else if (type == SMSTypes.MESSAGE_TYPE_SENT) {
			if (status == SMSTypes.MESSAGE_DELIVERY_SUCCESS) {
				statusRE = R.drawable.png_msgstatus_sent;
			} else if (status == SMSTypes.MESSAGE_DELIVERY_FAILED) {
				statusRE = R.drawable.png_msgstatus_failed;
			} else {
				statusRE = R.drawable.png_msgstatus_outbox;
			}
		} else if (type == SMSTypes.MESSAGE_TYPE_FAILED) {
			statusRE = R.drawable.ic_list_alert_sms_failed;
		} else if (type == SMSTypes.MESSAGE_TYPE_OUTBOX) {
			statusRE = R.drawable.png_msgstatus_pending;
		} else if (type == SMSTypes.MESSAGE_TYPE_QUEUED) {
			statusRE = R.drawable.png_msgstatus_pending;
		} else {
			statusRE = R.drawable.png_msgstatus_pending;
		}
		return statusRE;
	}

	public void ShowToast(String text) {
		Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
		toast.show();
	}
}
