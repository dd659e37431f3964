/*
 * Shows the app's version and offers three ways to reach the contact, each wired to its own button
 * in onCreate. Email goes through Sendable with the log file attached when it exists. SMS opens
 * the Threading activity addressed to the contact number. The call button dials that same number
 * directly.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class About extends Activity {

	private TextView txtvVersion;
	private Button btnEmailUs, btnTextUs, btnVmUs;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.about);
	 
	        txtvVersion = (TextView) this.findViewById(R.id.txtv_about_version);
	        btnEmailUs = (Button) this.findViewById(R.id.btn_about_contact_email);
	        btnTextUs = (Button) this.findViewById(R.id.btn_about_contact_sms);
	        btnVmUs = (Button) this.findViewById(R.id.btn_about_contact_vm);
	        
	        // The label is the localized prefix, then a colon and a space, then
	        // GeneralSettings.VERSION.
	        txtvVersion.setText(this.getString(R.string.str_about_version)+": "+GeneralSettings.VERSION);
	        btnEmailUs.setOnClickListener(btnEmailUsOnClick);
	        btnTextUs.setOnClickListener(btnTextUsOnClick);
	        btnVmUs.setOnClickListener(btnVmUsOnClick);
	    }
	 
	 View.OnClickListener btnEmailUsOnClick = new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Stays null when no log file exists, so sendMultiple receives null rather than an
	        	// empty list.
	        	ArrayList<Map<String, Object>> attachList = null;
	        	// Attach the log file when one exists
				if(new File(GeneralSettings.LOG_FILE()).exists())
				{
					attachList = new ArrayList<Map<String, Object>>();
					// Each attachment is a one-entry map whose "attachment" key holds the file
					// path.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("attachment", GeneralSettings.LOG_FILE());
					attachList.add(map);
				}
	        	// One recipient, taken from a string resource; the subject and body are passed as
	        	// empty strings.
	        	Sendable.sendMultiple(About.this, 
	        			new String[]{About.this.getString(R.string.str_about_email)}, 
	        			null, attachList, "", "");
	        }
	    };
	 View.OnClickListener btnTextUsOnClick = new View.OnClickListener() {
	        public void onClick(View v) {
	        	Bundle b = new Bundle();
	        	// Threading reads the recipients from its SMS_RECIPIENTS_KEY extra, so the screen
	        	// opens already addressed to the contact number.
	        	b.putString(Threading.SMS_RECIPIENTS_KEY, About.this.getString(R.string.str_about_tel));
				Intent sms = new Intent(About.this, Threading.class);
				sms.putExtras(b);
				About.this.startActivity(sms);
	        }
	    };
	     
	 View.OnClickListener btnVmUsOnClick = new View.OnClickListener() {
	     public void onClick(View v) {
	    	 Uri uri = Uri.parse("tel:"+About.this.getString(R.string.str_about_tel));
	    	 // ACTION_CALL places the call without going through the dialer, which on Android
	    	 // needs the CALL_PHONE permission.
	    	 Intent callSmsIntent = new Intent(Intent.ACTION_CALL, uri);
	    	 About.this.startActivity(callSmsIntent);
	     }
	 };

}
