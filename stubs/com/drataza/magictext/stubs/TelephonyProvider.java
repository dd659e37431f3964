/*
 * Stand-in for Android's Telephony provider (authorities sms, mms and mms-sms), which Robolectric
 * does not have. One SQLite database holds the tables sms, pdu, part, addr, threads,
 * canonical_addresses and pending_msgs, in a phone's column order (date_sent after date), and
 * serves the calls the app makes: the SELECTs the app puts into projections, thread get-or-create,
 * outbox and draft inserts, status updates, MMS parts with their own files, and deletes that
 * cascade. Each insert, update and delete announces the change, so that the app's list cursors
 * requery.
 */
package com.drataza.magictext.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TelephonyProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "telephony.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
						+ " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
						+ " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
						+ " msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
						+ " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER,"
						+ " tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
						+ " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
						+ " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
				db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER, address TEXT,"
						+ " type INTEGER, charset INTEGER)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
						+ " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, type INTEGER DEFAULT 0,"
						+ " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
				db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT, proto_type INTEGER, msg_id INTEGER,"
						+ " msg_type INTEGER, err_type INTEGER, err_code INTEGER, retry_index INTEGER DEFAULT 0, due_time INTEGER, last_try INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table a Uri reads or writes, and the condition its path adds. */
	private static class Route {
		String table;
		String where;

		Route(String table, String where) {
			this.table = table;
			this.where = where;
		}
	}

	private Route route(Uri uri) {
		String auth = uri.getAuthority();
		List<String> seg = uri.getPathSegments();
		String first = seg.isEmpty() ? "" : seg.get(0);
		if ("sms".equals(auth)) {
			if (first.equals("")) return new Route("sms", null);
			if (first.matches("\\d+")) return new Route("sms", "_id = " + first);
			if (first.equals("status") && seg.size() > 1) return new Route("sms", "_id = " + Long.parseLong(seg.get(1)));
			int type = smsBoxType(first);
			if (type > 0) return new Route("sms", "type = " + type);
		} else if ("mms".equals(auth)) {
			if (first.equals("")) return new Route("pdu", null);
			if (first.equals("part")) return new Route("part", seg.size() > 1 ? "_id = " + Long.parseLong(seg.get(1)) : null);
			if (first.matches("\\d+")) {
				if (seg.size() == 1) return new Route("pdu", "_id = " + first);
				if (seg.get(1).equals("part")) return new Route("part", "mid = " + first);
				if (seg.get(1).equals("addr")) return new Route("addr", "msg_id = " + first);
			}
		} else if ("mms-sms".equals(auth)) {
			if (first.equals("conversations")) return new Route("threads", null);
			if (first.equals("canonical-addresses")) return new Route("canonical_addresses", null);
			if (first.equals("pending")) {
				String protocol = uri.getQueryParameter("protocol");
				String message = uri.getQueryParameter("message");
				String where = "proto_type = " + ("mms".equals(protocol) ? 1 : 0);
				if (message != null) where += " AND msg_id = " + Long.parseLong(message);
				return new Route("pending_msgs", where);
			}
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static int smsBoxType(String box) {
		if (box.equals("inbox")) return 1;
		if (box.equals("sent")) return 2;
		if (box.equals("draft")) return 3;
		if (box.equals("outbox")) return 4;
		if (box.equals("failed")) return 5;
		if (box.equals("queued")) return 6;
		return 0;
	}

	private static String and(String a, String b) {
		if (a == null || a.length() == 0) return b;
		if (b == null || b.length() == 0) return a;
		return "(" + a + ") AND (" + b + ")";
	}

	/** The first statement only: the app ends SELECTs in its projections with "; --". */
	private static String firstStatement(String sql) {
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') quoted = !quoted;
			else if (c == ';' && !quoted) return sql.substring(0, i);
		}
		return sql;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if ("mms-sms".equals(uri.getAuthority()) && uri.getPathSegments().size() > 0
				&& uri.getPathSegments().get(0).equals("threadID")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
			cursor.addRow(new Object[] { getOrCreateThread(db, uri.getQueryParameters("recipient")) });
			return cursor;
		}
		Route r = route(uri);
		String cols = "*";
		if (projection != null && projection.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String p : projection) {
				sb.append(sb.length() == 0 ? "" : ", ").append(p);
			}
			cols = sb.toString();
		}
		String where = and(r.where, selection);
		String sql = "SELECT " + cols + " FROM " + r.table + (where == null ? "" : " WHERE " + where)
				+ (sortOrder == null ? "" : " ORDER BY " + sortOrder);
		String first = firstStatement(sql);
		String[] args = first.length() == sql.length() ? selectionArgs : null;
		Cursor cursor = db.rawQuery(first, args);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * A phone's provider announces content://sms/, content://mms/ and content://mms-sms/, which
	 * reaches the observers of their descendants too. Robolectric hands a change only to an
	 * observer of that Uri or of a prefix of its path, so each Uri the app's lists observe is
	 * announced: a thread's cursor on content://sms/ holds its MMS too.
	 */
	private void changed() {
		ContentResolver cr = getContext().getContentResolver();
		for (String uri : new String[] { "content://sms/", "content://mms/", "content://mms-sms/conversations/" }) {
			cr.notifyChange(Uri.parse(uri), null);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = add(uri, values);
		changed();
		return row;
	}

	private Uri add(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		values = values == null ? new ContentValues() : new ContentValues(values);
		Route r = route(uri);
		List<String> seg = uri.getPathSegments();
		long id;
		if (r.table.equals("sms")) {
			int type = seg.isEmpty() ? 0 : smsBoxType(seg.get(0));
			if (type > 0) values.put("type", type);
			// Only received messages start unread.
			Integer msgType = values.getAsInteger("type");
			if (!values.containsKey("read") && (msgType == null || msgType != 1)) values.put("read", 1);
			if (!values.containsKey("date")) values.put("date", System.currentTimeMillis());
			Long thread = values.getAsLong("thread_id");
			String address = values.getAsString("address");
			if ((thread == null || thread == 0) && address != null) {
				values.put("thread_id", getOrCreateThread(db, Collections.singletonList(address)));
			}
			id = db.insert("sms", null, values);
			refreshThreads(db, false);
			return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
		}
		if (r.table.equals("pdu")) {
			if (!values.containsKey("date")) values.put("date", System.currentTimeMillis() / 1000);
			id = db.insert("pdu", null, values);
			refreshThreads(db, false);
			return ContentUris.withAppendedId(Uri.parse("content://mms"), id);
		}
		if (r.table.equals("part") && seg.size() > 1) {
			values.put("mid", Long.parseLong(seg.get(0)));
			values.remove("_data");
			id = db.insert("part", null, values);
			// A phone names a part's file by the time it was written, so names don't come back.
			File dir = new File(getContext().getFilesDir(), "mms_parts");
			dir.mkdirs();
			ContentValues data = new ContentValues();
			data.put("_data", new File(dir, "PART_" + System.currentTimeMillis() + "_" + id).getPath());
			db.update("part", data, "_id = " + id, null);
			return ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
		}
		if (r.table.equals("addr") && seg.size() > 1) {
			values.put("msg_id", Long.parseLong(seg.get(0)));
			id = db.insert("addr", null, values);
			return Uri.parse("content://mms/" + seg.get(0) + "/addr/" + id);
		}
		id = db.insert(r.table, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Route r = route(uri);
		int count = db.update(r.table, values, and(r.where, selection), selectionArgs);
		refreshThreads(db, false);
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Route r = route(uri);
		String where = and(r.where, selection);
		if (r.table.equals("pdu") || r.table.equals("part")) {
			Cursor cu = db.query(r.table, new String[] { "_id" }, where, selectionArgs, null, null, null);
			List<Long> ids = new ArrayList<Long>();
			while (cu.moveToNext()) ids.add(cu.getLong(0));
			cu.close();
			for (long id : ids) {
				if (r.table.equals("pdu")) {
					deleteParts(db, "mid = " + id);
					db.delete("addr", "msg_id = " + id, null);
					db.delete("pdu", "_id = " + id, null);
				} else {
					deleteParts(db, "_id = " + id);
				}
			}
			refreshThreads(db, true);
			changed();
			return ids.size();
		}
		int count = db.delete(r.table, where, selectionArgs);
		refreshThreads(db, true);
		changed();
		return count;
	}

	private void deleteParts(SQLiteDatabase db, String where) {
		Cursor cu = db.query("part", new String[] { "_data" }, where, null, null, null, null);
		while (cu.moveToNext()) {
			if (cu.getString(0) != null) new File(cu.getString(0)).delete();
		}
		cu.close();
		db.delete("part", where, null);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Route r = route(uri);
		if (!r.table.equals("part") || r.where == null) throw new FileNotFoundException(uri.toString());
		Cursor cu = helper.getWritableDatabase().query("part", new String[] { "_data" }, r.where, null, null, null, null);
		String data = cu.moveToFirst() ? cu.getString(0) : null;
		cu.close();
		if (data == null) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
	}

	/** The thread of these recipients, made with their canonical addresses when it is new. */
	private long getOrCreateThread(SQLiteDatabase db, List<String> recipients) {
		List<Long> ids = new ArrayList<Long>();
		for (String address : recipients) {
			address = address.trim();
			Cursor cu = db.query("canonical_addresses", new String[] { "_id" }, "address = ?", new String[] { address }, null, null, null);
			long id;
			if (cu.moveToFirst()) {
				id = cu.getLong(0);
			} else {
				ContentValues v = new ContentValues();
				v.put("address", address);
				id = db.insert("canonical_addresses", null, v);
			}
			cu.close();
			if (!ids.contains(id)) ids.add(id);
		}
		Collections.sort(ids);
		StringBuilder sb = new StringBuilder();
		for (long id : ids) sb.append(sb.length() == 0 ? "" : " ").append(id);
		String recipientIds = sb.toString();
		Cursor cu = db.query("threads", new String[] { "_id" }, "recipient_ids = ?", new String[] { recipientIds }, null, null, null);
		try {
			if (cu.moveToFirst()) return cu.getLong(0);
		} finally {
			cu.close();
		}
		ContentValues v = new ContentValues();
		v.put("recipient_ids", recipientIds);
		v.put("type", ids.size() > 1 ? 1 : 0);
		v.put("date", System.currentTimeMillis());
		return db.insert("threads", null, v);
	}

	/** Keeps each thread's count, date, snippet, read and marks in step with its messages. */
	private void refreshThreads(SQLiteDatabase db, boolean dropEmpty) {
		String sms = "(SELECT %s FROM sms WHERE sms.thread_id = threads._id %s)";
		String pdu = "(SELECT %s FROM pdu WHERE pdu.thread_id = threads._id %s)";
		String smsDate = String.format(sms, "max(date)", "AND type <> 3");
		String pduDate = String.format(pdu, "max(date) * 1000", "");
		db.execSQL("UPDATE threads SET"
				+ " message_count = " + String.format(sms, "count(*)", "AND type <> 3") + " + " + String.format(pdu, "count(*)", "") + ","
				+ " date = CASE WHEN coalesce(" + smsDate + ", 0) + coalesce(" + pduDate + ", 0) = 0 THEN date"
				+ " ELSE max(coalesce(" + smsDate + ", 0), coalesce(" + pduDate + ", 0)) END,"
				+ " snippet = CASE WHEN coalesce(" + smsDate + ", 0) >= coalesce(" + pduDate + ", 0)"
				+ " THEN " + String.format(sms, "body", "AND type <> 3 ORDER BY date DESC, _id DESC LIMIT 1")
				+ " ELSE " + String.format(pdu, "sub", "ORDER BY date DESC, _id DESC LIMIT 1") + " END,"
				+ " read = CASE WHEN EXISTS " + String.format(sms, "1", "AND read = 0") + " OR EXISTS " + String.format(pdu, "1", "AND read = 0")
				+ " THEN 0 ELSE 1 END,"
				+ " error = EXISTS " + String.format(sms, "1", "AND type = 5") + ","
				+ " has_attachment = EXISTS " + String.format(pdu, "1", ""));
		if (dropEmpty) {
			db.execSQL("DELETE FROM threads WHERE NOT EXISTS " + String.format(sms, "1", "") + " AND NOT EXISTS " + String.format(pdu, "1", ""));
		}
	}

	/**
	 * getType gives null for every Uri; the platform's SMS and MMS providers return MIME types for
	 * their rows and lists.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
