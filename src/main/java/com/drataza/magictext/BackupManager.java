/*
 * Copies the device's SMS and MMS messages into a SQLite database in a per-batch backup folder,
 * and writes them back to the messaging providers. The constructor opens that database and creates
 * the sms, pdu, part and addr tables if they are absent. Backup methods read the providers row by
 * row, add the batch number in a bak_bat_no column, and insert into the local tables. MMS backup
 * goes on to each message's parts, including their attachment files, and its addresses. Restore
 * methods read the local tables oldest first, skip messages the device already has, insert into
 * the providers, then rebuild addresses, parts and attachment bytes under the new ids. A shared
 * STOP flag set by Stop ends the running top-level loop after its current row.
 */
package com.drataza.magictext;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one writable database, mDb, for one batch folder. The top-level backup and restore methods
 * close mDb when their loop finishes, so the same instance cannot run a second pass over it.
 */
public class BackupManager extends SDSQLiteOpenHelper {

	/**
	 * Set only by Stop. It is read after each row in backupSms, backupMms, restoreMms and
	 * restoreSms, and reset to false by the loop that acts on it.
	 */
	private boolean STOP = false;
	private Context  mContext;
	/**
	 * Opened in the constructor and shared by every table-creation, backup and restore method.
	 */
	private SQLiteDatabase mDb;
	/**
	 * The batch folder with a trailing slash. Attachment files are written here and read back from
	 * here by their bare file name.
	 */
	public  String   DB_PATH;
	/**
	 * Written into the bak_bat_no column of every row that a backup method inserts.
	 */
	public  String   BATCH_NO;
	
	/**
	 * Table names used by the restore queries. The backup inserts spell the same names as
	 * literals.
	 */
	public static String TABLE_SMS = "sms";
	public static String TABLE_PDU = "pdu";
	public static String TABLE_PART = "part";
	public static String TABLE_ADDR = "addr";
	
	/**
	 * For batch "20" the database file is the backup root followed by 20/message.db, and DB_PATH
	 * is the root followed by 20/. The threads and canonical_addresses tables are not created
	 * here.
	 */
	public BackupManager(Context context, String BATCH_NO) {
		super(context, (GeneralSettings.MEDIA_STORAGE_BACKUP() + BATCH_NO) + "/message.db", null, 1);
		mContext = context;
		// Must come before the table-creation calls below, because they run execSQL on mDb.
		mDb = this.getWritableDatabase();
		this.BATCH_NO = BATCH_NO;
		this.DB_PATH = GeneralSettings.MEDIA_STORAGE_BACKUP() + BATCH_NO + "/";
		// The tables are created here and not in the empty onCreate, so they also appear in an
		// existing file. CREATE TABLE IF NOT EXISTS makes repeated runs harmless. The boolean
		// results are ignored.
		ifsmsexists();
		ifpduexists();
		ifpartexists();
		ifaddrexists();
	}
	
	/**
	 * Only raises the flag. The running loop notices it after finishing its current row, and that
	 * method then returns false.
	 */
	public void Stop() {
		STOP = true;
	}

	/**
	 * Returns true only when every provider row was read and stored without an exception and
	 * without a stop. It returns false when mDb is null, the backup root is not writable, an
	 * insert throws, or Stop was called.
	 */
	public boolean backupSms() {
		boolean result = false;
		if (mDb != null) {
			// Writability is checked on the backup root, while the database file sits in the batch
			// subfolder beneath it.
			File f = new File(GeneralSettings.MEDIA_STORAGE_BACKUP());
			if (f.canWrite()) {
				ContentResolver cr = mContext.getContentResolver();
				Cursor cu = cr.query(SMSUris.URI_SMS_ALL, new String[] { "_id", "thread_id", "address", "person", "date", "protocol",
						"read", "status", "type", "reply_path_present", "subject", "body", "service_center", "locked" }, null, null, null);
				// Columns are read by position in the order of the projection, whatever other
				// columns (such as date_sent) the provider has. Each stored row is tagged with
				// BATCH_NO so that several batches could share one table.
				while (cu.moveToNext()) {
					// The device's _id is kept as _oid, because the local _id is an INTEGER
					// PRIMARY KEY that SQLite assigns.
					int _oid = cu.getInt(0);
					int thread_id = cu.getInt(1);
					String address = cu.getString(2);
					int person = cu.getInt(3);
					// The date is read as a string. The column has INTEGER affinity, so SQLite
					// stores a numeric string as an integer.
					String date = cu.getString(4);
					int protocol = cu.getInt(5);
					int read = cu.getInt(6);
					int status = cu.getInt(7);
					int type = cu.getInt(8);
					int reply_path_present = cu.getInt(9);
					String subject = cu.getString(10);
					String body = cu.getString(11);
					String service_center = cu.getString(12);
					int locked = cu.getInt(13);
					
					ContentValues values = new ContentValues();
					
					values.put("_oid", _oid);
					values.put("thread_id", thread_id);
					values.put("address", address);
					values.put("person", person);
					values.put("date", date);
					values.put("protocol", protocol);
					values.put("read", read);
					values.put("status", status);
					values.put("type", type);
					values.put("reply_path_present", reply_path_present);
					values.put("subject", subject);
					values.put("body", body);
					values.put("service_center", service_center);
					values.put("locked", locked);
					values.put("bak_bat_no", BATCH_NO);
					
					try {
						// SQLiteDatabase.insert reports a failed row by returning -1, not by
						// throwing. Only a thrown exception aborts the backup; a row that returns
						// -1 is silently missing.
						mDb.insert("sms", null, values);
					} catch (Exception e) {
						PublicFunctions.log(e.toString() + " - BackupManager.backupSms");
						mDb.close();
						cu.close();
						return result;
					}
					
					// The check comes after the insert, so the row already read is kept before the
					// loop stops.
					if (STOP) {
						mDb.close();
						cu.close();
						STOP = false;
						return result;
					}
				}
				// The database is closed on normal completion as well as on failure.
				mDb.close();
				cu.close();
				result = true;
			}
			else {
				PublicFunctions.log("Backup directory can not be writen. - BackupManager.backupSms");
			}
		}
		else {
			PublicFunctions.log("Bad database. - BackupManager.backupSms");
		}
		return result;
	}

	/**
	 * For each pdu row, the message is stored first, then its parts and addresses, all keyed by
	 * the device _id. There is no directory check here; backupMMSData checks the batch folder for
	 * each attachment.
	 */
	public boolean backupMms() {
		boolean result = false;
		if (mDb != null) {
			ContentResolver cr = mContext.getContentResolver();
			Cursor cu = cr.query(SMSUris.URI_MMS_ALL, new String[] { "_id", "thread_id", "date", "msg_box", "read", "m_id", "sub", "sub_cs",
					"ct_t", "ct_l", "exp", "m_cls", "m_type", "v", "m_size", "pri", "rr", "rpt_a", "resp_st", "st", "tr_id", "retr_st",
					"retr_txt", "retr_txt_cs", "read_status", "ct_cls", "resp_txt", "d_tm", "d_rpt", "locked" }, null, null, null);
			while (cu.moveToNext()) {
				// The device message id, which backupPart and backupAddr filter on as mid and
				// msg_id.
				int _oid = cu.getInt(0);
				int thread_id = cu.getInt(1);
				String date = cu.getString(2);
				int msg_box = cu.getInt(3);
				int read = cu.getInt(4);
				String m_id = cu.getString(5);
				String sub = cu.getString(6);
				int sub_cs = cu.getInt(7);
				String ct_t = cu.getString(8);
				String ct_l = cu.getString(9);
				int exp = cu.getInt(10);
				String m_cls = cu.getString(11);
				int m_type = cu.getInt(12);
				int v = cu.getInt(13);
				int m_size = cu.getInt(14);
				int pri = cu.getInt(15);
				int rr = cu.getInt(16);
				int rpt_a = cu.getInt(17);
				int resp_st = cu.getInt(18);
				int st = cu.getInt(19);
				String tr_id = cu.getString(20);
				int retr_st = cu.getInt(21);
				String retr_txt = cu.getString(22);
				int retr_txt_cs = cu.getInt(23);
				int read_status = cu.getInt(24);
				int ct_cls = cu.getInt(25);
				String resp_txt = cu.getString(26);
				int d_tm = cu.getInt(27);
				int d_rpt = cu.getInt(28);
				int locked = cu.getInt(29);
				
				ContentValues values = new ContentValues();
				
				values.put("_oid", _oid);
				values.put("thread_id", thread_id);
				values.put("date", date);
				values.put("msg_box", msg_box);
				values.put("read", read);
				values.put("m_id", m_id);
				values.put("sub", sub);
				values.put("sub_cs", sub_cs);
				values.put("ct_t", ct_t);
				values.put("ct_l", ct_l);
				values.put("exp", exp);
				values.put("m_cls", m_cls);
				values.put("m_type", m_type);
				values.put("v", v);
				values.put("m_size", m_size);
				values.put("pri", pri);
				values.put("rr", rr);
				values.put("rpt_a", rpt_a);
				values.put("resp_st", resp_st);
				values.put("st", st);
				values.put("tr_id", tr_id);
				values.put("retr_st", retr_st);
				values.put("retr_txt", retr_txt);
				values.put("retr_txt_cs", retr_txt_cs);
				values.put("read_status", read_status);
				values.put("ct_cls", ct_cls);
				values.put("resp_txt", resp_txt);
				values.put("d_tm", d_tm);
				values.put("d_rpt", d_rpt);
				values.put("locked", locked);
				values.put("bak_bat_no", BATCH_NO);
				
				try {
					mDb.insert("pdu", null, values);
				} catch (Exception e) {
					PublicFunctions.log(e.toString() + " - BackupManager.BackupPdu");
					mDb.close();
					cu.close();
					return result;
				}
				
				// A false from either child aborts the whole backup with false, and the rows
				// stored so far stay in the tables. backupPart returns false only when an insert
				// throws, not when an attachment copy fails.
				if (!backupPart(_oid)) {
					mDb.close();
					cu.close();
					return result;
				}
				
				if (!backupAddr(_oid)) {
					mDb.close();
					cu.close();
					return result;
				}
				
				// Checked only after the message, its parts and its addresses are all stored.
				if (STOP) {
					mDb.close();
					cu.close();
					STOP = false;
					return result;
				}
			}
			mDb.close();
			cu.close();
			result = true;
		}
		else {
			PublicFunctions.log("Bad database. - BackupManager.backupPdu");
		}
		return result;
	}
	
	/**
	 * With a null projection, columns are read by position 0 to 13, which assumes the provider
	 * orders them _id, mid, seq, ct, name, chset, cd, fn, cid, cl, ctt_s, ctt_t, _data, text. For
	 * _mid 42 the selection is mid = '42'.
	 */
	public boolean backupPart(int _mid) {
		boolean result = false;
		
		ContentResolver cr = mContext.getContentResolver();
		
		String where = "mid = '" + _mid + "'";
		
		Cursor cu = cr.query(SMSUris.URI_MMS_PART, null, where, null, null);
		while (cu.moveToNext()) {
			int _oid = cu.getInt(0);
			int mid = cu.getInt(1);
			int seq = cu.getInt(2);
			String ct = cu.getString(3);
			String name = cu.getString(4);
			int chset = cu.getInt(5);
			String cd = cu.getString(6);
			String fn = cu.getString(7);
			String cid = cu.getString(8);
			String cl = cu.getString(9);
			int ctt_s = cu.getInt(10);
			String ctt_t = cu.getString(11);
			String _data = cu.getString(12);
			String text = cu.getString(13);
			
			ContentValues values = new ContentValues();
			
			values.put("_oid", _oid);
			values.put("mid", mid);
			values.put("seq", seq);
			values.put("ct", ct);
			values.put("name", name);
			values.put("chset", chset);
			values.put("cd", cd);
			values.put("fn", fn);
			values.put("cid", cid);
			values.put("cl", cl);
			values.put("ctt_s", ctt_s);
			values.put("ctt_t", ctt_t);
			values.put("_data", _data);
			values.put("text", text);
			values.put("bak_bat_no", BATCH_NO);
			
			try {
				mDb.insert("part", null, values);
			}
			catch (Exception e) {
				PublicFunctions.log(e.toString() + " - BackupManager.backPart");
				cu.close();
				return result;
			}
			
			// A null path becomes empty so the length test cannot throw. Only parts whose path is
			// longer than two characters have their bytes copied.
			if (_data == null) {
				_data = "";
			}

			if (_data.length() > 2) {
				// The result of the copy is ignored, so a failed attachment still leaves this
				// method returning true.
				backupMMSData(_data, _oid);
			}
		}
		
		cu.close();
		
		result = true;
		
		return result;
	}
	
	/**
	 * Reads the addr rows of one message by position as _id, msg_id, contact_id, address, type and
	 * charset. For msgId 7 the projection string is " * from addr where msg_id ='7'; --".
	 */
	public boolean backupAddr(int msgId) {
		boolean result = false;
		ContentResolver cr = mContext.getContentResolver();
		
		// the projection reads the addr table through the MMS provider
		String[] projection = new String[] { " * from addr where msg_id ='" + msgId + "'; --" };
		
		Cursor cu = cr.query(SMSUris.URI_MMS_ALL, projection, null, null, null);
		
		while (cu.moveToNext()) {
			int _oid = cu.getInt(0);
			int msg_id = cu.getInt(1);
			int contact_id = cu.getInt(2);
			String address = cu.getString(3);
			int type = cu.getInt(4);
			int charset = cu.getInt(5);
			
			ContentValues values = new ContentValues();
			
			values.put("_oid", _oid);
			values.put("msg_id", msg_id);
			values.put("contact_id", contact_id);
			values.put("address", address);
			values.put("type", type);
			values.put("charset", charset);
			values.put("bak_bat_no", BATCH_NO);
			
			try {
				// An exception here returns false without closing mDb; backupMms, the caller,
				// closes it.
				mDb.insert("addr", null, values);
			} catch (Exception e) {
				PublicFunctions.log(e.toString() + " - BackupManager.backupAddr");
				cu.close();
				return result;
			}
		}
		
		cu.close();
		
		result = true;
		
		return result;
	}

	public boolean backupMMSData(String _data, int partId) {
		boolean result = false;
		String fileName = _data.substring(_data.lastIndexOf("/") + 1);
		File directory = new File(DB_PATH);
		// This checks the batch folder, unlike backupSms, which checks the backup root.
		if (directory.canWrite() == true) {

			Uri uri = Uri.parse("content://mms/part/" + partId);

			ContentResolver cr = mContext.getContentResolver();

			InputStream is = null;
			try {
				is = cr.openInputStream(uri);
			} catch (FileNotFoundException e1) {
				PublicFunctions.log(e1.toString() + " - BackupManager.backupMMSData");
				return result;
			}

			// The whole attachment is gathered in memory in 2048-byte reads before one write.
			byte[] buffer = new byte[2048];

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int len = -1;
			try {
				// read returns -1 at end of stream, which ends the loop. The priming read before
				// the loop lets an empty stream write an empty file.
				len = is.read(buffer);
			} catch (IOException e) {
				PublicFunctions.log(e.toString() + " - BackupManager.backupMMSData");
				PublicFunctions.closeQuietly(is);
				return result;
			}

			while (len >= 0) {
				baos.write(buffer, 0, len);

				try {
					len = is.read(buffer);
				} catch (IOException e) {
					PublicFunctions.log(e.toString() + " - BackupManager.backupMMSData");
					PublicFunctions.closeQuietly(is);
					return result;
				}
			}
			PublicFunctions.closeQuietly(is);

			// The outcome depends entirely on writeFile. Its last argument is passed as false.
			result = PublicFunctions.writeFile(DB_PATH + fileName, baos.toByteArray(), false);
		}
		else {
			PublicFunctions.log("Part path can not be writed. - BackupManager.backupMMSData");
		}
		return result;
	}
	
	/**
	 * Returns true only when every stored message was handled without a failed lookup, insert or
	 * stop. Messages skipped as duplicates still count as handled, and the results of restoreAddr
	 * and restorePart are ignored.
	 */
	public boolean restoreMms() {
		boolean result = false;
		if (mDb != null) {
			ContentResolver cr = mContext.getContentResolver();
			
			String[] projection = new String[] { "_id", "thread_id", "date", "msg_box", "read", "m_id", "sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls", "m_type", "v", "m_size", "pri",
					"rr", "rpt_a", "resp_st", "st", "tr_id", "retr_st", "retr_txt", "retr_txt_cs", "read_status", "ct_cls", "resp_txt", "d_tm", "d_rpt", "locked", "bak_bat_no", "_oid" };
			
			Cursor cu = null;
			
			try
			{
				// Reads rows of every batch in the table, not only BATCH_NO. Each row's own
				// bak_bat_no then selects its addr and part rows.
				cu = mDb.query(TABLE_PDU, projection, null, null, null, null, "date COLLATE LOCALIZED ASC");
			}
			catch (Exception e)
			{
				PublicFunctions.log(e.toString());
				return result;
			}
			
			while (cu.moveToNext()) {
				// The stored _id and thread_id are not reused. A fresh thread is looked up from
				// the address, and _oid at index 31 links the message to its addr and part rows.
				String date = cu.getString(2);
				int msg_box = cu.getInt(3);
				int read = cu.getInt(4);
				String m_id = cu.getString(5);
				String sub = cu.getString(6);
				int sub_cs = cu.getInt(7);
				String ct_t = cu.getString(8);
				String ct_l = cu.getString(9);
				int exp = cu.getInt(10);
				String m_cls = cu.getString(11);
				int m_type = cu.getInt(12);
				int v = cu.getInt(13);
				int m_size = cu.getInt(14);
				int pri = cu.getInt(15);
				int rr = cu.getInt(16);
				int rpt_a = cu.getInt(17);
				int resp_st = cu.getInt(18);
				int st = cu.getInt(19);
				String tr_id = cu.getString(20);
				int retr_st = cu.getInt(21);
				String retr_txt = cu.getString(22);
				int retr_txt_cs = cu.getInt(23);
				int read_status = cu.getInt(24);
				int ct_cls = cu.getInt(25);
				String resp_txt = cu.getString(26);
				int d_tm = cu.getInt(27);
				int d_rpt = cu.getInt(28);
				int locked = cu.getInt(29);
				String bat_id = cu.getString(30);
				int _oid = cu.getInt(31);

				// skip messages that already exist on the device
				try {
					// A device message with the same m_size and date is taken to be the same
					// message. If the check itself throws, the message is skipped rather than
					// ending the restore.
					Cursor curCheck = cr.query(SMSUris.URI_MMS_ALL, new String[] {"_id"}, "m_size = ? and date = ?", new String[] { String.valueOf(m_size), date }, null);
					if (curCheck.getCount() > 0) {
						curCheck.close();
						continue;
					}
					curCheck.close();
				} catch (Exception e) {
					PublicFunctions.log(e.toString() + " - BackupManager.backupSMS.check");
					continue;
				}
				
				Cursor cur;
				try {
					// Only the first addr row for this message and batch is used to find the
					// thread: of type 137 (the sender) for a received message (msg_box 1), else of
					// type 151 (the recipient). If it is missing or empty, the whole restore stops
					// with false, and messages restored so far stay on the device.
					cur = mDb.query(TABLE_ADDR, new String[] { "address" }, "type = ? and bak_bat_no = ? and msg_id = ?", new String[] { msg_box == SMSTypes.MESSAGE_TYPE_INBOX ? "137" : "151", bat_id, String.valueOf(_oid) }, null, null, null);
				}
				catch (Exception e1) {
					PublicFunctions.log(e1.toString() + " - restoreSinglePdu");
					cu.close();
					return false;
				}
				
				// An empty or missing address ends the whole restore below, unlike restoreSms,
				// which only skips that message.
				if (cur == null) {
					cu.close();
					return false;
				}
				
				if (!cur.moveToFirst()) {
					cu.close();
					cur.close();
					return false;
				}

				String address = cur.getString(0);
				cur.close();
				if (address == null) {
					cu.close();
					return false;
				}

				if (address.length() == 0) {
					cu.close();
					return false;
				}
				
				// The id is turned into a string by concatenation, so a failed lookup appears as
				// "-1" and is rejected. An empty string cannot actually occur here.
				String threadId = MessageTransactions.getThreadIdFromAddress(mContext, new String[] { address }) + "";
				if (threadId.length() == 0 || threadId.equals("-1")) {
					PublicFunctions.log("can not get thread id. - Trah.restoreSingleMMS");
					cu.close();
					return false;
				}

				// Neither _id nor the stored thread_id is put, so the provider assigns a new id
				// and the message joins the thread found above.
				ContentValues values = new ContentValues();
				
				values.put("thread_id", threadId);
				values.put("date", date);
				values.put("msg_box", msg_box);
				values.put("read", read);
				values.put("m_id", m_id);
				values.put("sub", sub);
				values.put("sub_cs", sub_cs);
				values.put("ct_t", ct_t);
				values.put("ct_l", ct_l);
				values.put("exp", exp);
				values.put("m_cls", m_cls);
				values.put("m_type", m_type);
				values.put("v", v);
				values.put("m_size", m_size);
				values.put("pri", pri);
				values.put("rr", rr);
				values.put("rpt_a", rpt_a);
				values.put("resp_st", resp_st);
				values.put("st", st);
				values.put("tr_id", tr_id);
				values.put("retr_st", retr_st);
				values.put("retr_txt", retr_txt);
				values.put("retr_txt_cs", retr_txt_cs);
				values.put("read_status", read_status);
				values.put("ct_cls", ct_cls);
				values.put("resp_txt", resp_txt);
				values.put("d_tm", d_tm);
				values.put("d_rpt", d_rpt);
				values.put("locked", locked);
				
				Uri newUri = null;
				try {
					// A thrown exception ends the restore. A null result only skips the child rows
					// of this message.
					newUri = cr.insert(SMSUris.URI_MMS_ALL, values);
				} catch (Exception e) {
					PublicFunctions.log(e.toString() + " - restoreSinglePdu");
					cu.close();
					return result;
				}
				
				if (newUri != null) {
					// Addresses are restored before parts. Both look up the new message id again
					// from newUri.
					restoreAddr(_oid, bat_id, newUri);
					restorePart(_oid, bat_id, newUri);
				}
				
				// Checked only after the message and its children are written, so a stop never
				// leaves a message half restored.
				if (STOP) {
					mDb.close();
					cu.close();
					STOP = false;
					return result;
				}
			}
			// The database is closed only on this success path and on a stop.
			result = true;
			cu.close();
			mDb.close();
		}
		else {
			PublicFunctions.log("Bad database. - BackupManager.restoreSingleMms");
		}
		return result;
	}
	
	public boolean restorePart(int _mid, String bat_id, Uri newUri) {
		boolean result = false;
		
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor cu;
		try {
			// With a null projection the local columns come in creation order: _id, _oid, mid, seq
			// and so on. That is why seq is index 3 and text is index 14.
			cu = mDb.query(TABLE_PART, null, "mid = ? and bak_bat_no = ?", new String[] { String.valueOf(_mid), bat_id }, null, null, null);
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - Trash.restorePart");
			return result; 
		}
		
		Cursor cur;
		try {
			cur = cr.query(newUri, new String[] { "_id" }, null, null, null);
		}
		catch (Exception e1) {
			cu.close();
			PublicFunctions.log(e1.toString() + " - Trash.restorePart");
			return result;  
		}
		
		if (cur == null) {
			cu.close();
			PublicFunctions.log("bad cur. - Trash.restorePart");
			return result;
		}
		
		if (!cur.moveToFirst()) {
			cu.close();
			cur.close();
			PublicFunctions.log("cur no items. - Trash.restorePart");
			return result;
		}
		
		// The provider's id for the restored message. Each part's mid must point to it, not to the
		// backed-up mid.
		int newId = cur.getInt(0);
		
		cur.close();
		
		while (cu.moveToNext()) {
			int seq = cu.getInt(3);
			String ct = cu.getString(4);
			String name = cu.getString(5);
			int chset = cu.getInt(6);
			String cd = cu.getString(7);
			String fn = cu.getString(8);
			String cid = cu.getString(9);
			String cl = cu.getString(10);
			int ctt_s = cu.getInt(11);
			String ctt_t = cu.getString(12);
			String _data = cu.getString(13);
			String text = cu.getString(14);
			
			ContentValues values = new ContentValues();
			
			values.put("mid", newId);
			values.put("seq", seq);
			values.put("ct", ct);
			values.put("name", name);
			values.put("chset", chset);
			values.put("cd", cd);
			values.put("fn", fn);
			values.put("cid", cid);
			values.put("cl", cl);
			values.put("ctt_s", ctt_s);
			values.put("ctt_t", ctt_t);
			values.put("_data", _data);
			values.put("text", text);
			
			Uri partUri = null;
			try {
				// A part whose insert throws is skipped, and the loop goes on to the next one.
				partUri = cr.insert(Uri.parse("content://mms/" + newId + "/part"), values);
			} catch (Exception e) {
				PublicFunctions.log(e.toString() + " - Trash.restorePart");
				result = false;
				continue; 
			}
			result = true;
			// Bytes are copied back only for parts whose stored path contains a slash.
			// restoreMMSData finds the file by the same last segment that backupMMSData used.
			if (_data != null && _data.contains("/")) {
				restoreMMSData(bat_id, _data, partUri);
			}
		}
		
		cu.close();
		
		return result;
	}
	
	/**
	 * Looks up the new message's _id through newUri and inserts every stored address row with
	 * msg_id set to it. As in restorePart, the result reflects only the last insert. It returns
	 * false when the message has no stored addresses.
	 */
	public boolean restoreAddr(int msgId, String bat_id, Uri newUri) {
		boolean result = false;
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor cu;
		try {
			cu = mDb.query(TABLE_ADDR, null, "msg_id = ? and bak_bat_no = ?", new String[] { String.valueOf(msgId), bat_id }, null, null, null);
		} catch (Exception e1) {
			PublicFunctions.log(e1.toString() + " - Trash.restoreAddr");
			return result; 
		}
		
		if (cu == null) {
			PublicFunctions.log("bad cu. - Trash.restoreAddr");
			return result;
		}
			
		// Checks for stored rows before asking the provider, so a message without addresses costs
		// no provider query.
		if (!cu.moveToFirst()) {
			PublicFunctions.log("cu no items - Trash.restoreAddr");
			cu.close();
			return result;
		}
		
		Cursor cur;
		try {
			cur = cr.query(newUri, new String[] { "_id" }, null, null, null);
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - Trash.restoreAddr");
			cu.close();
			return result;
		}
		
		if (cur == null) {
			cu.close();
			PublicFunctions.log("bad cur. - Trash.restoreAddr");
			return result;
		}
		
		if (!cur.moveToFirst()) {
			PublicFunctions.log("cur no items - Trash.restoreAddr");
			cu.close();
			cur.close();
			return result;
		}
		
		int newId = cur.getInt(0);
		cur.close();
		
		// Moves by position because moveToFirst above already placed the cursor. A moveToNext loop
		// would skip the first row.
		for (int i = 0; i < cu.getCount(); i++) {
			cu.moveToPosition(i);
			
			// Index 3 is contact_id, because the local table holds _id, _oid and msg_id first.
			int contact_id = cu.getInt(3);
			String address = cu.getString(4);
			int type = cu.getInt(5);
			int charset = cu.getInt(6);
			
			ContentValues values = new ContentValues();
			
			values.put("msg_id", newId);
			values.put("contact_id", contact_id);
			values.put("address", address);
			values.put("type", type);
			values.put("charset", charset);
			
			try {
				cr.insert(Uri.parse("content://mms/" + newId + "/addr"), values);
				result = true;
			} catch (Exception e) {
				PublicFunctions.log(e.toString() + " - Trash.restoreAddr");
				result = false;
			}
		}
		cu.close();
		
		return result;
	}
	
	/**
	 * Reads DB_PATH plus the last path segment of _data through a file Uri and writes the bytes
	 * into the restored part at toUri. If the file is absent it returns false without logging.
	 */
	public boolean restoreMMSData(String bat_id, String _data, Uri toUri) {
		boolean result = false;
		
		String filename = _data.substring(_data.lastIndexOf("/") + 1);
		
		File f = new File(DB_PATH + filename);
		if (f.exists() == true) {
			
			Uri fromUri = Uri.fromFile(f);
			
			ContentResolver cResolver = mContext.getContentResolver();
			
			InputStream is = null;
			try {
				is = cResolver.openInputStream(fromUri);
			} catch (FileNotFoundException e1) {
				PublicFunctions.log(e1.toString() + " - Trash.restoreMMSData()");
				return result;
			}

			byte[] buffer = new byte[2048];

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// read in data from original file - baos is stream with data (e.g. jpg image) - is is input stream
			int len = -1;
			try {
				len = is.read(buffer);
			} catch (IOException e) {
				PublicFunctions.log(e.toString() + " - Trash.restoreMMSData()");
				PublicFunctions.closeQuietly(is);
				return result;
			}
			while (len >= 0) {
				baos.write(buffer, 0, len);

				try {
					len = is.read(buffer);
				} catch (IOException e) {
					PublicFunctions.log(e.toString() + " - Trash.restoreMMSData()");
					PublicFunctions.closeQuietly(is);
					return result;
				}
			}
			PublicFunctions.closeQuietly(is);

			// The outcome depends entirely on writeFileByUri. Its last argument is passed as
			// false.
			result = PublicFunctions.writeFileByUri(mContext, toUri, baos.toByteArray(), false);
		}
		return result;
	}
	
	/**
	 * Returns true only if every stored row was handled and no insert threw and no stop came. Rows
	 * skipped as duplicates or for lacking an address still count as handled.
	 */
	public boolean restoreSms() {
		boolean result = false;
		ContentResolver cr = mContext.getContentResolver();
		if (mDb != null) {
			String[] tprojection = new String[] { "_id", "address", "person", "date", "protocol", "read", "status", "type",
					"reply_path_present", "subject", "body", "service_center", "locked", "bak_bat_no" };
			
			Cursor cu;
			try {
				// Reads rows of every batch, oldest first. The _id at index 0 is not used.
				cu = mDb.query(TABLE_SMS, tprojection, null, null, null, null, "date COLLATE LOCALIZED ASC");
			} catch (Exception e1) {
				PublicFunctions.log(e1.toString() + " - Trash.restoreSingleSms");
				return result; 
			}
			
			while (cu.moveToNext()) {
				String address = cu.getString(1);
				int person = cu.getInt(2);
				String date = cu.getString(3);
				int protocol = cu.getInt(4);
				int read = cu.getInt(5);
				int status = cu.getInt(6);
				int type = cu.getInt(7);
				int reply_path_present = cu.getInt(8);
				String subject = cu.getString(9);
				String body = cu.getString(10);
				String service_center = cu.getString(11);
				int locked = cu.getInt(12);
				String batId = cu.getString(13);
				
				if (address == null) {
					address = "";
				}

				// skip messages that already exist on the device
				try {
					// Here a device SMS with the same date alone counts as a duplicate. If the
					// check throws, the row is skipped.
					Cursor curCheck = cr.query(SMSUris.URI_SMS_ALL, new String[] {"_id"}, "date = ?", new String[] { date }, null);
					if (curCheck.getCount() > 0) {
						curCheck.close();
						continue;
					}
					curCheck.close();
				} catch (Exception e) {
					PublicFunctions.log(e.toString() + " - BackupManager.backupSMS.check");
					continue;
				}
				
				// An empty address is replaced by the first non-empty address of any row in the
				// same batch. For example, a batch-5 row without an address takes the address of
				// the first batch-5 row that has one. If none has one, the row is skipped.
				if (address.length() == 0) {
					Cursor addCur;
					try {
						addCur = mDb.query(TABLE_SMS, new String[] { "address" }, "bak_bat_no = ?", new String[] { batId }, null, null, null);
					} catch (Exception e1) {
						PublicFunctions.log(e1.toString() + " - Trash.restoreSingleSms");
						continue; 
					}
					
					if (addCur == null) {
						PublicFunctions.log("bad addCur. - Trash.restoreSingleSMS");
						continue;
					}
					
					while (addCur.moveToNext()) {
						address = addCur.getString(0);
						if (address != null && address.length() > 0) {
							break;
						}
					}
					addCur.close();
							
					if (address == null) {
						address = "";
					}

					if (address.length() == 0) {
						PublicFunctions.log("bad recipient addresses. - Trash.restoreSingleSMS");
						continue;
					}
				}

				
				// Unlike restoreMms, a failed lookup is not rejected here, so "-1" would be stored
				// as the thread_id.
				String thread_id = MessageTransactions.getThreadIdFromAddress(mContext, new String[] { address }) + "";
				
				ContentValues values = new ContentValues();
				
				values.put("thread_id", thread_id);
				values.put("address", address);
				values.put("person", person);
				values.put("date", date);
				values.put("protocol", protocol);
				values.put("read", read);
				values.put("status", status);
				values.put("type", type);
				values.put("reply_path_present", reply_path_present);
				values.put("subject", subject);
				values.put("body", body);
				values.put("service_center", service_center);
				values.put("locked", locked);
				
				try {
					// A thrown insert ends the whole restore with false and closes the database.
					cr.insert(SMSUris.URI_SMS_ALL, values);
				} catch (Exception e) {
					PublicFunctions.log(e.toString() + " - BackupManager.restoreSms");
					cu.close();
					mDb.close();
					return result;
				}
				
				// Checked after the insert, so the current message is kept.
				if (STOP) {
					mDb.close();
					cu.close();
					STOP = false;
					return result;
				}
			}
			cu.close();
			mDb.close();
			
			result = true;
		}
		else {
			PublicFunctions.log("Bad database. - BackupManager.restoreSms");
		}
		return result;
	}

	/**
	 * Left empty because the constructor creates the tables itself.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	/**
	 * Mirrors the provider's sms columns, plus _oid for the device id and bak_bat_no for the
	 * batch. If execSQL throws, mDb is closed and false is returned.
	 */
	public boolean ifsmsexists() {
		boolean result = false;
		
		final String sql = "CREATE TABLE IF NOT EXISTS sms (" +
				"_id INTEGER PRIMARY KEY,"+
				"_oid INTEGER,"+
				"thread_id INTEGER,"+
				"address TEXT,"+
				"person INTEGER,"+
				"date INTEGER,"+
				"protocol INTEGER,"+
				"read INTEGER DEFAULT 0,"+
				"status INTEGER DEFAULT -1,"+
				"type INTEGER,"+
				"reply_path_present INTEGER,"+
				"subject TEXT,"+
				"body TEXT,"+
				"service_center TEXT,"+
				"locked INTEGER DEFAULT 0,"+
				"bak_bat_no TEXT"+
				")";
			
		try {
			mDb.execSQL(sql);
			result = true;
		} catch (Exception e) {
			mDb.close();
		}
		
		return result;
	}
	
	/**
	 * Not called by the constructor, so this table exists only if a caller runs this method.
	 */
	public boolean ifthreadexists() {
		boolean result = false;
		
		final String sql = "CREATE TABLE IF NOT EXISTS threads (" + 
				"_id INTEGER PRIMARY KEY,"+
				"_oid INTEGER,"+
				"date INTEGER DEFAULT 0,"+ 
				"message_count INTEGER DEFAULT 0,"+ 
				"recipient_ids TEXT,"+ 
				"snippet TEXT,"+ 
				"snippet_cs INTEGER DEFAULT 0,"+ 
				"read INTEGER DEFAULT 1,"+ 
				"type INTEGER DEFAULT 0,"+ 
				"error INTEGER DEFAULT 0,"+ 
				"has_attachment INTEGER DEFAULT 0,"+
				"bak_bat_no TEXT"+
				")"; 
		
		try {
			mDb.execSQL(sql);
			result = true;
		} catch (Exception e) {
			mDb.close();
		}
		
		return result;
	}
	
	/**
	 * The column list matches, name for name, the values that backupMms puts, plus _oid and
	 * bak_bat_no.
	 */
	public boolean ifpduexists() {
		boolean result = false;
		
		final String sql = "CREATE TABLE IF NOT EXISTS pdu (" +
				"_id INTEGER PRIMARY KEY,"+
				"_oid INTEGER,"+
				"thread_id INTEGER,"+
				"date INTEGER,"+
				"msg_box INTEGER,"+
				"read INTEGER DEFAULT 0,"+
				"m_id TEXT,"+
				"sub TEXT,"+
				"sub_cs INTEGER,"+
				"ct_t TEXT,"+
				"ct_l TEXT,"+
				"exp INTEGER,"+
				"m_cls TEXT,"+
				"m_type INTEGER,"+
				"v INTEGER,"+
				"m_size INTEGER,"+
				"pri INTEGER,"+
				"rr INTEGER,"+
				"rpt_a INTEGER,"+
				"resp_st INTEGER,"+
				"st INTEGER,"+
				"tr_id TEXT,"+
				"retr_st INTEGER,"+
				"retr_txt TEXT,"+
				"retr_txt_cs INTEGER,"+
				"read_status INTEGER,"+
				"ct_cls INTEGER,"+
				"resp_txt TEXT,"+
				"d_tm INTEGER,"+
				"d_rpt INTEGER,"+
				"locked INTEGER DEFAULT 0,"+
				"bak_bat_no TEXT"+
				")";
		
		try {
			mDb.execSQL(sql);
			result = true;
		} catch (Exception e) {
			mDb.close();
		}
		
		return result;
	}

	/**
	 * The column order fixes the positions that restorePart reads with its null projection.
	 */
	public boolean ifpartexists() {
		boolean result = false;
		
		final String sql = "CREATE TABLE IF NOT EXISTS part (" +
				"_id INTEGER PRIMARY KEY,"+
				"_oid INTEGER,"+
				"mid INTEGER,"+
				"seq INTEGER DEFAULT 0,"+
				"ct TEXT,"+
				"name TEXT,"+
				"chset INTEGER,"+
				"cd TEXT,"+
				"fn TEXT,"+
				"cid TEXT,"+
				"cl TEXT,"+
				"ctt_s INTEGER,"+
				"ctt_t TEXT,"+
				"_data TEXT,"+
				"text TEXT,"+
				"bak_bat_no TEXT"+
				")";

		try {
			mDb.execSQL(sql);
			result = true;
		} catch (Exception e) {
			mDb.close();
		}
		
		return result;
	}
	
	/**
	 * Not called by the constructor. Unlike the sms, pdu and part variants, it logs the exception
	 * before closing mDb.
	 */
	public boolean ifcanonical_addressesexists() {
		boolean result = false;
		
		final String sql = "CREATE TABLE IF NOT EXISTS canonical_addresses (" +
				"_id INTEGER PRIMARY KEY,"+
				"_oid INTEGER,"+
				"address TEXT,"+
				"bak_bat_no TEXT"+
				")";
		
		try {
			mDb.execSQL(sql);
			result = true;
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - TrashManager.ifcanonical_addressesexists");
			mDb.close();
		}
		
		return result;
	}

	/**
	 * The column order fixes the positions that restoreAddr reads with its null projection.
	 */
	public boolean ifaddrexists() {
		boolean result = false;
		
		final String sql = "CREATE TABLE IF NOT EXISTS addr (" +
				"_id INTEGER PRIMARY KEY,"+
				"_oid INTEGER,"+
				"msg_id INTEGER,"+
				"contact_id INTEGER,"+
				"address TEXT,"+
				"type INTEGER,"+
				"charset INTEGER,"+
				"bak_bat_no TEXT"+
				")";
		
		try {
			mDb.execSQL(sql);
			result = true;
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - TrashManager.ifaddrexists");
			mDb.close();
		}
		
		return result;
	}
	
	/**
	 * Reads a whole table through mDb. It returns null when the query throws, so callers must
	 * check for null.
	 */
	public Cursor query(String tableName, String[] projection) {
		Cursor cu = null;
		try {
			cu = mDb.query(tableName, projection, null, null, null, null, null);
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - TrashManager.query");
		}
		return cu;
	}
	
	/**
	 * Goes through getWritableDatabase instead of mDb, and discards the row id that insert
	 * returns.
	 */
	public void insert(String tableName, ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(tableName, null, values);
	}
	
	/**
	 * Returns null for a null table name. Otherwise it uses the readable database and, unlike the
	 * two-argument overload, lets exceptions reach the caller.
	 */
	public Cursor query(String tableName, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
		if (tableName == null) {
			return null;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);
	}

	/**
	 * Empty, since the constructor always opens version 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
