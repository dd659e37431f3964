/*
 * Static helpers for message handling. Two methods copy the non-text parts of an MMS out of the
 * provider into files: one writes to the media cache and returns the file paths, the other writes
 * to a given directory and returns a count. Another method resolves a conversation thread id from
 * addresses, and transferToEmail forwards a message body to the configured mail address. Both copy
 * methods query the part table with a raw projection and read each part fully into memory through
 * a 2 KB buffer. Each part is then written with PublicFunctions.writeFile under a name that
 * partFileName reduces to its last path element.
 */
package com.drataza.magictext;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//	This class covers the message related transactions like getting attachment lists, forwarding to e-mail,...

public class MessageTransactions {
	
	// gets a list of attachment urls for each MMS
	public static ArrayList<Map<String, Object>> getMMSAttachmentList(Context context, String msg_id){
		// Becomes null when the query fails or finds no rows, but stays an empty list when every
		// found part is skipped or fails to write.
		ArrayList<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		
		// the projection carries the whole query; quotes in the id are escaped
		String sql = "_id, ct, cl, text from part where mid = '" + String.valueOf(msg_id).replace("'", "''") + "' and seq = '0'; --";
		ContentResolver cr = context.getContentResolver();

		Cursor cu = null;
		try{
			// A failing query leaves cu null, which leads to the null result below.
			cu = cr.query(SMSUris.URI_MMS_PART, new String[]{sql}, null, null, null);
		}catch(Exception e){
			PublicFunctions.log(e.toString() + " - MessageTransaction.getMMSAttachmentList.getPart");
		}
		
		if (cu != null){
			if (cu.getCount() != 0){
				
		    	int i, partId;
		    	String type, realName, filePath;
		    	for (i = 0; i < cu.getCount(); i++){
		    		cu.moveToPosition(i);
		    		
		    		// Column positions follow the projection: 0 is _id, 1 is ct (content type), 2
		    		// is cl (content location) and 3 is text.
		    		type = cu.getString(1);
		    		realName = partFileName(cu.getString(2));
		    		if (type == null){
		    			PublicFunctions.log("Bad file type. - MessageTransaction.getMMSAttachmentList.getPart");
		    			continue;
		    		}else if (realName == null){
		    			PublicFunctions.log("Bad file name. - MessageTransaction.getMMSAttachmentList.getPart");
		    			continue;
		    		}else {
		    			// Two parts whose locations end in the same file name map to the same
		    			// cache path.
		    			filePath = GeneralSettings.MEDIA_STORAGE_CACHE() + realName;
		    		}

		    		// Plain text parts are not copied; only other content types become files.
		    		if (type.equals("text/plain")){
		    			continue;
		    		}else{
		    			
		    			partId = cu.getInt(0);
		    			Uri partURI = Uri.parse("content://mms/part/" + partId);
		    			
		    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    	    	InputStream is = null;
		    	    	
		    	    	try{
		    	    		is = context.getContentResolver().openInputStream(partURI);
		    	    	}catch( FileNotFoundException e ){
		    	    		PublicFunctions.log(e.toString() + " - MessageTransaction.getMMSAttachmentList.getPart");
		    	    		continue;
		    	    	}
		    	    
		    	    	byte[] buffer = new byte[2048];
		    	    	int len = 0;
		    	    	try{
		    	    		// If the first read fails, this part is dropped; a failure in a later
		    	    		// read keeps the bytes read so far and still writes them.
		    	    		len = is.read(buffer);
		    	    	}catch(IOException e){
		    	    		PublicFunctions.log(e.toString() + " - MessageTransaction.getMMSAttachmentList.getPart");
		    	    		PublicFunctions.closeQuietly(is);
		    	    		continue;
		    	    	}
		    	    	
		    	    	// read returns -1 at end of stream, which ends the loop; the whole part is
		    	    	// held in memory before it is written.
		    	    	while (len >= 0){
		    	    		bos.write(buffer, 0, len);
		    	    		try{
		    	    			len = is.read(buffer);
		    	    		}catch (IOException e){
		    	    			PublicFunctions.log(e.toString() + " - MessageTransaction.getMMSAttachmentList.getPart");
		    	    			break;
		    	    		}
		    	    	}
		    	    	PublicFunctions.closeQuietly(is);
		    	    
		    	    	// A failed write only drops this entry; the loop goes on with the next
		    	    	// part.
		    	    	boolean writeOK = PublicFunctions.writeFile(filePath, bos.toByteArray(), false);
		    	    	if (writeOK){
		    	    		Map<String, Object> urimap = new HashMap<String, Object>();
		    	    		urimap.put("attachment", filePath);
		    	    		results.add(urimap);
		    	    	}else {
		    	    		PublicFunctions.log("Failed to write file. " + " - MessageTransaction.getMMSAttachmentList.getPart");
		    	    	}
		    		}
		    	}
				
				cu.close();
			}else{
				PublicFunctions.log("Cursor no items. - MessageTransaction.getMMSAttachmentList.getPart");
				cu.close();
				// Null tells the caller that no parts were found, as opposed to an empty list.
				results = null;
			}
		}else{
			PublicFunctions.log("Bad cursor. - MessageTransaction.getMMSAttachmentList.getPart");
			results = null;
		}
		
		return results;
	}
	
	/**
	 * Returns the number of files written, and 0 when the directory cannot be created. Names are
	 * appended to directory with no separator, so it needs a trailing one, e.g. "/sdcard/mms/" +
	 * "a.jpg".
	 */
	public static int saveMMSAttachment(Context context, String msg_id, String directory){
		int counter = 0;
		File destDir = new File(directory);
		if(destDir.exists() == false){
			try{
				if(destDir.mkdirs() == false){ return 0; }
			}catch(Exception mde){
				return 0;
			}
		}
		// the projection carries the whole query; quotes in the id are escaped
		String sql = "_id, ct, cl, text from part where mid = '" + String.valueOf(msg_id).replace("'", "''") + "' and seq = '0'; --";
		ContentResolver cr = context.getContentResolver();

		Cursor cu = null;
		try{
			// Query errors are swallowed; cu stays null and the count stays 0.
			cu = cr.query(SMSUris.URI_MMS_PART, new String[]{sql}, null, null, null);
		}catch(Exception e){
		}
		
		if(cu != null){
			String type, realName, filePath;
			int partId;
			// moveToNext starts from before the first row, so every row is visited.
			while(cu.moveToNext()){
				type = cu.getString(1);
	    		realName = partFileName(cu.getString(2));
	    		// A missing type or an unusable name skips the part silently.
	    		if (type == null || realName == null){
	    			continue;
	    		}
	    		filePath = directory + realName;
	    		if(type.equals("text/plain")){
	    			continue;
	    		}else{
	    			partId = cu.getInt(0);
	    			Uri partURI = Uri.parse("content://mms/part/" + partId);
	    			
	    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	    	InputStream is = null;
	    	    	
	    	    	try{
	    	    		is = context.getContentResolver().openInputStream(partURI);
	    	    	}catch( FileNotFoundException e ){
	    	    		continue;
	    	    	}
	    	    
	    	    	byte[] buffer = new byte[2048];
	    	    	int len = 0;
	    	    	try{
	    	    		len = is.read(buffer);
	    	    	}catch(IOException e){
	    	    		PublicFunctions.closeQuietly(is);
	    	    		continue;
	    	    	}
	    	    	
	    	    	while (len >= 0){
	    	    		bos.write(buffer, 0, len);
	    	    		try{
	    	    			len = is.read(buffer);
	    	    		}catch (IOException e){
	    	    			break;
	    	    		}
	    	    	}
	    	    	PublicFunctions.closeQuietly(is);
	    	    
	    	    	boolean writeOK = PublicFunctions.writeFile(filePath, bos.toByteArray(), false);
	    	    	if (writeOK){
	    	    		counter++;
	    	    	}
	    		}
			}
			cu.close();
		}
		
		return counter;
	}
	
	// reduces the part's content location to a plain file name, or null if none is left
	private static String partFileName(String contentLocation){
		// Examples: "dir/photo.jpg" gives "photo.jpg"; "", "." and ".." give null, so nothing is
		// written outside the target directory.
		if (contentLocation == null){
			return null;
		}
		String name = new File(contentLocation).getName();
		if (name.length() == 0 || name.equals(".") || name.equals("..")){
			return null;
		}
		return name;
	}
	
	public static long getThreadIdFromAddress(Context context, String[] addresses) {
        // The result is -1 for null or empty addresses, and 0 when the provider returns no cursor
        // or no rows.
        long threadId = -1;
        
        if (addresses == null || addresses.length == 0) {
        	return threadId;
        }
        
        ContentResolver contentResolver = context.getContentResolver();
        Uri threadIdUri = Uri.withAppendedPath(Uri.parse("content://mms-sms/"), "threadID");
        String THREAD_ID = /* Threads */"_id";
        String THREAD_RECIPIENT_QUERY_PARAM = /* Threads */"recipient";

        // construct query params
        Uri.Builder uriBuilder = threadIdUri.buildUpon();
        for (int i = 0; i < addresses.length; i++) {
            // Each address goes through nameCardToNumber and is trimmed before it becomes a
            // parameter.
            uriBuilder.appendQueryParameter(THREAD_RECIPIENT_QUERY_PARAM, PublicFunctions.nameCardToNumber(addresses[i]).trim());
        }

        threadId = 0;
        
        Cursor cursor = contentResolver.query(uriBuilder.build(), new String[] { THREAD_ID }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                    	threadId = cursor.getLong(i);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return threadId;
    }
	
	public static boolean transferToEmail(Context context, String messageBody, String senderNumber, String senderName, ArrayList<Map<String, Object>> attachments){
		
		// Returns false without sending when auto-forward is off or no mail address is set.
		if(GeneralSettings.autoForwardToMail(context) == true){
			
			// eTR features
			String tempBody;
			String[] replyTo = null;
			
			// "$1" in the subject template is replaced with the sender's name.
			String subject = context.getString(R.string.str_autoforward_to_email_mailsubject).replace("$1", senderName);
			String mailTo = GeneralSettings.autoforwardToMailAddr(context);
			
			if(mailTo.length() != 0){
				
				// check whether the user wants eTR features
				if(GeneralSettings.mailToReply(context) == true){
					EtrManager etr = new EtrManager(context);
					// A null result means no reply address is known; the body then gets the
					// "cannot reply" note and replyTo stays null.
					String replyToAddress = etr.getAddress(senderNumber);
					if(replyToAddress == null){
						// if an address can't be found for the number, then just forward the message
						tempBody = messageBody;
						
						tempBody = tempBody + "\n\n" + context.getString(R.string.str_autoforward_to_email_canreply_n);
					}else{
						// if the eTR address can be found, then set it up as a reply to
						tempBody = messageBody;
						replyTo = new String[]{ replyToAddress};
						
						tempBody = tempBody + "\n\n" + context.getString(R.string.str_autoforward_to_email_canreply_y);
					}
				}else {
					// if the user doesn't want eTR features
					tempBody = messageBody;
				}
				
				// The body is prefixed with "Number: <number>" and a blank line; the result is
				// whatever Sendable.autoForwardToMail returns.
				return Sendable.autoForwardToMail(context, new String[] { mailTo }, replyTo, attachments, subject, "Number: " + senderNumber + "\n\n" + tempBody);
				
			}else{
				return false;
			}
		}else {
			return false;
		}
	}
	
}
