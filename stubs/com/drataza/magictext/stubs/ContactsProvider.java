/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric does
 * not have. Contacts hold a display name and a photo; each has phone rows (number and type). It
 * serves contacts/<id>/photo (openContactPhotoInputStream), the phone view data/phones, and
 * phone_lookup/<number> matched as the platform does (PhoneNumberUtils.compare). Inserting into
 * contacts (display_name, data15) and data/phones (contact_id, data1, data2) adds data.
 */
package com.drataza.magictext.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.List;

public class ContactsProvider extends ContentProvider {

	private static final String PHONES = "SELECT phones._id AS _id, contact_id, display_name, data1, data2, photo_id,"
			+ " data1 AS number, data2 AS type, contact_id AS lookup FROM phones JOIN contacts ON contacts._id = phones.contact_id";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_id INTEGER, data15 BLOB)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT, data2 INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The rows a Uri reads, as a SELECT. */
	private String view(Uri uri) {
		List<String> seg = uri.getPathSegments();
		if (seg.get(0).equals("contacts")) {
			if (seg.size() > 2 && seg.get(2).equals("photo")) {
				return "SELECT _id, data15 FROM contacts WHERE _id = " + Long.parseLong(seg.get(1));
			}
			return "SELECT _id, display_name, photo_id FROM contacts" + (seg.size() > 1 ? " WHERE _id = " + Long.parseLong(seg.get(1)) : "");
		}
		if (seg.get(0).equals("data") && seg.size() > 1 && seg.get(1).equals("phones")) {
			return PHONES;
		}
		if (seg.get(0).equals("phone_lookup") && seg.size() > 1) {
			String number = seg.get(1);
			StringBuilder ids = new StringBuilder("-1");
			Cursor cu = helper.getReadableDatabase().rawQuery("SELECT _id, data1 FROM phones", null);
			while (cu.moveToNext()) {
				if (PhoneNumberUtils.compare(number, cu.getString(1))) {
					ids.append(",").append(cu.getLong(0));
				}
			}
			cu.close();
			return "SELECT contact_id AS _id, display_name, photo_id, number, type, lookup FROM (" + PHONES + ") WHERE _id IN (" + ids + ")";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String cols = projection == null ? "*" : android.text.TextUtils.join(", ", projection);
		String sql = "SELECT " + cols + " FROM (" + view(uri) + ")" + (selection == null ? "" : " WHERE " + selection)
				+ (sortOrder == null ? "" : " ORDER BY " + sortOrder);
		return helper.getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> seg = uri.getPathSegments();
		String table = seg.get(0).equals("contacts") ? "contacts" : "phones";
		long id = helper.getWritableDatabase().insert(table, null, values);
		if (table.equals("contacts") && values.containsKey("data15")) {
			ContentValues v = new ContentValues();
			v.put("photo_id", id);
			helper.getWritableDatabase().update("contacts", v, "_id = " + id, null);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * update and delete change nothing and return 0 here, while the platform's contacts provider
	 * applies them to the matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * getType gives null here for every Uri; the platform's provider returns the MIME type of
	 * contact and phone rows.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
