/*
 * Stand-in for Android's media provider (authority media), which Robolectric does not have: the
 * _data path of external images, video and audio (content://media/external/<kind>/media/<id>), as
 * a picker or recorder hands them back. Inserting a row with _data adds one, and so does the
 * platform's "scan_file" call, which the platform makes for a file:// camera output. A row's Uri
 * opens its file for reading.
 */
package com.drataza.magictext.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT, mime_type TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> seg = uri.getPathSegments();
		String where = "kind = " + android.database.DatabaseUtils.sqlEscapeString(seg.get(1));
		if (seg.size() > 3) {
			where += " AND _id = " + Long.parseLong(seg.get(3));
		}
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		return helper.getReadableDatabase().query("files", projection, where, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		v.put("kind", uri.getPathSegments().get(1));
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("files", null, v));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cu = query(uri, new String[] { "_data" }, null, null, null);
		String data = cu.moveToFirst() ? cu.getString(0) : null;
		cu.close();
		if (data == null) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		// arg is the file's absolute path.
		String name = arg.toLowerCase();
		String kind = name.matches(".*\\.(3gp|mp4)$") ? "video" : name.matches(".*\\.(amr|mp3|ogg|wav)$") ? "audio" : "images";
		ContentValues v = new ContentValues();
		v.put("_data", arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(Uri.parse("content://media/external/" + kind + "/media"), v));
		return out;
	}

	/**
	 * update and delete change nothing and return 0, unlike the platform's provider, which changes
	 * or removes the matching rows.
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
	 * getType is null here; the platform's provider gives the MIME type of the row or collection.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
