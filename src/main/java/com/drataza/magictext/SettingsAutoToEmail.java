/*
 * Manages the email auto-forward options: two on/off toggles, a forwarding address edited in a
 * dialog, and two rows that open another screen or a web page. getSettings builds the rows from
 * the current GeneralSettings values. Each click changes GeneralSettings, then replaces that row's
 * map in lstActions and sets adptActions on the list view again so the description shows the new
 * value. Replacing rows in lstActions changes what is displayed only because lstActions and the
 * adapter share one list.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsAutoToEmail extends Activity {
	
    public String strPackageName;

    private ListView lstvActions;
    private List<Map<String, Object>> lstActions;
    private MySimpleAdapter adptActions;
    
    /**
     * Stored per row as "actionFlag" and matched in onItemClick. Here they happen to equal
     * position plus one.
     */
    public static final int SET_AUTOTOEMAIL 		= 1;
    public static final int SET_AUTOTOEMAIL_ADDR	= 2;
    public static final int SET_AUTOTOEMAIL_MTR		= 3;
    public static final int SET_AUTOTOEMAIL_MTR_LIST= 4;
    public static final int SET_AUTOTOEMAIL_HOWITWORKS= 5;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_autoforward_to_email);
        
        lstvActions = (ListView) findViewById(R.id.lst_autoforward_to_email_list);
        lstActions= new ArrayList<Map<String, Object>>();
  	    
  	    lstvActions.setOnItemClickListener(lstvActionsOnClick);
  	    
  	    getSettings();
    }
    
    
    AdapterView.OnItemClickListener lstvActionsOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked row's flag is parsed from its stored Integer the same way the _id is
			// parsed below.
			int lngActionFlag = Integer.parseInt(lstActions.get(position).get("actionFlag").toString());
			Intent intent;
			
			switch (lngActionFlag) {
			
			case SET_AUTOTOEMAIL:
				// Toggles the stored flag, then reads it back so the label reflects what was
				// actually saved. For example, if it was true, false is written, the reread gives
				// false, and the row shows the "off" text.
				boolean blAutoForward = GeneralSettings.autoForwardToMail(SettingsAutoToEmail.this);	
				if (blAutoForward) {
					GeneralSettings.autoForwardToMail(SettingsAutoToEmail.this, false);
				}
				else {
					GeneralSettings.autoForwardToMail(SettingsAutoToEmail.this, true);
				}
				String strAutoForward = SettingsAutoToEmail.this.getString(R.string.str_autoforward_to_email_on);
				if (GeneralSettings.autoForwardToMail(SettingsAutoToEmail.this) == false) {
					strAutoForward = SettingsAutoToEmail.this.getString(R.string.str_autoforward_to_email_off);
				}
				// Builds a fresh map with the row's old _id and flag plus the new description,
				// then swaps it in at the same position.
				Map<String, Object> tmpMap = new HashMap<String, Object>();
	    		tmpMap.put("_id", Integer.parseInt(lstActions.get(position).get("_id").toString()));
	    		tmpMap.put("actionFlag", SET_AUTOTOEMAIL);
	    		tmpMap.put("actionName", SettingsAutoToEmail.this.getString(R.string.str_autoforward_to_email));
	    		tmpMap.put("actionDescr", strAutoForward);
	    		tmpMap.put("check", View.GONE);
	    		lstActions.set(position, tmpMap);
	    		// Setting the same adapter again makes the list view redraw from the changed list.
	    		lstvActions.setAdapter(adptActions);
				break;
				
			case SET_AUTOTOEMAIL_ADDR:
				// Passes the row's position and _id so the dialog callback can rebuild this exact
				// row after saving.
				setAddress(position, Integer.parseInt(lstActions.get(position).get("_id").toString()));
				break;
				
			case SET_AUTOTOEMAIL_MTR:
				// Same read, invert, reread pattern as the auto-forward toggle, applied to the
				// mail-to-reply flag.
				boolean blMailToReply = GeneralSettings.mailToReply(SettingsAutoToEmail.this);	
				if (blMailToReply) {
					GeneralSettings.mailToReply(SettingsAutoToEmail.this, false);
				}
				else {
					GeneralSettings.mailToReply(SettingsAutoToEmail.this, true);
				}
				String strMailToReply = SettingsAutoToEmail.this.getString(R.string.str_autoforward_to_email_mailtoreply_on);
				if (GeneralSettings.mailToReply(SettingsAutoToEmail.this) == false) {
					strMailToReply = SettingsAutoToEmail.this.getString(R.string.str_autoforward_to_email_mailtoreply_off);
				}
				// Change list
				tmpMap = new HashMap<String, Object>();
	    		tmpMap.put("_id", Integer.parseInt(lstActions.get(position).get("_id").toString()));
	    		tmpMap.put("actionFlag", SET_AUTOTOEMAIL_MTR);
	    		tmpMap.put("actionName", SettingsAutoToEmail.this.getString(R.string.str_autoforward_to_email_mailtoreply));
	    		tmpMap.put("actionDescr", strMailToReply);
	    		tmpMap.put("check", View.GONE);
	    		lstActions.set(position, tmpMap);
	    		lstvActions.setAdapter(adptActions);
	    		break;
	    		
			case SET_AUTOTOEMAIL_MTR_LIST:
				// Opens EtrList. Nothing in this row changes on return.
				intent = new Intent(SettingsAutoToEmail.this, EtrList.class);
				SettingsAutoToEmail.this.startActivity(intent);
				break;
				
			case SET_AUTOTOEMAIL_HOWITWORKS:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(GeneralSettings.ST_LINKS_FAQS_ETR));
				SettingsAutoToEmail.this.startActivity(intent);
				break;
			}
		}
	};
	
	/**
	 * Opens a text dialog prefilled with the stored address. Done saves the text and rewrites this
	 * row, and Cancel only dismisses. position and _id are final so the inner listener can use
	 * them after this method returns.
	 */
	public void setAddress(final int position, final int _id) {
		
		LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.simple_text_dialog, null);
		EditText txtb = (EditText) view.findViewById(R.id.txtb_simple_text_dialog);
		txtb.setText(GeneralSettings.autoforwardToMailAddr(SettingsAutoToEmail.this));
		// Puts the cursor after the existing text. For a 5-character address the selection is 5,
		// so typing appends.
		int intSel = txtb.getText().toString().length();
		txtb.setSelection(intSel);
		
		DialogInterface.OnClickListener NOnClick = new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	            dialog.dismiss();
	        }
	    };
	    
	    DialogInterface.OnClickListener YOnClick = new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	// Looks the field up again through the captured view, because the txtb local above
	        	// is not visible to this listener.
	        	EditText txtb = (EditText) view.findViewById(R.id.txtb_simple_text_dialog);
	        	String mailaddr = txtb.getText().toString();
	        	
	        	GeneralSettings.autoforwardToMailAddr(SettingsAutoToEmail.this, mailaddr);
	        	// Reads back the saved value so the row shows what GeneralSettings holds. An empty
	        	// address is replaced by the "no address" text in the row only. This code never
	        	// stores that text.
	        	mailaddr = GeneralSettings.autoforwardToMailAddr(SettingsAutoToEmail.this);
	        	if (mailaddr.length() < 1) mailaddr = SettingsAutoToEmail.this.getString(R.string.str_autoforward_to_email_noaddr);
	        	
	        	// Change list
				String strAddr = mailaddr;
				Map<String, Object> tmpMap = new HashMap<String, Object>();
	    		tmpMap.put("_id", _id);
	    		tmpMap.put("actionFlag", SET_AUTOTOEMAIL_ADDR);
	    		tmpMap.put("actionName", SettingsAutoToEmail.this.getString(R.string.str_autoforward_to_email_addr));
	    		tmpMap.put("actionDescr", strAddr);
	    		tmpMap.put("check", View.GONE);
	    		lstActions.set(position, tmpMap);
	    		lstvActions.setAdapter(adptActions);
	        	
	            dialog.dismiss();
	        }
	    };	    
	    
		// The inflated view becomes the dialog body. Done is the first button and Cancel the
		// second.
		AlertDialog altSave = new AlertDialog.Builder(this).create();
        altSave.setView(view);
        altSave.setTitle(R.string.str_autoforward_to_email_addr);
        altSave.setButton(this.getString(R.string.str_autoforward_done), YOnClick);
    	altSave.setButton2(this.getString(R.string.str_autoforward_cancel), NOnClick);
    	altSave.show();
		
	}
    
    /**
     * Rows in order: auto-forward toggle (0), address (1), mail-to-reply toggle (2), reply list
     * (3), how-it-works link (4). Descriptions for the first three reflect the stored values at
     * the moment the screen opens.
     */
    private void getSettings(){
    	int _id = 0;
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	String strAutoForward = getString(R.string.str_autoforward_to_email_on);
    	if (GeneralSettings.autoForwardToMail(SettingsAutoToEmail.this) == false) {
    		strAutoForward = getString(R.string.str_autoforward_to_email_off);
    	}
    	Map<String, Object> map = new HashMap<String, Object>();
    	
		map.put("_id", _id++); 
		map.put("actionFlag", SET_AUTOTOEMAIL);
		map.put("actionName", getString(R.string.str_autoforward_to_email));
		map.put("actionDescr", strAutoForward);
		map.put("check", View.GONE);
		list.add(map);
    	    	
		String strAddr = GeneralSettings.autoforwardToMailAddr(SettingsAutoToEmail.this);
    	// An empty stored address shows the "no address" text instead of a blank description.
    	if (strAddr.length() < 1) strAddr = getString(R.string.str_autoforward_to_email_noaddr);
		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_AUTOTOEMAIL_ADDR);
		map.put("actionName", getString(R.string.str_autoforward_to_email_addr));
		map.put("actionDescr", strAddr);
		map.put("check", View.GONE);
		list.add(map);
    	    	
    	String strMailToReply = getString(R.string.str_autoforward_to_email_mailtoreply_on);
    	if (GeneralSettings.mailToReply(SettingsAutoToEmail.this) == false) {
    		strMailToReply = getString(R.string.str_autoforward_to_email_mailtoreply_off);
    	}
		map = new HashMap<String, Object>();
		map.put("_id", _id); 
		map.put("_id", _id++);
		map.put("actionFlag", SET_AUTOTOEMAIL_MTR);
		map.put("actionName", getString(R.string.str_autoforward_to_email_mailtoreply));
		map.put("actionDescr", strMailToReply);
		map.put("check", View.GONE);
		list.add(map);
    	    		
		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_AUTOTOEMAIL_MTR_LIST);
		map.put("actionName", getString(R.string.str_autoforward_to_email_mailtoreply_list));
		map.put("actionDescr", getString(R.string.str_autoforward_to_email_mailtoreply_list_desc));
		map.put("check", View.GONE);
		list.add(map);
    	    		

		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_AUTOTOEMAIL_HOWITWORKS);
		map.put("actionName", getString(R.string.str_autoforward_to_email_howitworks));
		map.put("actionDescr", getString(R.string.str_autoforward_to_email_howitworks_desc));
		map.put("check", View.GONE);
		list.add(map);
    	    		

    	// Paired by index with intDisplays, exactly as in the main settings list, and sharing the
    	// same row layout.
    	String[] strStrings = {"actionName",
    						   "actionDescr",
    						   "check"
    						   };
    	int[] intDisplays = { R.id.txtv_setting_name,
    						  R.id.txtv_setting_descr, 
    						  R.id.chb_setting_check
    						  };
    	
    	// The click handlers edit lstActions in place, so it must be the very list passed to the
    	// adapter.
    	lstActions= list;
    	adptActions = new MySimpleAdapter(this,
    			  							list,
    			  						    R.layout.settings_item,
    			  						    strStrings,
    			  						    intDisplays
    			  						  );
  	    
  	    try {
  	    	lstvActions.setAdapter(adptActions);
  	    }
  	    catch(Exception e) {
  	    	PublicFunctions.log(e.toString() + " - Settings.getList");
  	    	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
  	    }

    }

}
