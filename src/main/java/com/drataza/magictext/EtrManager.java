/*
 * Stores ETR entries (name, number, carrier, domain) in an SQLite table and looks up a text
 * address for a phone number. The constructor opens one writable handle, mDb, and creates the
 * table if needed, and all methods then share that handle. The writes and getAddress close mDb
 * after using it, while the query methods hand back an open cursor that the caller must close.
 * Failures are logged and reported as false or null rather than thrown.
 */
package com.drataza.magictext;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EtrManager extends SQLiteOpenHelper {

	private SQLiteDatabase mDb = null;
	private Context mContext = null;
	public static String DB_FILE_NAME = "data.db";
	public static String TABLE_ETR = "tb_etr_list";
	
	public static String COLUMN_ID = "_id";
	public static String COLUMN_NAME = "name";
	public static String COLUMN_NUMBER = "number";
	public static String COLUMN_CARRIER = "carrier";
	public static String COLUMN_DOMAIN = "domain";

	public EtrManager(Context context) {
		// Version 1 with empty onCreate and onUpgrade, so the schema comes only from createTable,
		// run at the end of this constructor.
		super(context, DB_FILE_NAME, null, 1);
		mContext = context;
		mDb = getWritableDatabase();
		createTable();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Sets one column of the row with this _id; columnName is used as given, so it must be one of
	 * the COLUMN_ names. Returns true even when no row matched, since the affected count is not
	 * read.
	 */
	public boolean update(int _id, String columnName, String value){
		ContentValues cv = new ContentValues();
		cv.put(columnName, value);
		try
		{
			mDb.update(TABLE_ETR, cv, "_id = '" + _id + "'", null);
			mDb.close();
			return true;
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - ErtManager.update.siglecolumn");
			return false;
		}
	}
	
	/**
	 * All four data columns are overwritten, and a null argument is stored as NULL because
	 * ContentValues keeps a null put.
	 */
	public boolean update(int _id, String name, String number, String carrier, String domain){
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME, name);
		cv.put(COLUMN_NUMBER, number);
		cv.put(COLUMN_CARRIER, carrier);
		cv.put(COLUMN_DOMAIN, domain);
		try
		{
			mDb.update(TABLE_ETR, cv, "_id = '" + _id + "'", null);
			mDb.close();
			return true;
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + "EtrManager.update.allcolumns");
			return false;
		}
	}
	
	public boolean insert(String name, String number, String carrier, String domain){
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME, name);
		cv.put(COLUMN_NUMBER, number);
		cv.put(COLUMN_CARRIER, carrier);
		cv.put(COLUMN_DOMAIN, domain);
		try
		{
			// Returns true unless an exception is thrown; the row id or -1 that insert returns is
			// not read.
			mDb.insert(TABLE_ETR, null, cv);
			mDb.close();
			return true;
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + "EtrManager.insert");
			return false;
		}
	}
	
	public boolean delete(String _id){
		String where = null;
		String[] whereArgs = null;
		// A null or empty id leaves where null, and delete with no where clause removes every row
		// of the table.
		if(_id == null){
			where = null;
		}
		else if(_id.length() == 0){
			where = null;
		}
		else{
			where = "_id = ?";
			whereArgs = new String[] { _id };
		}
		try
		{
			mDb.delete(TABLE_ETR, where, whereArgs);
			mDb.close();
			return true;
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - EtrManager.delete");
			return false;
		}
	}
	
	/**
	 * Passing null columns selects all columns in table order. Returns null if the query throws,
	 * and the caller owns and must close the cursor.
	 */
	public Cursor query(String table, String[] columns) {
		Cursor cr = null;
		try {
			cr = mDb.query(table, columns, null, null, null, null, null);
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - TrashManager.query");
		}
		return cr;
	}
	
	public Cursor query(String table, String[] columns, int _id) {
		Cursor cr = null;
		try {
			cr = mDb.query(table, columns, "_id = '" + _id + "'", null, null, null, null);
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - TrashManager.query");
		}
		return cr;
	}
	
	/**
	 * Finds the first row whose stored number contains the value PublicFunctions.strFromRight
	 * gives for the input and 7, and builds number plus domain from it. Returns null for a null or
	 * under-three-character input, no match, a domain shorter than 4 characters or without "@", or
	 * a stored number shorter than 3.
	 */
	public String getAddress(String number)
	{
		String result = null;
		if (number == null) {
			return result;
		}
		if (number.length() < 3) {
			return result;
		}
		
		String lastDigits = PublicFunctions.strFromRight(number, 7);

		// create the projection (SELECT clause elements)
		String[] projection = {
				COLUMN_NUMBER, COLUMN_DOMAIN
		};
		String selection = COLUMN_NUMBER + " LIKE ?";
		// The pattern is wrapped in % on both sides, so LIKE matches the digits anywhere in the
		// stored number, and when several rows match only the first is used.
		String[] selectionArgs = { "%" + lastDigits + "%" };
		Cursor cursor = null;
		try {
			cursor = mDb.query(TABLE_ETR, projection, selection, selectionArgs, null, null, null);
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - EtrManager.getAddress");
			return result;
		}

	    if (!cursor.moveToFirst()) {
	    	cursor.close();
			mDb.close();
	    	return result;
	    }
	    
	    String strNumber = cursor.getString(0);
	    String strDomain = cursor.getString(1);
	    cursor.close();
		mDb.close();
	    strNumber = (strNumber == null)? "" : strNumber;
	    strDomain = (strDomain == null)? "" : strDomain;
		if (strDomain.length() < 4) {
			return result;
		}
		if (strNumber.length() < 3) {
			return result;
		}
		if (strDomain.contains("@") == false) {
			return result;
		}
		
		if (strDomain.startsWith("@") == false) {
			String []a = strDomain.split("@");
			strNumber = a[0] + strNumber;
			// A domain ending right after its "@", such as abc@, splits into one element and
			// leaves just "@".
			strDomain = "@" + (a.length > 1 ? a[1] : "");
		}
		result = strNumber + strDomain;

		return result;
	}
	
	/**
	 * IF NOT EXISTS leaves an existing table and its rows untouched on every construction. _id
	 * INTEGER PRIMARY KEY aliases the rowid, so an insert without an _id gets one assigned.
	 */
	public boolean createTable() {
		String createTableSQL = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_ETR + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY,"
				+ COLUMN_NAME + " TEXT,"
				+ COLUMN_NUMBER+ " TEXT,"
				+ COLUMN_CARRIER + " TEXT,"
				+ COLUMN_DOMAIN + " TEXT)";
		try {
			mDb.execSQL(createTableSQL);
			return true;
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - Etr.Manager.createTable");
			mDb.close();
			return false;
		}
	}
}
