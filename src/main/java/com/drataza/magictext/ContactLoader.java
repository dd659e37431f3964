/*
 * Looks up a conversation's contact address, ids, name and photo on a new thread and hands the
 * result to a Callback through a Handler. Results go into a map supplied by the caller, keyed by
 * recipient ids, so repeat requests skip the lookup. Mode 1 resolves possibly several recipients
 * from their ids; any other mode resolves one contact from an address. A helper also builds click
 * listeners that open a QuickContactBadge for a phone number.
 */
package com.drataza.magictext;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.QuickContactBadge;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads contact details (address, ids, name, photo) in the background and caches them.
 */
public class ContactLoader {
    /**
     * Receives the loaded contact details.
     */
    public interface Callback {
    	/**
		 * Called on the handler's thread once the contact details are available.
		 * @param contact the contact details, or null if loading failed
		 * @param contactId the recipient ids the details were requested for
		 */
    	public void imageLoaded(Map<String, Object> contact, String contactId);
    }

    /**
     * Returns null on every path; details arrive only through callback. The Handler is created on
     * the calling thread, so that thread needs a Looper, and callback runs there.
     */
    public Map<String, Object> loadContact(final Context context, final int mode, final String recipient_ids, final String address, Map<String, Map<String, Object>> contactCache, final Callback callback) {
    	final Map<String, Map<String, Object>> contactCache_b = contactCache;
		final Handler handler = new Handler() {
            @Override 
            public void handleMessage(Message message) {
                    callback.imageLoaded((Map<String, Object>)message.obj, (recipient_ids+""));
            }
    	};
    	
        // Use the cached contact if there is one
        if (contactCache_b.containsKey(recipient_ids)) {
        	Map<String, Object> contact = contactCache_b.get(recipient_ids);
        	if (contact != null) {
        		handler.sendMessage(handler.obtainMessage(0, contact));
                return null;
        	}
        } 

        new Thread(new Runnable() {
        	public void run() { 
        		try {
                    Map<String, Object> contact = loadContactByContactId(context, mode, recipient_ids, address);
                    if (contact != null) {
                    	// The worker thread writes the cache itself, so a later call with the same
                    	// ids is answered from the map.
                    	contactCache_b.put("" + recipient_ids, contact);
                        handler.sendMessage(handler.obtainMessage(0, contact));
                    } else {
                        handler.sendMessage(handler.obtainMessage(0, null));
                    }
                } catch(Exception ex) {
                	PublicFunctions.log(ex.toString()+" - ContactLoader.loadContactFromContactId");
                    handler.sendMessage(handler.obtainMessage(0,null));
                }       	
            }
          }).start();

          return null;
    }

    /**
     * Builds a map with keys address, contactIds, name and photo; any exception is logged and
     * rethrown wrapped in RuntimeException.
     */
    protected Map<String, Object> loadContactByContactId(Context context, int mode, String recipient_ids, String address) {
    	Map<String, Object> contact = new HashMap<String, Object>();
    	try {	            
            String contactid = "", name = "";
            Bitmap photo = null;
            if (mode == 1) {
		        // contact_info[0] and [1] are comma-separated lists; only the first address and
		        // first id feed address and photo, while contactIds keeps the whole id list.
		        String contact_info[] = ContactSeeker.getAddressesByRecipientIds(context, recipient_ids, 3);
		        if (contact_info != null) {
			        address = contact_info[0].split(",")[0];	
			        contactid = contact_info[1];  

			        // A first id of -1 skips the photo; photo errors are caught here so the rest
			        // of the contact still loads.
			        if (!contactid.split(",")[0].equals("-1")) {								            
				        try {
				        	photo = ContactLoader.this.getContactPhoto(context, Long.parseLong(contactid.split(",")[0]));
				        } catch (Exception ex) {
				        	PublicFunctions.log(ex.toString()+" - ContactLoader.loadContactByContactId.getPhoto");
				        }									            	
				    } 
			        // The count comes from the id list: ids "12,40,7" give name plus "...", while
			        // "12,40" gives the name unchanged.
			        if (contact_info[1].split(",").length > 2) {								            
					    name = contact_info[2] + "...";										
				    } else {						
				    	name = contact_info[2];
				    }
		        } else {
		        	// No match for the ids gives the mass-message display name, with the passed
		        	// address and no ids or photo.
		        	name = context.getString(R.string.str_smslist_massmsg_displayname);
	        	}
            } else {
            	// An empty address is first resolved from the recipient ids; a null address throws
            	// and fails the whole load.
            	if (address.length() == 0) address = ContactSeeker.getSingleAddressBySMSRecipientIds(context, recipient_ids);
            	String contactinfo[] = null;
	        	if (address.length() > 0) contactinfo = ContactSeeker.getSingleIdName(context, null, address.trim());
	        	if (contactinfo != null) {
		            contactid = contactinfo[0];
		            name = contactinfo[1];
		            // Unlike mode 1, a failure to parse the id here is not caught locally and
		            // fails the whole load.
		            if (!contactinfo[2].equals("-1")) {							        			            	
		            	photo = ContactLoader.this.getContactPhoto(context, Long.parseLong(contactinfo[0]));
		            }
		        } 
            }
            contact.put("address", address);
            contact.put("contactIds", contactid);
            contact.put("name", name);
            // photo may be null when no photo was found.
            contact.put("photo", photo);
        } catch(Exception ex) {
        	PublicFunctions.log(ex.toString()+" - ContactLoader.loadContactByContactId");
            throw new RuntimeException(ex);
        }        
        return contact;
    }
    
    /**
     * Gets the contact photo from the phone's data by the contact id.
     * 
     * @param contactId the contact id
     * @return the contact photo, or null if there is none
     */
    public Bitmap getContactPhoto(Context context, long contactId) {
        ContentResolver cr = context.getContentResolver();        
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);               
        if (input == null) {
        	return null; 
        } else {
        	Bitmap photo = BitmapFactory.decodeStream(input);
        	PublicFunctions.closeQuietly(input);
        	return photo;
        }        
    }
    
    /**
     * The listener casts the clicked view to QuickContactBadge, binds it to address with a lazy
     * lookup, uses the small window and raises it above its siblings.
     */
    public View.OnClickListener getQuickAction(final Context context, final String address) {
		View.OnClickListener quickAction = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                QuickContactBadge c = (QuickContactBadge) v;
                c.assignContactFromPhone(address, true);
                c.setMode(ContactsContract.QuickContact.MODE_SMALL);
                c.bringToFront();
            }
		};
		return quickAction;
	}
}
