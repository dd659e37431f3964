/*
 * Signs an account in with an email address and password. onCreate needs a non-empty EMAIL extra,
 * otherwise it finishes; with one, it fills in the email and focuses the password field. login()
 * validates the input, then posts both values to the login API on a worker thread and hands the
 * result code to handler. On code 100, handler saves the email as the account and opens
 * AccountInfo; other codes show an error toast.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AccountLogin extends Activity {

	
	/**
	 * Key of the intent extra that callers must supply.
	 */
	public static String KEY_EMAIL = "EMAIL";
	private ProgressDialog dialog;
	private Button btnLogin, btnCancel;
	private EditText txtbEmail, txtbPassword;
	/**
	 * Overwritten by login() with the submitted address before posting, so handler saves exactly
	 * what was sent.
	 */
	private String strEmail = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login);
		
		btnLogin = (Button)this.findViewById(R.id.btn_login);
		btnCancel = (Button)this.findViewById(R.id.btn_cancel);
		txtbEmail = (EditText)this.findViewById(R.id.txtb_email);
		txtbPassword = (EditText)this.findViewById(R.id.txtb_password);
		
		
		btnLogin.setOnClickListener(loginOnClick);
		btnCancel.setOnClickListener(cancelOnClick);
		
		// finish() does not stop onCreate, so execution still reaches the return below; the
		// listeners are already attached by then.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle == null) 
			this.finish();
		else if (bundle.containsKey(KEY_EMAIL) == false)
			this.finish();
		else 
		{
			strEmail = bundle.getString(KEY_EMAIL);
			if (strEmail == null)this.finish();
			else if (strEmail.length() == 0) this.finish();	
			else
			{
				txtbEmail.setText(strEmail);
				txtbPassword.requestFocus();
				
	        	// The dialog is created only on this path, where a valid email extra was given;
	        	// login() shows it and handler dismisses it.
	        	dialog = new ProgressDialog(this);
	        	dialog.setTitle(getString(R.string.login_title));
	        	dialog.setMessage(getString(R.string.login_loging_in));
	        	
			}
		}
		
		return;
	}
	
	
	
	 View.OnClickListener loginOnClick = new View.OnClickListener() {
	        public void onClick(View v) {
	         
	        	login();
	        }
	    };
	 
	 View.OnClickListener cancelOnClick = new View.OnClickListener() {
	        public void onClick(View v) {
	        	AccountLogin.this.finish();
	        }
	    };
	 
	 private void login()
	 {
		 	final String _email, _password;
		 	_email = txtbEmail.getText().toString();
		 	_password = txtbPassword.getText().toString();
		 	
	        if (_email.length() < 8 || _email.equals("") || !_email.contains("@") || !_email.contains("."))
			{
				txtbEmail.requestFocus();
				Toast.makeText(AccountLogin.this, getString(R.string.login_email_format), Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				final Pattern ptn = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+([\\w\\-]+\\.)+[\\w\\-]+", Pattern
	        	        .CASE_INSENSITIVE);
		        final Pattern ptn2 = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern
	        	        .CASE_INSENSITIVE);
		        if (!ptn.matcher(_email).matches() && !ptn2.matcher(_email).matches()) 
			    {
		        	txtbEmail.requestFocus();
					Toast.makeText(AccountLogin.this, getString(R.string.login_email_format), Toast.LENGTH_LONG).show();
					return;
			    }
				else if (_password.length() == 0)
				{
					// Only an empty password is rejected; whitespace-only input is sent.
					txtbPassword.requestFocus();
					Toast.makeText(AccountLogin.this, getString(R.string.login_password_format), Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					strEmail = _email;
					// Shown before the thread starts so the user sees progress while the request
					// runs.
					dialog.show();
					Thread thread = new Thread(new Runnable() {
						
		            	@Override
		            	public void run() {
		            		List<NameValuePair> params = new ArrayList<NameValuePair>();
		    				params.add(new BasicNameValuePair("IDENTITY", GeneralSettings.KEY_POSTER_WEB));
		    				params.add(new BasicNameValuePair("EMAIL", _email));
		    				params.add(new BasicNameValuePair("PASSWORD", _password));
		    					    			        
		    			    Poster p = new Poster();
		    			    String result = p.doPost(Poster.API_LOGIN_P, params);
		    			    // Kept at 999 when field 0 cannot be parsed; handler's final branch
		    			    // then treats it as wrong credentials.
		    			    int resultCode = 999;
		    			    try { resultCode = Integer.parseInt(getPostResult(result, 0)); }
		    			    catch (Exception e) {}
		    			 
		    		        // arg1 carries the result code that handler branches on.
		    		        Message msg = Message.obtain(handler, 0, resultCode, 0, getPostResult(result, 1));
		    		        handler.sendMessage(msg);
		            	}
					});
					thread.start();
				}
			}
	    }    
	 Handler handler = new Handler()
	    {
	        public void handleMessage(Message msg) 
	        {
	            super.handleMessage(msg);
	            
	            
	            if (msg.what == 0)
	            {
	            	// Dismissed only if it is still showing.
	            	if (dialog.isShowing())dialog.dismiss();
	            	
	            	if (msg.arg1 == 100)
	            	{
	            		// Saves strEmail, the address that signed in, as the account before opening
	            		// AccountInfo.
	            		GeneralSettings.account(getApplicationContext(), strEmail);
	        			
	            		Intent intent = new Intent(AccountLogin.this, AccountInfo.class);
	        			startActivity(intent);
	        			AccountLogin.this.finish();
	        			
	            	}else if (msg.arg1 == -1 || msg.arg1 == -2 || msg.arg1 == -3||msg.arg1 == -4||msg.arg1 == -5)
	            	{
	            		// Codes -1 to -5 show a generic error instead of the wrong-credentials
	            		// message.
	            		Toast.makeText(AccountLogin.this, getString(R.string.login__error), Toast.LENGTH_LONG).show();
	            	}else
	            	{
	            		// Every other code, including the 999 default, is treated as wrong
	            		// credentials and returns focus to the password field.
	            		Toast.makeText(AccountLogin.this, getString(R.string.login_incorrect_user), Toast.LENGTH_LONG).show();
	            		txtbPassword.requestFocus();
	            	}
	             
	            }
	        }
	    };
	    
	    // Returns the index-th field of a ';'-separated server reply, or "" if absent
	    private String getPostResult(String message, int index)
		    {
		    	// split drops trailing empty fields: "100;x" gives "x" for index 1 and "" for
		    	// index 2, and "100;;" yields only "100".
		    	String[] r = message.split(";");
		    	if (r == null) return "";
		    	else
		    		if (r.length > index)
		    			return r[index];
		    		else return "";
		    }
}
