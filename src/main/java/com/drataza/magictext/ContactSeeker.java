/*
 * Reads the contacts provider and the message provider's thread and canonical-address tables to
 * turn a thread into its recipients' addresses, contact ids and names. getRecipientIdsByThreadId
 * gives the id string, getAddressListByRecipientIds turns each id into one address, and
 * getSingleIdName matches each address to a contact. getAddressesByRecipientIds runs the last two
 * together. Every query catches its own failure, logs it and falls back to an empty or default
 * result, so callers see no provider exceptions. Cursors opened here are closed here, except the
 * one getContactList returns.
 */
package com.drataza.magictext;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.io.InputStream;

/**
 * Looks up contacts in the contacts provider, and the recipients of a thread in the message
 * provider (threads and canonical addresses).
 */
public class ContactSeeker {

	/** The columns the contact lists read: 0 phone id, 1 contact id, 2 name, 3 number, 4 phone type. */
	public static final String[] CONTACT_LIST_PROJECTION = { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE };

	/**
	 * The platform's label of a phone type code, e.g. "Mobile" for 2.
	 */
	public static String getPhoneType(int phoneTypeCode) {
		return Resources.getSystem().getString(Phone.getTypeLabelResource(phoneTypeCode));
	}

	/**
	 * The phones of all contacts by name, or of those whose name or number contains the keyword.
	 */
	public static Cursor getContactList(Context context, String[] projection, String keyword) {
		if (projection == null) {
			projection = CONTACT_LIST_PROJECTION;
		}
		String selection = null;
		String[] args = null;
		// A null or blank keyword leaves selection and args null, so every phone is listed.
		// Otherwise the trimmed keyword is wrapped in % and bound to both placeholders, so " ann "
		// finds "Joanna" by name and "55" finds "+1 555 0100" by number.
		if (keyword != null && keyword.trim().length() > 0) {
			selection = Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?";
			args = new String[] { "%" + keyword.trim() + "%", "%" + keyword.trim() + "%" };
		}
		try {
			// The cursor stays open and belongs to the caller, which must close it; a failed query
			// is logged and gives null.
			return context.getContentResolver().query(Phone.CONTENT_URI, projection, selection, args, Phone.DISPLAY_NAME + " ASC");
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - ContactSeeker.getContactList");
			return null;
		}
	}

	/**
	 * {contact id, name, photo id} of the contact with this number. An id of "-1" means no
	 * contact, and the number is then the name; a photo id of "-1" means no photo.
	 */
	public static String[] getSingleIdName(Context context, String[] projection, String address) {
		// The defaults hold until a lookup row replaces them, so an empty address, no match or a
		// failure all give {"-1", address, "-1"}.
		String[] result = { "-1", address, "-1" };
		if (address == null || address.length() == 0) {
			return result;
		}
		Cursor cu = null;
		try {
			// Uri.encode keeps characters of the number such as + and spaces inside one path
			// segment of the filter URI; only the first matching row is read.
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
			cu = context.getContentResolver().query(uri, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID }, null, null, null);
			if (cu != null && cu.moveToFirst()) {
				result[0] = cu.getString(0);
				result[1] = cu.getString(1);
				// Only a positive photo id is copied; anything else keeps "-1".
				if (cu.getLong(2) > 0) {
					result[2] = cu.getString(2);
				}
			}
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - ContactSeeker.getSingleIdName");
		} finally {
			if (cu != null) cu.close();
		}
		return result;
	}

	/**
	 * The contact's photo, or null when it has none.
	 */
	public static Bitmap getContactPhoto(Context context, long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
		if (input == null) {
			return null;
		}
		return BitmapFactory.decodeStream(input);
	}

	/**
	 * The thread's space-separated canonical address ids; "" when there is no such thread.
	 */
	public static String getRecipientIdsByThreadId(Context context, String threadId) {
		String result = "";
		Cursor cu = null;
		try {
			// The thread is matched by _id through a bound argument, and a null recipient_ids
			// value keeps the "" default.
			cu = context.getContentResolver().query(SMSUris.URI_SMS_THREADS, new String[] { "recipient_ids" }, "_id = ?", new String[] { threadId }, null);
			if (cu != null && cu.moveToFirst() && cu.getString(0) != null) {
				result = cu.getString(0);
			}
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - ContactSeeker.getRecipientIdsByThreadId");
		} finally {
			if (cu != null) cu.close();
		}
		return result;
	}

	/**
	 * The addresses of the first count recipient ids; an id without an address is left out.
	 */
	public static String[] getAddressListByRecipientIds(Context context, String recipientIds, int count) {
		// The ids are split on single spaces after trimming, so "3 7 9" with count 2 queries ids 3
		// and 7 only. An empty string gives one empty id, which matches no row, so the result is
		// empty; a count of 0 or less queries nothing.
		String[] ids = recipientIds.trim().split(" ");
		int n = Math.min(count, ids.length);
		java.util.ArrayList<String> list = new java.util.ArrayList<String>();
		ContentResolver cr = context.getContentResolver();
		for (int i = 0; i < n; i++) {
			Cursor cu = null;
			try {
				cu = cr.query(SMSUris.URI_SMS_CNAADD, new String[] { "_id", "address" }, "_id = ?", new String[] { ids[i] }, null);
				if (cu != null && cu.moveToFirst()) {
					list.add(cu.getString(1));
				}
			} catch (Exception e) {
				PublicFunctions.log(e.toString() + " - ContactSeeker.getAddressListByRecipientIds");
			} finally {
				if (cu != null) cu.close();
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * The first recipient's address, or "".
	 */
	public static String getSingleAddressBySMSRecipientIds(Context context, String recipientIds) {
		String[] addresses = getAddressListByRecipientIds(context, recipientIds, 1);
		return addresses.length > 0 ? addresses[0] : "";
	}

	/**
	 * {addresses, contact ids ("-1" for no contact), names}, each joined by "," for at most max
	 * recipients; null when none of the ids has an address.
	 */
	public static String[] getAddressesByRecipientIds(Context context, String recipientIds, int max) {
		String[] addresses = getAddressListByRecipientIds(context, recipientIds, max);
		if (addresses.length == 0) {
			return null;
		}
		String[] result = { "", "", "" };
		// Each address is looked up as a contact and the three parts are joined in step. For "555"
		// known as Ann with id 12 and an unknown "777", the result is {"555,777", "12,-1",
		// "Ann,777"}, since getSingleIdName falls back to the number as the name.
		for (int i = 0; i < addresses.length; i++) {
			String[] contact = getSingleIdName(context, null, addresses[i]);
			String sep = i == 0 ? "" : ",";
			result[0] += sep + addresses[i];
			result[1] += sep + contact[0];
			result[2] += sep + contact[1];
		}
		return result;
	}
}
