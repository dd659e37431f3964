/*
 * Opens one SQLiteDatabase at a given file path and keeps it open. The first time the stored
 * schema version differs from the requested one, it builds or migrates the schema through the
 * subclass's onCreate or onUpgrade. Both getters are synchronized on the helper and share
 * mDatabase, so all callers of one helper get the same handle, and one that was closed elsewhere
 * is reopened on the next call. The context argument is not kept.
 */
package com.drataza.magictext;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Like SQLiteOpenHelper, for a database file at an absolute path (on the SD card) instead of the
 * app's database folder. The folder is created when missing, and a closed database is opened again.
 */
public abstract class SDSQLiteOpenHelper {

	private final String mPath;
	private final SQLiteDatabase.CursorFactory mFactory;
	private final int mVersion;
	/**
	 * Null until the first successful open; it is replaced when the next call finds it closed.
	 */
	private SQLiteDatabase mDatabase;

	public SDSQLiteOpenHelper(Context context, String path, SQLiteDatabase.CursorFactory factory, int version) {
		mPath = path;
		mFactory = factory;
		mVersion = version;
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		File parent = new File(mPath).getParentFile();
		// Creates the whole missing folder chain; for /sdcard/a/b/x.db both a and b are made.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mPath, mFactory);
		// A newly created file reports version 0.
		int version = db.getVersion();
		if (version != mVersion) {
			db.beginTransaction();
			try {
				// Version 0 means an empty file, so onCreate runs. Any other mismatch, higher or
				// lower, goes to onUpgrade with the stored and wanted versions; for example stored
				// 2 and wanted 3 gives onUpgrade(db, 2, 3).
				if (version == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, version, mVersion);
				}
				// The version is set inside the same transaction. If onCreate or onUpgrade throws,
				// the schema changes and the version roll back together, and the next call tries
				// again.
				db.setVersion(mVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		mDatabase = db;
		return db;
	}

	public synchronized SQLiteDatabase getReadableDatabase() {
		// There is no read-only open; readers get the same writable handle.
		return getWritableDatabase();
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
