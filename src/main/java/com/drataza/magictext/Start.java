/*
 * Launch screen that chooses where the app goes from the version string GeneralSettings stores. An
 * empty stored version opens Join. A version that differs from the current one posts message 0 to
 * the handler, which shows a what's-new dialog that opens SMSList on either OK or cancel. A
 * matching version opens SMSList directly. Any exception is logged and posts message 1, which also
 * opens SMSList, so the user is never left on this screen. Every path that leaves this screen
 * finishes this activity, so Back does not return to it.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class Start extends Activity{	
	ImageView image;	
	String account = "";
	private String wallpaper_w = "";
	private String wallpaper_h = "";
	private String onlineVersion = "";
	private String localVersion = "";
	private String wallPaperAdlink = "";	
	/**
	 * Created with the activity on the main thread, so posted messages run there after onCreate
	 * returns and the dialog is built with a fully created activity. Message 0 shows the dialog
	 * and message 1 goes straight to SMSList.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			final String title, message, buttonTxt;
			final DialogInterface.OnClickListener okOnClick;				
			final DialogInterface.OnCancelListener okOnCancel;
			super.handleMessage(msg);
			if (msg.what == 0)
			{											
				okOnClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {										
						dialog.dismiss();																						
						Intent intent = new Intent(Start.this, SMSList.class);
						startActivity(intent);
						Start.this.finish();											
					}};
				// Cancelling the dialog, for example with Back, takes the same path as the OK
				// button, so every way out of the dialog reaches SMSList.
				okOnCancel = new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();											
						Intent intent = new Intent(Start.this, SMSList.class);
						startActivity(intent);
						Start.this.finish();						
					}};				
				// Called with the current VERSION before the dialog is shown, so it runs whether
				// the user then presses OK or cancels.
				GeneralSettings.version(Start.this, GeneralSettings.VERSION);
				title = Start.this.getString(R.string.str_whatsnew_title);
				message = Start.this.getString(R.string.str_whatsnew_body);
				buttonTxt = Start.this.getString(R.string.str_whatsnew_okbtn);	                	                													
				AlertDialog dlg = new AlertDialog.Builder(Start.this).create();				
				dlg.setTitle(title);
				dlg.setMessage(message);
				dlg.setButton(buttonTxt, okOnClick);						
				dlg.setOnCancelListener(okOnCancel);
				dlg.show();			
			}
			else if (msg.what == 1)
			{
				Intent intent = new Intent(Start.this, SMSList.class);
				startActivity(intent);
				Start.this.finish();				
			}
			
		}			
	};	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);			
	    setContentView(R.layout.start);
	    	    	    		    		    	    	
	    // If reading the stored version throws, the catch block below still sends the user to
	    // SMSList through message 1.
	    try {	    	    		        
        	String version = GeneralSettings.version(this);        	
        	if (version.length() == 0)
        	{
        		Intent intent = new Intent(this, Join.class);
                startActivity(intent);
                this.finish();	                	        
        	}        	
        	else if (!version.equals(GeneralSettings.VERSION) && version.length() > 0)
        	{
        		// The dialog is shown by the handler rather than here, so it is built after
        		// onCreate has finished.
        		handler.sendEmptyMessage(0);
        	}
        	else
        	{
        		Intent intent = new Intent(this, SMSList.class);
		        startActivity(intent);	        
		        this.finish();           	
	        }						
	    }
	    catch(Exception ex)
        {
	    	PublicFunctions.log(ex.toString() + " - Start.task.run");
	    	handler.sendEmptyMessage(1);
        }
	}
	
}
