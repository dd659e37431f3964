/*
 * Keeps a local SQLite table of upload records keyed by a text d_key, each holding a numeric type
 * plus attachment, thumbnail and link strings. The constructor opens a writable database, records
 * its path in DB_FILE_PATH and creates tb_uploads if it is absent, because onCreate and onUpgrade
 * do nothing. The insert, update and query methods reopen the database through
 * getWritableDatabase, run one statement and then close it. Exceptions are swallowed and show up
 * only as false or as default values.
 */
package com.drataza.magictext;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadsManager extends SQLiteOpenHelper {

	private Context mContext;
	private SQLiteDatabase mDb;
	public static String DB_FILE_NAME = "uploads.db";
	/**
	 * Filled in by the constructor and overwritten by each new instance.
	 */
	public static String DB_FILE_PATH = "";
	
	/**
	 * Codes meant for the integer type column passed to insert.
	 */
	public static int TYPE_PICTURE = 1;
	public static int TYPE_VIDEO = 2;
	public static int TYPE_AUDIO = 3;
	public static int TYPE_OTHER = 4;

	public UploadsManager(Context context) {
		super(context, DB_FILE_NAME, null, 1);
		mContext = context;
		// Opened here so that createTable, called next, has a live mDb to run on.
		mDb = getWritableDatabase();	
		DB_FILE_PATH = mDb.getPath();
		createTable();
	}

	public void onCreate(SQLiteDatabase db) {
	}
	
	public boolean insert(String d_key, int type, String attachment, String thumbnail, String link){
		ContentValues cv = new ContentValues();
		cv.put("d_key", d_key); 
		cv.put("type", type);
		cv.put("attachment", attachment); 
		cv.put("thnail", thumbnail);
		cv.put("link", link);  
		
		boolean result = false;
		
		try {
			mDb = getWritableDatabase();
			// SQLite insert returns -1 on failure, so any row id counts as success. d_key has no
			// unique constraint, so repeated inserts add duplicate rows.
			result = mDb.insert("tb_uploads", "''", cv) != -1;
			mDb.close();
		} catch (Exception e) {
		}

		return result;   
	}
	
	public boolean updateAttachment(String d_key, String attachment){
		ContentValues cv = new ContentValues();
		cv.put("attachment", attachment);  
		
		boolean result = false;
		
		try {
			mDb = getWritableDatabase();
			// Changes every row with this d_key and returns true when at least one changed, so an
			// unknown key gives false.
			result = mDb.update("tb_uploads", cv, "d_key = ?", new String[] { String.valueOf(d_key) }) > 0;
			mDb.close();
		} catch (Exception e) {
		}

		return result;  
	} 
	
	public boolean updateThnail(String d_key, String thumbnail){
		ContentValues cv = new ContentValues();
		cv.put("thnail", thumbnail);  
		
		boolean result = false;
		
		try {
			mDb = getWritableDatabase();
			result = mDb.update("tb_uploads", cv, "d_key = ?", new String[] { String.valueOf(d_key) }) > 0;
			mDb.close();
		} catch (Exception e) {
		}

		return result;  
	} 
	
	public boolean updateType(String d_key, String type){
		ContentValues cv = new ContentValues();
		cv.put("type", type);  
		
		boolean result = false;
		
		try {
			mDb = getWritableDatabase();
			result = mDb.update("tb_uploads", cv, "d_key = ?", new String[] { String.valueOf(d_key) }) > 0;
			mDb.close();
		} catch (Exception e) {
		}

		return result;  
	}
	
	// Missing rows and null or empty columns are reported as "-1".
	public String[] query(String d_key){
		// Defaults returned unchanged when the query throws, returns no cursor or matches no row.
		String result[] = { "-1", "-1", "-1", "-1", "-1" };
		Cursor cursor = null; 
		String[] columns = { "d_key", "type", "attachment", "thnail", "link" };

		try {
			mDb = getWritableDatabase();
			cursor = mDb.query("tb_uploads", columns, "d_key = ?", new String[] { String.valueOf(d_key) }, null, null, null);
	 
		} catch (Exception e) {
			return result;
		}

		if (cursor == null) {
			mDb.close();
		} else if (cursor.moveToFirst()) {
			// Only the first matching row is read, and indexes follow the columns array, so index
			// 1 holds type as text.
			result[0] = cursor.getString(0);
			result[1] = cursor.getString(1);
			result[2] = cursor.getString(2);
			result[3] = cursor.getString(3);
			result[4] = cursor.getString(4);

			for (int i = 0; i < result.length; i++) {
				
				if(result[i] == null){
					result[i] = "-1"; 
				}
				
				// Runs after the null check, so length() is never called on null.
				if(result[i].length() == 0){
					result[i] = "-1";
				}
				
			}
	 
			cursor.close();
			mDb.close();
		}else{
			cursor.close(); 
			mDb.close();
		} 

		return result;

	}
	
	public boolean createTable(){
		String sql = "CREATE TABLE IF NOT EXISTS "+
				"tb_uploads (" +
				"_id INTEGER PRIMARY KEY," +
				"d_key TEXT," +
				"type INTEGER," +
				"thnail TEXT," +
				"attachment TEXT," +
				"link TEXT" +
				")"; 
		 
		boolean result = false;

		try {
			// Uses the connection opened by the constructor instead of reopening one.
			mDb.execSQL(sql);
			result = true;
		} catch (Exception e) {  
			mDb.close();
		}
		 
		return result;
	}
	
	public boolean dropTable(String tb_name) {
		// IF EXISTS makes dropping an absent table still return true.
		String sql = "DROP TABLE IF EXISTS " + tb_name + ";";
		boolean result;

		try {
			mDb.execSQL(sql);
			result = true;
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
