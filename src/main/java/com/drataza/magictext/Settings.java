/*
 * Shows a fixed menu of settings rows and sends each tap to another screen, a web page, the share
 * screen or an external plugin activity. getSettings builds one map per row, stores the list in
 * lstActions and hands the same list to MySimpleAdapter, so a clicked position indexes the map
 * drawn in that row. onItemClick reads that map's "actionFlag" and switches on it against the SET_
 * constants. onCreate must attach the click listener and call getSettings after the list view is
 * found, because getSettings sets the adapter on it.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings extends Activity {
	
    public String strPackageName;

    private ListView lstvActions;
    /**
     * The same list object given to adptActions, so the click position picks the map shown in that
     * row.
     */
    private List<Map<String, Object>> lstActions;
    private MySimpleAdapter adptActions;
    
    /**
     * Each row stores one of these in its "actionFlag", and onItemClick matches on them. They are
     * not row positions: SET_AUTO_FORWARD is 6 but sits at position 4. Values must stay distinct
     * or two rows run the same action.
     */
    public static final int SET_ABOUT 				= 1;
    public static final int SET_HELP				= 2;
    public static final int SET_SHARE				= 3;
    public static final int SET_NOTIFY				= 4;
    public static final int SET_AUTO_FORWARD		= 6;
    public static final int SET_PURCHASE			= 7;
    public static final int SET_SUPPORT_US			= 8;
    public static final int SET_USAGE				= 9;
    public static final int SET_APPLICATION			= 10;
    public static final int SET_MSGCOUNTER			= 11;


    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings);
        
        lstvActions = (ListView) findViewById(R.id.lst_setting_list);
  	    // Placeholder only: getSettings replaces it with the list the adapter actually shows.
  	    lstActions= new ArrayList<Map<String, Object>>();
  	    
  	    lstvActions.setOnItemClickListener(lstvActionsOnClick);
  	    
  	    getSettings();
    }
    
    
    AdapterView.OnItemClickListener lstvActionsOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The flag is put in the map as an Integer and read back through toString and
			// parseInt. For example, position 6 holds SET_MSGCOUNTER, so parsing gives 11 and
			// launchMsgCounter runs. A flag missing from the switch does nothing.
			int lngActionFlag = Integer.parseInt(lstActions.get(position).get("actionFlag").toString());
			Intent intent;
			switch (lngActionFlag) {
			
			case SET_ABOUT:
				intent = new Intent(Settings.this, About.class);
				Settings.this.startActivity(intent);
				break;
				
			case SET_HELP:
				// Opens the FAQ address from GeneralSettings with ACTION_VIEW, so whichever
				// installed app handles that URI shows it.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(GeneralSettings.ST_LINKS_FAQS));
				Settings.this.startActivity(intent);
				break;
				
			case SET_SHARE:
				// Opens Threading with the share text as a prefilled message body under
				// Threading.SMS_NEW_BODY_KEY.
				Bundle extras = new Bundle();
				extras.putString(Threading.SMS_NEW_BODY_KEY, Settings.this.getString(R.string.str_about_share_statement));
				intent = new Intent(Settings.this, Threading.class);
				intent.putExtras(extras);
				Settings.this.startActivity(intent);
				break;
				
			case SET_NOTIFY:
				intent = new Intent(Settings.this, SettingNotifier.class);
				Settings.this.startActivity(intent);
				break;
				
			case SET_APPLICATION:
				intent = new Intent(Settings.this, SettingApplication.class);
				Settings.this.startActivity(intent);
				break;
				
			case SET_MSGCOUNTER:
				Settings.this.launchMsgCounter();
				break;
				
			case SET_PURCHASE:
				intent = new Intent(Settings.this, AccountInfo.class);
				Settings.this.startActivity(intent);
				break;
				
			case SET_AUTO_FORWARD:
				intent = new Intent(Settings.this, SettingsAutoToEmail.class);
				Settings.this.startActivity(intent);
				break;

			// Last case, so control leaves the switch without a break.
			case SET_SUPPORT_US:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(GeneralSettings.ST_LINKS_DONATE));
				Settings.this.startActivity(intent);
			}		
		}
	};
	
	/**
	 * Targets the plugin by explicit component and action. If no such activity exists,
	 * startActivity throws ActivityNotFoundException, which the generic catch logs before offering
	 * the download dialog. The result is true on both paths.
	 */
	private boolean launchMsgCounter() {
		try {
			Intent intent = new Intent();  
			ComponentName cn = new ComponentName( "com.drataza.plugin_msgcounter",
												  "com.drataza.plugin_msgcounter.Main");
			intent.setComponent(cn);
			intent.setAction("com.drataza.plugin.msgcounter.MSG_COUNTER");
        	startActivity(intent);
		}
		catch (Exception e1) {
			PublicFunctions.log(e1.toString() + " - SMSActionsDetails - Launch launchMsgCounter");
			// Plugin not installed, offer to download it
			downloadMsgCounter();
		}
		return true;
	}

	/**
	 * Asks whether to fetch the plugin. Yes opens its store listing through ACTION_VIEW on a store
	 * URI, and No only dismisses the dialog.
	 */
	public void downloadMsgCounter() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	Uri uri = Uri.parse("market://details?id=com.drataza.plugin_msgcounter");
	        	Intent it = new Intent(Intent.ACTION_VIEW, uri);
	        	startActivity(it);
	 		}
	    };
	    
	    DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	            // Clicked NO, so do nothing .. just close the dialog.
	        	dialog.dismiss();
	            return;
	        }
	    };
	    
		// setButton and setButton2 are the older AlertDialog calls for the first and second
		// buttons, so the yes listener goes on the first button and the no listener on the second.
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.str_setting_msg_count));
	    dlg.setMessage(getString(R.string.str_setting_msg_count_noplugin));
	    dlg.setButton(this.getString(R.string.str_mainmenu_freesms_y), yesListener);
	    dlg.setButton2(this.getString(R.string.str_mainmenu_freesms_n), noListener);
		dlg.show();
	}
    
    /**
     * Builds the rows in display order: the order of list.add is the order on screen. Each map
     * holds _id (its index), actionFlag, actionName, actionDescr and check. check is always
     * View.GONE and is passed as the value for the checkbox view.
     */
    private void getSettings(){
    	int _id = 0;
    	
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	Map<String, Object> map;
    	
    	map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_ABOUT);
		map.put("actionName", getString(R.string.str_setting_about));
		map.put("actionDescr", getString(R.string.str_setting_about_desc));
		map.put("check", View.GONE);
		list.add(map);
    	    	
		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_HELP);
		map.put("actionName", getString(R.string.str_setting_help));
		map.put("actionDescr", getString(R.string.str_setting_help_desc));
		map.put("check", View.GONE);
		list.add(map);
    	    		
    	    	
		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_SHARE);
		map.put("actionName", getString(R.string.str_setting_share));
		map.put("actionDescr", getString(R.string.str_setting_share_desc));
		map.put("check", View.GONE);
		list.add(map);

    	    	
		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_NOTIFY);
		map.put("actionName", getString(R.string.str_setting_notify));
		map.put("actionDescr", getString(R.string.str_setting_notify_desc));
		map.put("check", View.GONE);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_AUTO_FORWARD);
		map.put("actionName", getString(R.string.str_setting_autoforward));
		map.put("actionDescr", getString(R.string.str_setting_autoforward_desc));
		map.put("check", View.GONE);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_APPLICATION);
		map.put("actionName", getString(R.string.str_setting_application));
		map.put("actionDescr", getString(R.string.str_setting_application_desc));
		map.put("check", View.GONE);
		list.add(map);
    	    		
		
		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_MSGCOUNTER);
		map.put("actionName", getString(R.string.str_setting_msg_count));
		map.put("actionDescr", getString(R.string.str_setting_msg_count_desc));
		map.put("check", View.GONE);
		list.add(map);
		
		
		map = new HashMap<String, Object>();
		map.put("_id", _id); 
		map.put("_id", _id++); 
		map.put("actionFlag", SET_PURCHASE);
		map.put("actionName", getString(R.string.str_setting_purchase));
		map.put("actionDescr", getString(R.string.str_setting_purchase_desc));
		map.put("check", View.GONE);
		list.add(map);
    	    		

		map = new HashMap<String, Object>();
		map.put("_id", _id++); 
		map.put("actionFlag", SET_SUPPORT_US);
		map.put("actionName", getString(R.string.str_setting_supportus));
		map.put("actionDescr", getString(R.string.str_setting_supportus_desc));
		map.put("check", View.GONE);
		list.add(map);
    	    		

    	// Paired by index with intDisplays: actionName fills the name text, actionDescr the
    	// description and check the checkbox. Both arrays must keep the same length and order.
    	String[] strStrings = {"actionName",
    						   "actionDescr",
    						   "check"
    						   };
    	int[] intDisplays = { R.id.txtv_setting_name,
    						  R.id.txtv_setting_descr, 
    						  R.id.chb_setting_check
    						  };
    	
    	// lstActions must point at the same list the adapter gets, or click positions would read
    	// maps other than the ones displayed.
    	lstActions= list;
    	adptActions = new MySimpleAdapter(this,
    			  							list,
    			  						    R.layout.settings_item,
    			  						    strStrings,
    			  						    intDisplays
    			  						  );
  	    
  	    // A failure while attaching the adapter is logged and shown as a long toast rather than
  	    // ending the activity.
  	    try {
  	    	lstvActions.setAdapter(adptActions);
  	    }
  	    catch(Exception e) {
  	    	PublicFunctions.log(e.toString() + " - Settings.getList");
  	    	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
  	    }

    }

}
