/*
 * Shows the usage agreement in a WebView and gates entry to the message list on accepting it. The
 * Agree button starts disabled, and the progress callback enables it once a page finishes loading.
 * A load error on the agreement page keeps it disabled. Accepting stores the current VERSION
 * through GeneralSettings, turns the same button into Continue and loads the get-started page.
 * Continue opens SMSList and closes this activity, while Decline only finishes, without storing
 * anything.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class Join extends Activity {
	WebView web;
	TextView txtvCannotLoadAgreement;
	Button btnAgree;
	Button btnDecline;
	ProgressBar pgbLoading;
	
	/**
	 * Filled in onCreate: index 0 is the agreement page and index 1 is the page shown after
	 * accepting.
	 */
	String[] links = {"", "", ""};
	
	WebChromeClient webClient = new WebChromeClient(){
		public void onProgressChanged(WebView view, int progress) 
		{
			// Activity progress runs from 0 to 10000, so the WebView's 0–100 is scaled by 1000. A
			// progress of 100 gives 10000, a full bar.
			Join.this.setProgress(progress * 1000);

			// Agree is enabled only once a page finishes loading, so the terms must have loaded
			// before they can be accepted. An agreement that failed to load stays unaccepted.
			if (progress == 100){
				btnAgree.setEnabled(txtvCannotLoadAgreement.getVisibility() != View.VISIBLE);
				pgbLoading.setVisibility(ProgressBar.GONE);
			} else {
				pgbLoading.setVisibility(ProgressBar.VISIBLE);
			}
		}
	};
	
	WebViewClient webViewClient = new WebViewClient(){
		public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
			
			pgbLoading.setVisibility(ProgressBar.GONE);
			// The button shows the accept text only before the user agrees. Errors on pages loaded
			// later therefore leave Continue usable.
			if (btnAgree.getText().toString().equals(getString(R.string.str_join_accept))) {
				txtvCannotLoadAgreement.setVisibility(ProgressBar.VISIBLE);
				btnAgree.setEnabled(false);
			}
		}
		public boolean shouldOverrideUrlLoading(WebView  view, String  url){
			// Loading the URL here and returning true keeps followed links inside this WebView.
			view.loadUrl(url);
			
			return true;
		}
	};
	
	View.OnClickListener btnAgreeOnClick = new View.OnClickListener(){
		public void onClick(View v) {
			GeneralSettings.version(Join.this, GeneralSettings.VERSION);
			btnAgree.setText(getString(R.string.str_join_continue));
			// Swapping the listener makes the next tap on the same button continue instead of
			// accepting again.
			btnAgree.setOnClickListener(btnAgreeOnClick_continue);
			btnDecline.setVisibility(View.INVISIBLE);
			txtvCannotLoadAgreement.setVisibility(View.GONE);
			navigate(links[1]);
		}		
	};
	
	View.OnClickListener btnAgreeOnClick_continue = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(Join.this, SMSList.class);
			startActivity(intent);
			finish();
		}
	};
	
	View.OnClickListener btnDeclineOnClick = new View.OnClickListener(){
		public void onClick(View v) {
			finish();			
		}		
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.join);
        
        //Set links
        links[0] = GeneralSettings.ST_LINKS_AGREEMENT;
        links[1] = GeneralSettings.ST_LINKS_GETSTARTED;
        links[2] = GeneralSettings.ST_LINKS_FAQS;
        
        //Get UI objects
        web = (WebView)findViewById(R.id.web_join);
        txtvCannotLoadAgreement = (TextView)findViewById(R.id.txtv_join_loadagreementfail);
        btnAgree = (Button)findViewById(R.id.btn_join_agree);
        btnDecline = (Button)findViewById(R.id.btn_join_decline);
        pgbLoading = (ProgressBar)findViewById(R.id.pgb_join_loading);
        
        //Set event
        btnAgree.setOnClickListener(btnAgreeOnClick);
        btnDecline.setOnClickListener(btnDeclineOnClick);
        btnAgree.setEnabled(false);
        
        //Set web
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebChromeClient(webClient);
        web.setWebViewClient(webViewClient);
        navigate(links[0]);
    }
    
    private void navigate(String link){
    	web.loadUrl(link);
    }
    
    private void ShowToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
}
