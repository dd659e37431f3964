/*
 * Shows the stored account's status and expiry by posting the account to the login API on a worker
 * thread. The reply is then rendered on the UI thread through handler. If the account value is too
 * short, onCreate skips the query and prompts the user to register. The worker sends the parsed
 * result code in arg1 and the raw reply in obj, and handler picks the display or prompt from that
 * code. The buttons open or share a purchase link built from the account, or compose a support
 * email.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AccountInfo extends Activity {

	public TextView txtTitle, txtvAccount, txtvStatus, txtvExpiry;
	public Button btnPurchase, btnSendAddress,btnTechnicalIssue,btnPaymentIssues;
	public ProgressBar pdgLoading;
	public String account;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		
		txtTitle = (TextView) this.findViewById(R.id.txtv_account_title);
		pdgLoading = (ProgressBar) this.findViewById(R.id.pgb_account_loading);
		txtvAccount = (TextView) this.findViewById(R.id.txtv_account_account_info);
		txtvStatus = (TextView) this.findViewById(R.id.txtv_account_status_info);
		txtvExpiry = (TextView) this.findViewById(R.id.txtv_account_expiry_info);
		
		btnPurchase = (Button) this.findViewById(R.id.btn_account_purchase);
		btnSendAddress = (Button) this.findViewById(R.id.btn_account_sendaddress);
		btnPaymentIssues = (Button) this.findViewById(R.id.btn_account_paymentissue_payment);
		btnTechnicalIssue = (Button) this.findViewById(R.id.btn_account_paymentissue_technical);
		
		btnPurchase.setOnClickListener(purchaseOnClick);
		btnSendAddress.setOnClickListener(sendAddOnClick);
		btnPaymentIssues.setOnClickListener(paymentIssueOnClick);
		btnTechnicalIssue.setOnClickListener(techIssueOnClick);
		
		
		
		// Read once here for the query; the click handlers read it again from GeneralSettings at
		// click time.
		account = GeneralSettings.account(this);	
		
		// A short account value means the user has not registered yet
		if (account.length() < 13)
		{
			askForJoin();
		}
		else 
		{
			txtvAccount.setText(account);
			// The spinner stays visible until handler hides it when the reply arrives.
			pdgLoading.setVisibility(View.VISIBLE);
			// Declared final so the anonymous Runnable below can capture it.
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("IDENTITY", GeneralSettings.KEY_POSTER_WEB));
			params.add(new BasicNameValuePair("EMAIL", account));

			new Thread(new Runnable() {
            	@Override
            	public void run() { 	
            		Poster p = new Poster();
		        	String result = p.doPost(Poster.API_LOGIN_N, params);
		        	// Kept at -10 when field 0 of the reply is missing or not an integer; handler
		        	// then takes the below-1 branch and shows the failure toast.
		        	int resultCode = -10;
		        	try { resultCode = Integer.parseInt(Poster.getPostResult(result, 0)); }
		        	catch (Exception e) {}
		 
			        // what=0 marks a login reply; arg1 carries the code and obj the whole reply,
			        // which is delivered to handler's thread.
			        Message msg = Message.obtain(handler, 0, resultCode, 0, result);
			        handler.sendMessage(msg);
		        }
			}).start(); 
		}
		return;
	}
	
	
	/**
	 * Created as an activity field, so it is bound to the main thread and may update views.
	 */
	Handler handler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            if (msg.what == 0)
            {
            	pdgLoading.setVisibility(View.GONE);
            	String result;
            	// Code 100: field 2 equal to "0" gives the trial status, and any other value gives
            	// licensed; field 1 holds the expiry.
            	if (msg.arg1 == 100)
            	{
            		result = msg.obj.toString();
            		String status;
            		if (Poster.getPostResult(result, 2).equals("0"))
            			status = getString(R.string.str_account_status_try);
            		else
            			status = getString(R.string.str_account_status_licensed);
            		txtvStatus.setText(status);
            		
            		try { 
            			// If field 1 cannot be formatted as a date, the catch below shows the raw
            			// field instead.
            			String expiryDate = TimeFormatter.getEDateLong(Poster.getPostResult(result, 1));
            			txtvExpiry.setText(expiryDate);
            		}
            		catch (Exception e) { txtvExpiry.setText(Poster.getPostResult(result, 1)); }
            	}else if(msg.arg1 == 101)
            	{
            		result = msg.obj.toString();
            		String status = getString(R.string.str_account_status_try);
            		txtvStatus.setText(status);

            		try { 
            			String expiryDate = TimeFormatter.getEDateLong(Poster.getPostResult(result, 1));
            			txtvExpiry.setText(expiryDate);
            		}
            		catch (Exception e) { txtvExpiry.setText(Poster.getPostResult(result, 1)); }
            	}
            	else if (msg.arg1 == 301)
            		askForJoin();
            	
            	else if (msg.arg1 < 1)
            	{
            		// Codes below 1, including the -10 default, show the loading-failure toast.
            		ShowToast(getString(R.string.str_account_loading_fail));
            	}
            	else if (msg.arg1 != 100)
            	{
            		// Any remaining code other than 100, 101 and 301 shows the same failure toast.
            		ShowToast(getString(R.string.str_account_loading_fail));
            	}
            }
        }
    }; 
    
    View.OnClickListener purchaseOnClick = new View.OnClickListener() {
        public void onClick(View v) {
        	// The purchase URL is the link prefix with the account appended.
        	Uri uri = Uri.parse(GeneralSettings.ST_LINKS_PURCHASE+GeneralSettings.account(AccountInfo.this));
    	    Intent i = new Intent(Intent.ACTION_VIEW);
    	    i.setData(uri);
    	    startActivity(i);
        }
    };
    View.OnClickListener sendAddOnClick = new View.OnClickListener() {
        public void onClick(View v) {
        	String title = getString(R.string.str_account_send_link_title);
        	String link = GeneralSettings.ST_LINKS_PURCHASE+GeneralSettings.account(AccountInfo.this);
        	// No recipients are given, only the title and the purchase link as text, so the user
        	// chooses where to send it.
        	Sendable.sendMultiple(AccountInfo.this, null, null, null, title, link);
        }
    };
    View.OnClickListener techIssueOnClick = new View.OnClickListener() {
        public void onClick(View v) {
        	// Opens a message to a fixed support address with no subject or body.
        	Sendable.sendMultiple(AccountInfo.this, 
        			new String[]{"support@app.example"},
        			null, null, null, null);
        }
    };
    View.OnClickListener paymentIssueOnClick = new View.OnClickListener() {
        public void onClick(View v) {
        	Sendable.sendMultiple(AccountInfo.this, 
        			new String[]{"billing@app.example"},
        			null, null, null, null);
        }
    };
	
		
	/**
	 * Replaces the account label with the no-registration title, then asks the user to register.
	 * Yes opens Register and finishes this screen, so Back does not return to it. No only closes
	 * the dialog and leaves this screen showing.
	 */
	public void askForJoin()
	{
		txtvAccount.setText(getString(R.string.str_account_noregistration_title));
		
        DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent(AccountInfo.this, Register.class);
				startActivity(intent);
                dialog.dismiss();
                AccountInfo.this.finish();
            }
        };
         
        DialogInterface.OnClickListener nopeOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
         
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        String title = getString(R.string.str_account_noregistration_title);
        String message = getString(R.string.str_account_noregistration_msg);
        String yes = getString(R.string.str_reg_yes);
        String nope = getString(R.string.str_reg_nope);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setButton(yes, yesOnClickListener); 
        dlg.setButton2(nope, nopeOnClickListener);
        dlg.show();
	}
	
	private void ShowToast(String message)
    {
    	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
