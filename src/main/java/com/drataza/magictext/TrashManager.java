package com.drataza.magictext;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** 
*  Represents a trash manager database
*/
public class TrashManager extends SQLiteOpenHelper{
    /**
     * Local trash store for SMS and MMS rows. Each table mirrors the provider columns and adds two
     * more: _oid, the provider's own _id at backup time, and bak_bat_no, the batch id of the run
     * that stored it. Part and addr rows point back to their pdu through the original id (mid,
     * msg_id) plus bak_bat_no, never through the trash _id.
     */
    public static String DB_FILE_NAME = "trash.db";
    // tables                               //original URI
    public static String TABLE_SMS      = "sms";  //URI_SMS_ALL
    public static String TABLE_PDU      = "pdu";  //URI_MMS_ALL
    public static String TABLE_PART     = "part"; //URI_MMS_PART
    public static String TABLE_ADDR     = "addr"; //URI_MMS_ALL, addr table
    // provider columns read by position when a message is moved to the trash
    private static final String[] SMS_COLUMNS = new String[]{"_id","thread_id","address","person","date","protocol","read","status","type","reply_path_present","subject","body","service_center","locked"};
    private static final String[] PDU_COLUMNS = new String[]{"_id","thread_id","date","msg_box","read","m_id","sub","sub_cs","ct_t","ct_l","exp","m_cls","m_type","v","m_size","pri","rr","rpt_a","resp_st","st","tr_id","retr_st","retr_txt","retr_txt_cs","read_status","ct_cls","resp_txt","d_tm","d_rpt","locked"};
    
    public String LOCATION            = "";
    public String PART_PATH           = "";
    private String app_parts_path      = "app_parts"; // part files folder
  
    private Context mContext;
    private SQLiteDatabase mDb;
  
    private String thread_id; // SMS filter
    private String msg_id;   // MMS filter
    private String batId;    // Each backup process is labeled with a Batch Id
    int     deleted       = 0;
    private boolean   can_write_parts = true;
    
    public TrashManager(Context c, String thread_id, String msg_id){
        // Schema version 1 with an empty onUpgrade, and every table is created with CREATE TABLE
        // IF NOT EXISTS. Editing a CREATE string therefore never alters a table that already
        // exists on a device.
        super(c, DB_FILE_NAME, null, 1);
        mContext = c;
        // This must run before LOCATION is read, because LOCATION is the path of this opened
        // database.
        mDb      = getWritableDatabase();
        this.thread_id = thread_id;
        this.LOCATION = mDb.getPath();
        this.msg_id = msg_id;
        // The batch id is the construction time in milliseconds as text. All rows and part files
        // written by this instance share it, so two managers built in the same millisecond would
        // mix their rows.
        batId = System.currentTimeMillis() + "";
        
        // make a path for the parts of this backup
        PART_PATH = LOCATION.replace(DB_FILE_NAME, "") + app_parts_path + "/";
        // PART_PATH is computed from the old value "app_parts" on the line above, and only then is
        // app_parts_path overwritten, so this order matters. Example: a db path of
        // ".../databases/trash.db" and batId "12345" give PART_PATH ".../databases/app_parts/" and
        // app_parts_path ".../databases/app_parts/12345". String.replace removes every "trash.db"
        // in the path, not just the file name.
        app_parts_path = PART_PATH + batId;
        // the folder is created when the first part file is saved
    
        // create tables if they do not exist
        ifsmsexists(); 
        // If any of these CREATE calls fails, that helper closes mDb, and every later method that
        // uses mDb will then fail.
        ifpduexists();
        ifpartexists();
        ifaddrexists();
    }
    
    /**
    *  Move The Entire Conversation To Trash
    */
    public boolean startBackupConversation(){
        // SMS rows go first, then MMS rows with their parts and addr rows. Each step deletes what
        // it read from the provider. mDb is closed afterwards, so an instance serves one operation
        // only. The return is true whatever the two steps report.
        backupSms(batId);
        backupPdu(batId);
        
        try {
          mDb.close();
        }
        catch (Exception e) {
          
        }

        return true;
    }
    /**
    *  Move Single SMS Message To Trash
    */
    public boolean startBackupSingleMsg(){
        // Closes mDb after the single message, like the other start methods.
        backupSingleSms(batId);
        try {
          mDb.close();
        }
        catch (Exception e) {
          
        }
        return true;
    }
    /**
    *  Move Single MMS Message To Trash
    */
    public boolean startBackupSingleMMS(){
        // The MMS is removed first. Then a temporary SMS is inserted into the same thread and
        // deleted again. This needs thread_id to parse as an int (see updateConversation).
        backupSinglePdu(batId);
        // insert and remove a dummy SMS in the conversation
        updateConversation();
        try {
          mDb.close();
        }
        catch (Exception e) {
          
        }

        return true;
    }
    public boolean backupSingleSms(String batId){
        /*
         * Return value:
         *  SMS
         *   true : successful message store in ourdb. 
         *          Deleted or not, this function should return true
         *   false: a critical error
         */

         boolean result = false;
        
         ContentResolver cr = mContext.getContentResolver();
         Uri uri = Uri.parse("content://sms/" + msg_id);
         Cursor cu = cr.query(uri, SMS_COLUMNS, null, null, null);

        // Values are read by position in the order of SMS_COLUMNS, whatever other columns (such
        // as date_sent) the provider has. The local thread_id shadows the field.
        while (cu.moveToNext()) {
            int _oid                   = cu.getInt(0);
            int thread_id              = cu.getInt(1);
            String address             = cu.getString(2);
            int person                 = cu.getInt(3);
            String date                = cu.getString(4);
            int protocol               = cu.getInt(5); 
            int read                   = cu.getInt(6);
            int status                 = cu.getInt(7);
            int type                   = cu.getInt(8);
            int reply_path_present     = cu.getInt(9);
            String subject             = cu.getString(10);
            String body                = cu.getString(11);
            String service_center      = cu.getString(12);
            int locked                 = cu.getInt(13);
            // Check if a message with this date already exists in the trash db
            try{
              // A trash row with the same date counts as already stored. Two different messages
              // with an identical date string are treated as one.
              Cursor c = mDb.query(TABLE_SMS, 
                                   new String[]{"_id"}, 
                                   "date = ?", 
                                   new String[]{String.valueOf(date)}, null, null, null);
                if (c.getCount() > 0) {
                    c.close();
                    continue; // if already exists, skip this message
                }
                c.close();
            }
            catch(Exception e){
                PublicFunctions.log(e.toString() + " - BackupManager.backupSMS.check");
                // A row skipped here is still removed from the provider by the delete after the
                // loop.
                continue; // because we are in a loop and so to re-check the rest of the message.
            }

            ContentValues values = new ContentValues();
            
            values.put("_oid", _oid);                         //oid
            values.put("thread_id", thread_id);               //int
            values.put("address", address);
            values.put("person", person);                     //int
            values.put("date", date);
            values.put("protocol", protocol);
            values.put("read", read);                         
            values.put("status", status);
            values.put("type", type);                         //int
            values.put("reply_path_present", reply_path_present);
            values.put("subject", subject);                   //Textfield
            values.put("body", body);                         //Textfield 
            values.put("service_center", service_center);
            values.put("locked", locked);                     
            values.put("bak_bat_no", batId);                  //unique id
            
            try{
                // Inserts into the trash db, not the provider. The provider row is deleted only
                // after the loop.
                mDb.insert("sms", null, values);
                result = true;
            }catch(Exception e){ 
                PublicFunctions.log(e.toString());
                result = false; 
            }
        }
        // if the operation was successful or not then we should
        // still delete everything
        
        // delete backed-up items selected by MESSAGE ID
        deleted += cr.delete(uri, null,null);
        cu.close();
        return result;
    }
    public boolean backupSinglePdu(String batId){
        /*
         * Return value:
         *  MMS
         *   true : successful message store in ourdb. 
         *          Deleted or not, this function should return true
         *   false: a critical error
         */

        boolean result = false;
       
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = Uri.parse("content://mms/");
        Cursor cu = cr.query(uri, PDU_COLUMNS, "_id = ?", new String[]{String.valueOf(this.msg_id)}, null);

        // Columns are read by position in the order of PDU_COLUMNS, with locked at index 29.
        while(cu.moveToNext()){
         
            int _oid             = cu.getInt(0);  
            int thread_id        = cu.getInt(1); 
            String date          = cu.getString(2); 
            int msg_box          = cu.getInt(3);
            int read             = cu.getInt(4);
            String m_id          = cu.getString(5); 
            String sub           = cu.getString(6);
            int sub_cs           = cu.getInt(7);
            String ct_t          = cu.getString(8);
            String ct_l          = cu.getString(9);
            int exp              = cu.getInt(10);
            String m_cls         = cu.getString(11);
            int m_type           = cu.getInt(12);
            int v                = cu.getInt(13);
            int m_size           = cu.getInt(14); 
            int pri              = cu.getInt(15);
            int rr               = cu.getInt(16);
            int rpt_a            = cu.getInt(17);
            int resp_st          = cu.getInt(18);
            int st               = cu.getInt(19); 
            String tr_id         = cu.getString(20);
            int retr_st          = cu.getInt(21);
            String retr_txt      = cu.getString(22);
            int retr_txt_cs      = cu.getInt(23);
            int read_status      = cu.getInt(24);
            int ct_cls           = cu.getInt(25);
            String resp_txt      = cu.getString(26);
            int d_tm             = cu.getInt(27);
            int d_rpt            = cu.getInt(28);
            int locked           = cu.getInt(29);
            
            try{
                // An MMS counts as already trashed when both m_size and date match. Such a message
                // is skipped and its parts and addr rows are not copied again.
                Cursor c = mDb.query(TABLE_PDU, 
                            new String[]{"_id"}, 
                            "m_size = ? and date = ?", 
                            new String[]{String.valueOf(m_size), String.valueOf(date)}, null, null, null);
                // Check if this _date and m_size already exists in the trash db
                if (c.getCount() > 0) {
                    c.close();
                    continue; // if already exists, skip this message
                }
                c.close();
            }
            catch(Exception e){
                PublicFunctions.log(e.toString() + " - TrashManager.backupSMS.check");
                continue; // because we are in a loop and so to re-check the rest of messages
            }
            
            ContentValues values = new ContentValues();
        
            values.put("_oid", _oid);                 //oid
            values.put("thread_id", thread_id);       //int
            values.put("date", date);
            values.put("msg_box", msg_box);           //int
            values.put("read", read);                 //integer
            values.put("m_id", m_id);                 //text
            values.put("sub", sub);                   //Textfield
            values.put("sub_cs", sub_cs);             //int
            values.put("ct_t", ct_t);                 //text
            values.put("ct_l", ct_l);                 //text
            values.put("exp", exp);                   //int
            values.put("m_cls", m_cls);               //text
            values.put("m_type", m_type);             //int
            values.put("v", v);                       //int
            values.put("m_size", m_size);             //int
            values.put("pri", pri);                   //int
            values.put("rr", rr);                     //int
            values.put("rpt_a", rpt_a);               //int
            values.put("resp_st", resp_st);           //int
            values.put("st", st);                     //int
            values.put("tr_id", tr_id);               //txt
            values.put("retr_st", retr_st);           //int
            values.put("retr_txt", retr_txt);         //txt
            values.put("retr_txt_cs", retr_txt_cs);   //int
            values.put("read_status", read_status);   //int
            values.put("ct_cls", ct_cls);             //int
            values.put("resp_txt", resp_txt);         //txt
            values.put("d_tm", d_tm);                 //int
            values.put("d_rpt", d_rpt);               //int
            values.put("locked", locked);             //int
            values.put("bak_bat_no", batId);          //unique

          
            try {
                mDb.insert("pdu", null, values);
                result = true;
            }
            catch(Exception e) {
                 PublicFunctions.log(e.toString());
                 result = false;
            }
            
            //sub table backup (pdu part table)
            backupPart(_oid,batId);
            //sub table backup (pdu addr table)
            backupAddr(_oid, batId);
        }

        // delete backed-up items selected by MESSAGE ID
        deleted += cr.delete(uri, "_id = ?", new String[]{String.valueOf(this.msg_id)});
        // deleted holds the total provider rows removed by this instance across all backup calls.
        cu.close();
        return result;
}

    /**
     * Same flow as backupSingleSms, but selects every SMS of this.thread_id through URI_SMS_ALL
     * and deletes them all by thread afterwards.
     */
    public boolean backupSms(String batId){
        /*
         * Return value:
         *  SMS
         *   true : successful message store in ourdb. 
         *          Deleted or not, this function should return true
         *   false: a critical error
         */

         boolean result = false;
        
         ContentResolver cr = mContext.getContentResolver();
         Uri uri = SMSUris.URI_SMS_ALL;
         Cursor cu = cr.query(uri, SMS_COLUMNS, "thread_id = ?", new String[]{String.valueOf(this.thread_id)}, null);

        // The local thread_id shadows the field. The selection above and the delete below use
        // this.thread_id on purpose.
        while (cu.moveToNext()) {
            int _oid                   = cu.getInt(0); 
            int thread_id              = cu.getInt(1); 
            String address             = cu.getString(2); 
            int person                 = cu.getInt(3); 
            String date                = cu.getString(4);
            int protocol               = cu.getInt(5);
            int read                   = cu.getInt(6);
            int status                 = cu.getInt(7);
            int type                   = cu.getInt(8);
            int reply_path_present     = cu.getInt(9);
            String subject             = cu.getString(10);
            String body                = cu.getString(11);
            String service_center      = cu.getString(12);
            int locked                 = cu.getInt(13);
        
            // Check if a message with this date already exists in the trash db
            try{
            // Dedup is by date alone, as in backupSingleSms.
            Cursor c = mDb.query(TABLE_SMS, 
                                    new String[]{"_id"}, 
                                    "date = ?", 
                                    new String[]{String.valueOf(date)}, null, null, null);

                if (c.getCount() > 0) {
                    c.close();
                    continue; // if already exists, skip this message
                }
                c.close();
            }
            catch(Exception e){
                PublicFunctions.log(e.toString() + " - BackupManager.backupSMS.check");
                continue; // because we are in a loop and so to re-check the rest of messages
        }

            ContentValues values = new ContentValues();
        
            values.put("_oid", _oid);                         //oid
            values.put("thread_id", thread_id);               //int
            values.put("address", address);
            values.put("person", person);                     //int
            values.put("date", date);
            values.put("protocol", protocol);
            values.put("read", read);                         
            values.put("status", status);
            values.put("type", type);                         //int
            values.put("reply_path_present", reply_path_present);
            values.put("subject", subject);                   //Textfield
            values.put("body", body);                         //Textfield 
            values.put("service_center", service_center);
            values.put("locked", locked);                     
            values.put("bak_bat_no", batId);                  //unique 

            try{
                mDb.insert("sms", null, values);
                result = true;
            }catch(Exception e){ 
                PublicFunctions.log(e.toString());
                result = false;
            }
        }
        // if the operation was successful or not then we should
        // still delete everything
        
        // delete backed-up items selected by THREAD ID
        deleted += cr.delete(uri, "thread_id = ?", new String[]{String.valueOf(this.thread_id)});
        cu.close();
        return result;
     
    }

    /**
     * Same flow as backupSinglePdu for every MMS in this.thread_id, deleted by thread afterwards.
     */
    public boolean backupPdu(String batId){
        /*
            Return value:
            MMS
            true : successful message store in ourdb. 
            Deleted or not, this function should return true
            false: a critical error
        */

        boolean result = false;
       
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = SMSUris.URI_MMS_ALL;
        Cursor cu = cr.query(uri, PDU_COLUMNS, "thread_id = ?", new String[]{String.valueOf(this.thread_id)}, null);

        while(cu.moveToNext()){
         
            int _oid             = cu.getInt(0);  
            int thread_id        = cu.getInt(1); 
            String date          = cu.getString(2); 
            int msg_box          = cu.getInt(3);
            int read             = cu.getInt(4);
            String m_id          = cu.getString(5); 
            String sub           = cu.getString(6);
            int sub_cs           = cu.getInt(7);
            String ct_t          = cu.getString(8);
            String ct_l          = cu.getString(9);
            int exp              = cu.getInt(10);
            String m_cls         = cu.getString(11);
            int m_type           = cu.getInt(12);
            int v                = cu.getInt(13);
            int m_size           = cu.getInt(14); // to prove message is unique
            int pri              = cu.getInt(15);
            int rr               = cu.getInt(16);
            int rpt_a            = cu.getInt(17);
            int resp_st          = cu.getInt(18);
            int st               = cu.getInt(19);
            String tr_id         = cu.getString(20);
            int retr_st          = cu.getInt(21);
            String retr_txt      = cu.getString(22);
            int retr_txt_cs      = cu.getInt(23);
            int read_status      = cu.getInt(24);
            int ct_cls           = cu.getInt(25);
            String resp_txt      = cu.getString(26);
            int d_tm             = cu.getInt(27);
            int d_rpt            = cu.getInt(28);
            int locked           = cu.getInt(29);	
            
            try{
            // Same m_size plus date rule as backupSinglePdu. restoreSingleMms uses the same pair
            // to detect a message already back in the provider.
            Cursor c = mDb.query(TABLE_PDU, 
                                    new String[]{"_id"}, 
                                    "m_size = ? and date = ?", 
                                    new String[]{String.valueOf(m_size), String.valueOf(date)}, null, null, null);
            // Check if this _date and m_size already exists in the trash db
                if (c.getCount() > 0) {
                    c.close();
                    continue; // if already exists, skip this message
                }
                c.close();
            }
            catch(Exception e){
                PublicFunctions.log(e.toString() + " - TrashManager.backupSMS.check");
                continue; // because we are in a loop and so to re-check the rest of messages
            }
            
            ContentValues values = new ContentValues();
        
            values.put("_oid", _oid);                 //oid
            values.put("thread_id", thread_id);       //int
            values.put("date", date);
            values.put("msg_box", msg_box);           //int
            values.put("read", read);                 //integer
            values.put("m_id", m_id);                 //text
            values.put("sub", sub);                   //Textfield
            values.put("sub_cs", sub_cs);             //int
            values.put("ct_t", ct_t);                 //text
            values.put("ct_l", ct_l);                 //text
            values.put("exp", exp);                   //int
            values.put("m_cls", m_cls);               //text
            values.put("m_type", m_type);             //int
            values.put("v", v);                       //int
            values.put("m_size", m_size);             //int
            values.put("pri", pri);                   //int
            values.put("rr", rr);                     //int
            values.put("rpt_a", rpt_a);               //int
            values.put("resp_st", resp_st);           //int
            values.put("st", st);                     //int
            values.put("tr_id", tr_id);               //txt
            values.put("retr_st", retr_st);           //int
            values.put("retr_txt", retr_txt);         //txt
            values.put("retr_txt_cs", retr_txt_cs);   //int
            values.put("read_status", read_status);   //int
            values.put("ct_cls", ct_cls);             //int
            values.put("resp_txt", resp_txt);         //txt
            values.put("d_tm", d_tm);                 //int
            values.put("d_rpt", d_rpt);               //int
            values.put("locked", locked);             //int
            values.put("bak_bat_no", batId);          //unique
        
            // first save the main "contents" of the message
            try{
                mDb.insert("pdu", null, values);
                result = true;
            }
            catch(Exception e){
                PublicFunctions.log(e.toString());
                result = false;
            }
            
            //sub table backup (pdu part table)
            backupPart(_oid,batId);
            //sub table backup (pdu addr table)
            backupAddr(_oid, batId);
        }

        // delete backed-up items selected by THREAD ID
        deleted += cr.delete(uri, "thread_id = ?", new String[]{String.valueOf(this.thread_id)});
        cu.close();
        return result;
     }

    /**
     * Copies every provider part row with mid = _mid. _mid is stored unchanged as mid, so restore
     * and delete find these rows with the pdu's _oid plus bak_bat_no. Returns the outcome of the
     * last insert, and false when there are no parts.
     */
    public boolean backupPart(int _mid,String batId){
        /*
        *  Backs up all parts of the message with the given mid
        *  and their raw data.
        * 
        *  @param _mid, holds the original pdu Id
        */
        // a variable will be used to ensure everything was ok
        boolean result = false;
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = SMSUris.URI_MMS_PART;
        Cursor cu = cr.query(uri, null, "mid = ?", new String[]{String.valueOf(_mid)}, null);
        
        // Positions 0 to 13 follow the provider part table order, ending with _data and text.
        while(cu.moveToNext()){
            int _oid        = cu.getInt(0);
            int mid         = cu.getInt(1);
            int seq         = cu.getInt(2);
            String ct       = cu.getString(3);
            String name     = cu.getString(4);
            int chset       = cu.getInt(5);
            String cd       = cu.getString(6);
            String fn       = cu.getString(7);
            String cid      = cu.getString(8);
            String cl       = cu.getString(9);
            int ctt_s       = cu.getInt(10);
            String ctt_t    = cu.getString(11);
            String _data    = cu.getString(12);
            String text     = cu.getString(13);

            ContentValues values = new ContentValues();
            // save in trash db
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
            values.put("bak_bat_no", batId);
            
            try {
                mDb.insert("part", null, values);
                result = true;
            }
            catch(Exception e){
                PublicFunctions.log(e.toString());
                result = false;
            }
            
        // backup the raw data of this part
        // this part will be skipped if we have no data
            if (_data == null) _data = "";
            // A part gets a raw file only when its _data path is longer than two characters.
            // Text-only parts usually have no _data, and null is turned into "" above.
            // can_write_parts is private and never changes in this class, so this check currently
            // always passes.
            if (_data.length() > 2 && can_write_parts){
                backupMMSData(_data, _oid);
            }

        }
        cu.close();
        return result;
    }
    
    /**
     * Copies the addr rows of the original pdu msgId into the trash addr table. Returns the
     * outcome of the last insert, and false when there are none.
     */
    public boolean backupAddr(int msgId,String batId){
        /*
         *  Backs up all addr rows which belong to the message msgId.
         *
         *  @param msgId, holds the original pdu Id
         */
        
        // a variable will be used to ensure everything is ok
        boolean result = false;
        
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = SMSUris.URI_MMS_ALL;
        
        // the projection reads the addr table through the mms provider
        String [] projection = {" * from addr where msg_id ='"+ msgId + "'; --"};
        // The projection holds a whole "* from addr where ..." clause and ends with "--", so the
        // rest of the SELECT the provider builds around it is read by SQLite as a comment. The
        // rows therefore come from the addr table in its own column order, which the positions 0
        // to 5 below rely on. msgId is an int, so only digits go into the quoted text.
        Cursor cu = cr.query(uri, projection, null, null,null);
        
        while(cu.moveToNext()){
                int _oid        = cu.getInt(0);
                int msg_id      = cu.getInt(1);
                int contact_id  = cu.getInt(2);
                String address  = cu.getString(3);
                int type        = cu.getInt(4);
                int charset     = cu.getInt(5);
        
            ContentValues values = new ContentValues();
            // save in trash db
            values.put("_oid", _oid);
            values.put("msg_id", msg_id);
            values.put("contact_id", contact_id);
            values.put("address", address);
            values.put("type", type);
            values.put("charset", charset);
            values.put("bak_bat_no", batId);
            
            try {
                mDb.insert("addr", null, values);
                result = true;
            }
            catch(Exception e){
                PublicFunctions.log(e.toString());
                result = false;
            }
            
        }
         cu.close();
         return result; 
    }
    
    /**
     * Copies the bytes of provider part partId into app_parts_path/<last segment of _data>.
     * Example: _data ".../parts/PART_42" is saved as ".../app_parts/12345/PART_42". restoreMMSData
     * rebuilds the same path from the stored _data and the row's batch id.
     */
    public boolean backupMMSData(String _data, int partId) { // _data is like /data/data/..../parts/yyyy
        //get real filename
        int lsindex = _data.lastIndexOf("/");
        String file = _data.substring(lsindex+1);
        String path = app_parts_path; // the parts are in this path
        boolean result = false;
        // make app parts path
        if (!new File(path).exists()) {
            // The batch folder is created by the first part file that needs it, so a run without
            // part files leaves no folder.
            if (!new File(path).mkdirs()) {
                PublicFunctions.log("creating a new part storage failed. - Trash.backupMMSData");
                return result;
            }
        }
        path += "/" + file; // the full main file path
        // create uri for the content of the original part
        Uri uri = Uri.parse("content://mms/part/" + partId);
        byte[] mainData = null;
        
        // create streams
        ByteArrayOutputStream baos;
        InputStream is;
        // The loop body always runs once. The loop exists so that break can leave early when the
        // part cannot be opened or read. In that case result stays false and no file is written.
        while (true) {
            baos = new ByteArrayOutputStream();
            
            try {
              is = mContext.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {break;}
            
            byte[] buffer = new byte[2048];
            int len;
            try {
              len = is.read(buffer);
            } catch (IOException e) {
              // there is an error, we have nothing to do, go out
              PublicFunctions.closeQuietly(is);
              break;
            }
            
            // The whole part is collected in memory, 2048 bytes at a time, before a single write.
            // A read error midway returns false and writes nothing.
            while (len >=0) {
                baos.write(buffer,0,len); // write to buffer
                try {
                    len = is.read(buffer);
                } catch (IOException e) {
                        PublicFunctions.log(e.toString());
                        PublicFunctions.closeQuietly(is);
                        return result;
                 }
            }
            PublicFunctions.closeQuietly(is);
            // get the byte array now
            mainData = baos.toByteArray();
            
            //write it to the file
            result = PublicFunctions.writeFile(path, mainData, false);
            
            // leave the loop, it runs only once
            break;
        }
        
        return result;
    }
    
    /**
     * Inserts a temporary outbox SMS into this.thread_id and deletes it at once through the Uri
     * returned by insert. If the insert returns null or throws, nothing is deleted. If the delete
     * throws, the temporary message stays. Integer.parseInt throws when thread_id is null or not a
     * number, and nothing here catches it.
     */
    public void updateConversation() { //for MMS
        // insert a dummy SMS on this existing thread and then remove it
        Uri dUri = null;
        ContentResolver cr = mContext.getContentResolver();
        
        ContentValues values = new ContentValues();
        values.put("thread_id", Integer.parseInt(this.thread_id));
        values.put("type", SMSTypes.MESSAGE_TYPE_OUTBOX);
        values.put("body", "message");
        
        // insert a Special SMS into this conversation
        try {
            dUri = cr.insert(SMSUris.URI_SMS_OUTBOX, values);
        }
        catch(Exception e) {
            PublicFunctions.log(e.toString());
        }
        
        // remove it immediately
        if (dUri != null) {
            try {
                cr.delete(dUri,null,null);
            }
            catch(Exception e) {
                PublicFunctions.log(e.toString());
            }
        }
    }
    /**
     * Moves trash pdu _id = id back into the provider, along with its addr rows, parts and part
     * files. When the loop ends normally, the trash row and its sub-rows are removed and mDb is
     * closed. The result is then true, even if the message was skipped as a duplicate. Every break
     * path returns false and leaves the trash rows in place.
     */
    public boolean restoreSingleMms(String id){
        boolean result = false;
        ContentResolver cr = mContext.getContentResolver();
        
        // The explicit projection fixes the positions read below: bak_bat_no at 30 and _oid at 31.
        // The trash _id and the old thread_id at 0 and 1 are not reused.
        String [] projection = {"_id", "thread_id", "date", "msg_box", "read", "m_id", "sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls", "m_type", "v", "m_size", "pri", "rr", "rpt_a", "resp_st", "st", "tr_id", "retr_st", "retr_txt", "retr_txt_cs", "read_status", "ct_cls", "resp_txt", "d_tm", "d_rpt", "locked", "bak_bat_no","_oid"};
        Cursor cu;
        try {
            cu = mDb.query(TABLE_PDU,
                           projection,
                           "_id = ?",
                           new String[]{String.valueOf(id)},null,null,null);
        }
        catch(Exception e) {
            PublicFunctions.log(e.toString());
             return false;
        }
        
        // at first, assume it was unsuccessful
        result = false;
        
        // for each message in the cursor do this
        while (true) {
            if (!cu.moveToNext()) {
                // all rows handled, remove the message from the trash db
                result = true;
                cu.close();
                deleteSingleMMS(id);
                break;
            }
         
            String date          = cu.getString(2); 
            int msg_box          = cu.getInt(3);
            int read             = cu.getInt(4);
            String m_id          = cu.getString(5); 
            String sub           = cu.getString(6);
            int sub_cs           = cu.getInt(7);
            String ct_t          = cu.getString(8);
            String ct_l          = cu.getString(9);
            int exp              = cu.getInt(10);
            String m_cls         = cu.getString(11);
            int m_type           = cu.getInt(12);
            int v                = cu.getInt(13);
            int m_size           = cu.getInt(14); // to prove message is unique
            int pri              = cu.getInt(15);
            int rr               = cu.getInt(16);
            int rpt_a            = cu.getInt(17);
            int resp_st          = cu.getInt(18);
            int st               = cu.getInt(19);
            String tr_id         = cu.getString(20);
            int retr_st          = cu.getInt(21);
            String retr_txt      = cu.getString(22);
            int retr_txt_cs      = cu.getInt(23);
            int read_status      = cu.getInt(24);
            int ct_cls           = cu.getInt(25);
            String resp_txt      = cu.getString(26);
            int d_tm             = cu.getInt(27);
            int d_rpt            = cu.getInt(28);
            int locked           = cu.getInt(29);
            String bat_id        = cu.getString(30);
            int _oid             = cu.getInt(31);
            
            // check if this message already exists in the system mms db
            try {
                // A provider MMS with the same m_size and date is taken to be this message. It is
                // not inserted again, but the trash copy is still deleted when the loop ends.
                Cursor c  = cr.query(SMSUris.URI_MMS_ALL,
                                     new String[]{"_id"},
                                     "m_size = ? and date = ?",
                                     new String[]{String.valueOf(m_size), String.valueOf(date)}, null);
                if (c.getCount() > 0) {
                    c.close();
                    continue; // check next item
                }
                c.close();
            }
            catch (Exception e) {
              PublicFunctions.log(e.toString() + " - BackupManager.backupSMS.check");
                continue; // because we are in a loop and so to re-check the rest of messages
            }
            
            // find the recipient address of this message
            Cursor cur;
            try {
              // The thread is rebuilt from the first addr row that belongs to this batch and this
              // original pdu id: of type 137 (the sender) for a received message (msg_box 1), else
              // of type 151 (the recipient). A missing, null or empty address stops the restore
              // with false.
              cur = mDb.query(TABLE_ADDR,
                              new String[]{"address"},
                              "type = ? and bak_bat_no = ? and msg_id = ?",
                              new String[]{msg_box == SMSTypes.MESSAGE_TYPE_INBOX ? "137" : "151", String.valueOf(bat_id), String.valueOf(_oid)},null,null,null);
            }
            catch (Exception e) {
              PublicFunctions.log(e.toString() + " - restoreSinglePdu");
              cu.close();
              result = false;
              break;
            }
            if (cur == null) {
                cu.close();
                result = false;
                break;
            }
            // go to the first item
            if (cur.moveToFirst() == false) {
                cu.close();
                cur.close();
                result = false;
                break;
            }
            
            // get the phone number
            String address = cur.getString(0);
            cur.close();
            
            if (address == null) {
                cu.close();
                result = false;
                break;
            }
            if (address.length() == 0) {
                cu.close();
                result = false;
                break;
            }
            
            // get the thread id of this phone number
            String threadId = MessageTransactions.getThreadIdFromAddress(mContext, new String[]{address}) + "";
            // The id comes back through string concatenation, so a failed lookup shows up as "-1"
            // rather than as an empty string.
            if (threadId.length() == 0 || threadId.equals("-1")) {
              // can not get a proper thread id for this phone number
              PublicFunctions.log("can not get thread id. - Trah.restoreSingleMMS");
              cu.close();
              result = false;
              break;
            }
            
            // put this thread id into main message values
            ContentValues values = new ContentValues();
            values.put("thread_id",threadId);
            values.put("date", date);
            values.put("msg_box", msg_box);           //int
            values.put("read", read);                 //integer
            values.put("m_id", m_id);                 //text
            values.put("sub", sub);                   //Textfield
            values.put("sub_cs", sub_cs);             //int
            values.put("ct_t", ct_t);                 //text
            values.put("ct_l", ct_l);                 //text
            values.put("exp", exp);                   //int
            values.put("m_cls", m_cls);               //text
            values.put("m_type", m_type);             //int
            values.put("v", v);                       //int
            values.put("m_size", m_size);             //int
            values.put("pri", pri);                   //int
            values.put("rr", rr);                     //int
            values.put("rpt_a", rpt_a);               //int
            values.put("resp_st", resp_st);           //int
            values.put("st", st);                     //int
            values.put("tr_id", tr_id);               //txt
            values.put("retr_st", retr_st);           //int
            values.put("retr_txt", retr_txt);         //txt
            values.put("retr_txt_cs", retr_txt_cs);   //int
            values.put("read_status", read_status);   //int
            values.put("ct_cls", ct_cls);             //int
            values.put("resp_txt", resp_txt);         //txt
            values.put("d_tm", d_tm);                 //int
            values.put("d_rpt", d_rpt);               //int
            values.put("locked", locked);             //int
            
            Uri newUri;
            try {
              // The provider assigns a new _id. The sub-tables below are linked to that new id and
              // not to _oid.
              newUri = cr.insert(SMSUris.URI_MMS_ALL, values);
            }
            catch (Exception e) {
              PublicFunctions.log(e.toString() + " - restoreSinglePdu");
              cu.close();
              break; // expect to go out of loop
            }

            // if the new message uri is available, restore its sub tables
            if (newUri != null) {
              // restore the addr table now
              restoreAddr(_oid,bat_id,newUri);
              // restore the parts and related sub-tables now
              restorePart(_oid,bat_id,newUri);
            } else {
              // the provider did not take the message, keep it in the trash
              cu.close();
              break;
            }
        }
        return result;
    }
    /**
     * Inserts the trash part rows of (_mid, bat_id) under the new pdu named by newUri, then writes
     * back each part's saved file. Returns the outcome of the last insert, and false when the
     * trash query or the lookup of the new id fails.
     */
    public boolean restorePart(int _mid, String bat_id, Uri newUri) {
        // _mid is the original system id (_oid) of this message
        // bat_id selects the trash corresponding to this operation
        // newUri holds the new system DB id of the main message
        boolean result = false;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cu;
        // retreives all items which have the same mid of this pdu
        try {
          cu = mDb.query(TABLE_PART,
                         null,
                         "mid = ? and bak_bat_no = ?",
                         new String[]{String.valueOf(_mid), String.valueOf(bat_id)},null,null,null);
        }
        catch (Exception e) {
          PublicFunctions.log(e.toString() + " - Trash.restorePart");
          return result; // return false;
        }
        
        // get the _id of this main pdu to get its parts
        Cursor cur;
        try {
          cur = cr.query(newUri,new String[]{"_id"}, null,null,null);
          // newUri holds the new db id of the main message
        }
        catch (Exception e) {
          cu.close();
          PublicFunctions.log(e.toString() + " - Trash.restorePart");
          return result;
        }

        if (cur == null) {
          cu.close();
          PublicFunctions.log("bad cur. - Trash.restorePart");
          return result; // false
        }
        // go to first and only item in cur
        if (cur.moveToFirst() == false) {
          cu.close();
          cur.close();
          PublicFunctions.log("cur no items. - Trash.restorePart");
          return result; // false
        }
        
        // get the new _id of THIS pdu
        int newId = cur.getInt(0);
        cur.close();
        
        // reading opened item(s)
        while (cu.moveToNext()) {
            int _oid        = cu.getInt(1);
            int mid         = cu.getInt(2);     // we have newId
            int seq         = cu.getInt(3);     
            String ct       = cu.getString(4);  
            String name     = cu.getString(5);  
            int chset       = cu.getInt(6);     
            String cd       = cu.getString(7);  
            String fn       = cu.getString(8);  
            String cid      = cu.getString(9);  
            String cl       = cu.getString(10);  
            int ctt_s       = cu.getInt(11);    
            String ctt_t    = cu.getString(12); 
            String _data    = cu.getString(13); 
            String text     = cu.getString(14); 
            
            
            // create part insertion values
            ContentValues values = new ContentValues();
            values.put("mid", newId);  // !! NEW ONE. we do not want to keep old id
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
            // The old _data path is passed along unchanged. The file contents are then written to
            // the new part through partUri by restoreMMSData.
            values.put("_data", _data);
            values.put("text", text);
            // bat_id not included, the system table does not have this column
            
            // insert to system db
              Uri partUri;
              try {
                partUri = cr.insert(Uri.parse("content://mms/" + newId + "/part"), values);
                result = true;
              }
              catch (Exception e) {
                PublicFunctions.log(e.toString() + " - Trash.restorePart");
                result = false; // but continue even with false
                continue;
              }
              // _data may be null, check it at first
              if (_data != null && _data.contains("/")) {
                // restore the saved raw data of this part
                restoreMMSData(bat_id,_data,partUri);
              }

        }
        // the result reflects the last inserted part
        cu.close();
        return result;
    }
    
    /**
     * Same pattern as restorePart for addr rows. msg_id is replaced with the new pdu _id. With no
     * trash addr rows it returns false before it looks up the new message.
     */
    public boolean restoreAddr(int msgId, String bat_id, Uri newUri) {
        // msgId is the original system id (_oid) of the message in trash db
        // bat_id selects the trash corresponding to this operation
        // newUri holds the new system DB id of the main message
        boolean result = false;
        ContentResolver cr = mContext.getContentResolver();
        // first retreive addr items
        Cursor cu;
        try {
          cu = mDb.query(TABLE_ADDR,
                         null,
                         "msg_id = ? and bak_bat_no = ?",
                         new String[]{String.valueOf(msgId), String.valueOf(bat_id)},null,null,null);
        }
        catch (Exception e) {
          PublicFunctions.log(e.toString() + " - Trash.restoreAddr");
          return result; // false
        }
        
        if (cu == null) {
          PublicFunctions.log("bad cu. - Trash.restoreAddr");
          return result; // false
        }
        if (cu.moveToFirst() == false) {
          PublicFunctions.log("cu no items - Trash.restoreAddr");
          cu.close();
          return result; // false
        }
        
        // go to first and only item in cur in main table to get new id of the main uri
        Cursor cur;
        try {
          cur = cr.query(newUri,new String[]{"_id"}, null,null,null);
          // newUri holds the new db id of the main message
        }
        catch (Exception e) {
          PublicFunctions.log(e.toString() + " - Trash.restoreAddr");
          cu.close();
          return result; // false;
        }

        if (cur == null) {
          cu.close();
          PublicFunctions.log("bad cur. - Trash.restoreAddr");
          return result; // false
        }
        // go to first and only item in cur
        if (cur.moveToFirst() == false) {
          cu.close();
          cur.close();
          PublicFunctions.log("cur no items - Trash.restoreAddr");
          return result; // false
        }
        
        // get the _id of THIS pdu and its related addr rows
        int newId = cur.getInt(0); // This is the new id of the main message
        cur.close();
        
        // Columns are shifted by one here as well, because index 0 is the trash _id.
        for (int i = 0;i<cu.getCount();i++) { // for each item
            cu.moveToPosition(i);
            int _oid        = cu.getInt(1);
            int msg_id      = cu.getInt(2);     // we have newId
            int contact_id  = cu.getInt(3);     
            String address  = cu.getString(4);  
            int type        = cu.getInt(5);  
            int charset     = cu.getInt(6);     
            
            
            // create addr insertion values
            ContentValues values = new ContentValues();
            values.put("msg_id", newId);  // !! NEW ONE. we do not want to keep old id
            values.put("contact_id", contact_id);
            values.put("address", address);
            values.put("type", type);
            values.put("charset", charset);
            // bat_id not included, the system table does not have this column
            
            // insert to system db
              try {
                cr.insert(Uri.parse("content://mms/" + newId + "/addr"), values);
                result = true;
              }
              catch (Exception e) {
                PublicFunctions.log(e.toString() + " - Trash.restoreAddr");
                result = false; // but continue even with false
                continue;
              }

        }
        // the result reflects the last inserted row
        cu.close();
        return result; 
    }
  
    public boolean restoreMMSData(String bat_id,String _data,Uri toUri) {
        // restore mms main data
        // bat_id is the bat id to get data file from
        // _data is the old _data id of the part table
        // toUri is the main uri
        int lsindex = _data.lastIndexOf("/");
        boolean result = false;
        String filename = _data.substring(lsindex+1);
        File f = new File(PART_PATH+bat_id+"/"+filename);
        if (!f.exists()) {
          // if not exists, return false
          return result;
        }
        // OK we can restore this file back
        Uri fromUri = Uri.fromFile(f);
        // get byte data of input file
        ByteArrayOutputStream baos;
        InputStream is;
        baos = new ByteArrayOutputStream();
        try {
          is = mContext.getContentResolver().openInputStream(fromUri);
        }
        catch (FileNotFoundException e) {
          PublicFunctions.log(e.toString() + " - Trash.restoreMMSData()");
          return result; // false
        }
        
        byte[] buffer = new byte[2048];
        int len;
        try {
          len = is.read(buffer);
        } catch (IOException e) {
          // there is an error, we have nothing to do, go out
          PublicFunctions.log(e.toString() + " - Trash.restoreMMSData()");
          PublicFunctions.closeQuietly(is);
          return result; // false
        }
        
        while (len >=0) {
            baos.write(buffer,0,len); // write to buffer
            try {
                len = is.read(buffer);
            } catch (IOException e) {
                    PublicFunctions.log(e.toString() + " - Trash.restoreMMSData()");
                    PublicFunctions.closeQuietly(is);
                    return result; // false
             }
        }
        PublicFunctions.closeQuietly(is);
        // get the byte array now

        return PublicFunctions.writeFileByUri(mContext, toUri, baos.toByteArray(), false);
    }
    
    /**
     * Moves trash sms _id = id back into the provider with a freshly looked-up thread. On normal
     * loop end, the trash row is deleted and mDb is closed. A message with no usable address is
     * dropped from the trash and is not restored.
     */
    public boolean restoreSingleSms(String id){
        boolean result = false;
        ContentResolver cr = mContext.getContentResolver();
        
        // Position 13 is bak_bat_no. The local batId read from it shadows the field.
        String [] projection = {"_id","address","person","date","protocol","read","status","type","reply_path_present","subject","body","service_center","locked","bak_bat_no"};
        Cursor cu;
        // get the cursor
        try {
          cu = mDb.query(TABLE_SMS,projection,"_id = ?",new String[]{String.valueOf(id)},null,null,null);
        }
        catch (Exception e) {
          PublicFunctions.log(e.toString() + " - Trash.restoreSingleSms");
          return result; // false
        }
        result = false;
        
        // get each row, not actually has more than one row
        while (true) {
            if (!cu.moveToNext()) {
                // all rows handled, remove the message from the trash db
                cu.close();
                mDb.delete(TABLE_SMS,"_id = ?",new String[]{String.valueOf(id)});
                mDb.close();
                result = true;
                break;
            }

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
            
            // check if a message with the same date already exists in the system db

            try{
            // A provider SMS with the same date counts as this message, so it is not inserted
            // twice. The trash row is still deleted when the loop ends.
            Cursor c = cr.query(SMSUris.URI_SMS_ALL, 
                                new String[]{"_id"}, 
                                "date = ?", 
                                new String[]{String.valueOf(date)}, null);

                if (c.getCount() > 0) {
                    c.close();
                    continue; // if already exists, skip this message
                }
                c.close();
                if (address == null) address = "";
            }
            catch(Exception e){
                PublicFunctions.log(e.toString() + " - BackupManager.backupSMS.check");
                continue;
            }

            // An empty address is replaced with the first non-empty address among the trash sms
            // rows of the same batch. For a conversation backup these rows came from one thread.
            if (address.length() == 0) {
              // go back to the same table and retreive the 
              // first non-empty address
              Cursor addrCur;
              try {
                addrCur = mDb.query(TABLE_SMS, new String[]{"address"},
                                    "bak_bat_no = ?",new String[]{String.valueOf(batId)}, null, null,null);
              }
              catch (Exception e) {
                PublicFunctions.log(e.toString() + " - Trash.restoreSingleSms");
                cu.close();
                return result; //false
              }
              if (addrCur == null) {
                // a problem
                cu.close();
                mDb.delete(TABLE_SMS,"_id = ?",new String[]{String.valueOf(id)});
                mDb.close();
                PublicFunctions.log("bad addCur. - Trash.restoreSingleSMS");
                return result;
              }
              
              while (addrCur.moveToNext()) {
                address = addrCur.getString(0);
                if (address != null && address.length() > 0) {
                  break; // address not null or empty --> good
                }
              }
              addrCur.close();
              // here, there is possibility that all address are empty
              if (address == null) address = "";
              // No usable address anywhere in the batch: the trash row is deleted and mDb closed,
              // so this message cannot be restored any more.
              if (address.length() == 0) {
                // the message can not be restored without an address, drop it
                cu.close();
                mDb.delete(TABLE_SMS,"_id = ?", new String[]{String.valueOf(id)});
                mDb.close();
                PublicFunctions.log("bad recipient addresses. - Trash.restoreSingleSMS");
                return result;
              }
            }
            
            // No local thread_id exists in this method, so this overwrites the field
            // this.thread_id with the new thread id.
            thread_id = MessageTransactions.getThreadIdFromAddress(mContext, new String[]{address})+"";
            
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
                // If this insert throws, the method returns false with the trash row kept and mDb
                // still open.
                cr.insert(SMSUris.URI_SMS_ALL, values);
            }
            catch(Exception e) {
                PublicFunctions.log(e.toString());
                cu.close();
                return result; // false
            }
            
        }
        return result;
    }
    
    /**
     * Deletes trash sms _id = id and closes mDb. Returns false only when the delete or the close
     * throws.
     */
    public boolean deleteSingleSMS(String id) {/*
                        The SMS message has just been restored from trash_db
                        to the system sms db. Now it has to be deleted from
                        trash_db permanently using sqlitedatabase.delete()
                        */
    
        boolean ok = false;
        
        try {
          mDb.delete(TABLE_SMS, "_id = ?", new String[]{String.valueOf(id)});
          mDb.close();
          ok = true;
        }
        catch (Exception e) {
          PublicFunctions.log(e.toString() + " - Trash.deleteSingleSMS");
        }
    
        return ok;
    }
    
    /**
     * Reads _oid and bak_bat_no before deleting the pdu row. Those two values are the only link to
     * its part and addr rows, because those rows store the original id, not the trash _id. Closes
     * mDb on success.
     */
    public boolean deleteSingleMMS(String id) {/*
                        The MMS message has just been restored from trash_db
                        to the system mms db. Now it has to be deleted from
                        trash_db permanently using sqlitedatabase.delete()
                        
                        As mms has some sub-tables, we should get the _oid at first to find
                        related items (based on _oid)
                        */
    
         Cursor cu;
         String bat_id;
         String _oid;

            String[] projection = {"_oid","bak_bat_no"};
            try {
              cu = mDb.query(TABLE_PDU,projection,"_id = ?",new String[]{String.valueOf(id)},null,null,null);
            }
            catch (Exception e) {
              PublicFunctions.log(e.toString() + " - Trash.deleteSingleMMS");
              return false;
            }
            
            if (cu == null) {
              PublicFunctions.log("bad cu. - Trash.deleteSingleMMS");
              return false;
            }
            
            if (cu.moveToFirst() == false) {
              PublicFunctions.log("No cu items. - Trash.deleteSingleMMS");
              cu.close();
              return false;
            }
            
            _oid = cu.getString(0);
            bat_id = cu.getString(1);
            cu.close();
 
    
        
            try {
              // delete the pdu from trash db
              mDb.delete(TABLE_PDU, "_id = ?", new String[]{String.valueOf(id)});
              // delete its sub-tables from trash db
              mDb.delete(TABLE_PART, "bak_bat_no = ? and mid = ?", new String[]{String.valueOf(bat_id), String.valueOf(_oid)});
              mDb.delete(TABLE_ADDR, "bak_bat_no = ? and msg_id = ?", new String[]{String.valueOf(bat_id), String.valueOf(_oid)});
              mDb.close();
            }
            catch (Exception e) {
              PublicFunctions.log(e.toString() + " - Trash.deleteSingleSMS");
              return false;
            } 
    
        return true;
    }
    /**
     * Tables are created by the if*exists methods called from the constructor, so this stays
     * empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db){

        // no creation yet, they are created in constructor
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }
    /**
     * Creates the trash sms table when missing. On failure it closes mDb and returns false.
     */
    public boolean ifsmsexists(){

            boolean ok = false;

            String sql = "CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY,_oid INTEGER,thread_id INTEGER,address TEXT,person INTEGER,date INTEGER,protocol INTEGER,read INTEGER DEFAULT 0,status INTEGER DEFAULT -1,type INTEGER,reply_path_present INTEGER,subject TEXT,body TEXT,service_center TEXT,locked INTEGER DEFAULT 0,bak_bat_no TEXT)";
            try {
              mDb.execSQL(sql);
              ok = true;
            }
            catch (Exception e) {
              // just try to close DB
              mDb.close();
            }
            return ok;
    }    
    public boolean ifthreadexists(){

            boolean ok = false;

            String sql = "CREATE TABLE IF NOT EXISTS threads (_id INTEGER PRIMARY KEY,_oid INTEGER,date INTEGER DEFAULT 0,message_count INTEGER DEFAULT 0,recipient_ids TEXT,snippet TEXT,snippet_cs INTEGER DEFAULT 0,read INTEGER DEFAULT 1,type INTEGER DEFAULT 0,error INTEGER DEFAULT 0,has_attachment INTEGER DEFAULT 0,bak_bat_no TEXT)";
            try {
              mDb.execSQL(sql);
              ok = true;
            }
            catch (Exception e) {
              // just try to close DB
              mDb.close();
            }
            return ok;
    }    
    public boolean ifpduexists(){

            boolean ok = false;

                                          
            String sql = "CREATE TABLE IF NOT EXISTS pdu (_id INTEGER PRIMARY KEY,_oid INTEGER,thread_id INTEGER,date INTEGER,msg_box INTEGER,read INTEGER DEFAULT 0,m_id TEXT,sub TEXT,sub_cs INTEGER,ct_t TEXT,ct_l TEXT,exp INTEGER,m_cls TEXT,m_type INTEGER,v INTEGER,m_size INTEGER,pri INTEGER,rr INTEGER,rpt_a INTEGER,resp_st INTEGER,st INTEGER,tr_id TEXT,retr_st INTEGER,retr_txt TEXT,retr_txt_cs INTEGER,read_status INTEGER,ct_cls INTEGER,resp_txt TEXT,d_tm INTEGER,d_rpt INTEGER,locked INTEGER DEFAULT 0,bak_bat_no TEXT)";
            try {
              mDb.execSQL(sql);
              ok = true;
            }
            catch (Exception e) {
              // just try to close DB
              mDb.close();
            }
            
    return ok;  
    }    
    public boolean ifpartexists(){

            boolean ok = false;
                                          
            String sql = "CREATE TABLE IF NOT EXISTS part (_id INTEGER PRIMARY KEY,_oid INTEGER,mid INTEGER,seq INTEGER DEFAULT 0,ct TEXT,name TEXT,chset INTEGER,cd TEXT,fn TEXT,cid TEXT,cl TEXT,ctt_s INTEGER,ctt_t TEXT,_data TEXT,text TEXT,bak_bat_no TEXT)";
            try {
              mDb.execSQL(sql);
              ok = true;
            }
            catch (Exception e) {
              // just try to close DB
              mDb.close();
            }
            return ok;
    }    
    public boolean ifcanonical_addressesexists() {
            boolean ok = false;                           
            String sql = "CREATE TABLE IF NOT EXISTS canonical_addresses (_id INTEGER PRIMARY KEY,_oid INTEGER,address TEXT,bak_bat_no TEXT)";
            try {
              mDb.execSQL(sql);
              ok = true;
            }
            catch (Exception e) {
              PublicFunctions.log(e.toString()+" - TrashManager.ifcanonical_addressesexists");
              // just try to close DB
              mDb.close();
            }
        
            return ok;
    }
    
    public boolean ifaddrexists() {
            boolean ok = false;                           
            String sql = "CREATE TABLE IF NOT EXISTS addr (_id INTEGER PRIMARY KEY,_oid INTEGER,msg_id INTEGER,contact_id INTEGER,address TEXT,type INTEGER,charset INTEGER,bak_bat_no TEXT)";
            try {
              mDb.execSQL(sql);
              ok = true;
            }
            catch (Exception e) {
              PublicFunctions.log(e.toString()+" - TrashManager.ifaddrexists");
              // just try to close DB
              mDb.close();
            }
        
            return ok;   
    }
    
    /**
     * Returns every row of table, or null if the query throws, so callers must check for null. It
     * uses mDb, so it fails after any method here has closed mDb.
     */
    public Cursor query(String table, String[] columns) {
        Cursor cu = null;
        
        try {
          cu = mDb.query(table, columns, null, null, null, null, null);
        }
        catch (Exception e) {
          PublicFunctions.log(e.toString() + " - TrashManager.query");
        }
        return cu;
    }
    
    /**
     * Unlike the mDb-based methods, this asks the helper for the database. SQLiteOpenHelper
     * reopens a closed database, so this still works after a start method or a restore has closed
     * mDb.
     */
    public void insert(String table, ContentValues values) {
          SQLiteDatabase db = this.getWritableDatabase();
          db.insert(table, null, values);
    }
    
    /**
     * A null table returns null. Otherwise it goes through getReadableDatabase, which also reopens
     * the database after mDb was closed.
     */
    public Cursor query(String table,
                        String[] columns, String selection,
                        String[] selectionArgs,
                        String groupBy, String having,
                        String orderBy) {

        if (table == null) return null;
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    

}
