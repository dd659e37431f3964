/*
 * Lets the user pick one contact from a searchable list and returns its name and number to the
 * calling activity as "name" and "number" extras. The rows come from a
 * ContactSeeker.getContactList cursor shown through SingleContactListViewAdapter. Every change to
 * the search text runs the query again, closes the previous cursor and installs a new adapter. The
 * search field and the title swap places on the search button or the search key. The current
 * cursor is closed in onDestroy.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class SingleContactBrowser extends Activity {
	
    private CursorAdapter adptContact;
    private TextView txtvTitle;
    private ListView lstvContact;
    private EditText txtbSearch;
    private Button btnApply;
    private Button btnSearch;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.contacts);
	    
	    txtvTitle = (TextView) findViewById(R.id.txtv_contact_title);
	    lstvContact = (ListView) findViewById(R.id.lst_contact_list);
	    txtbSearch = (EditText) findViewById(R.id.txtb_contact_search);
	    btnApply = (Button) findViewById(R.id.btn_contact_apply);
	    btnSearch = (Button) findViewById(R.id.btn_contact_search);
	    
	    btnSearch.setOnClickListener(btnSearchOnClick);
	    txtbSearch.addTextChangedListener(txtbSearchTextWatcher);
	    
	    // The apply button is hidden because a single tap on a row picks the contact.
	    btnApply.setVisibility(View.GONE);

	    lstvContact.setOnItemClickListener(listItemOnClick);
	    
	    // The first load uses no projection and no search text.
	    populateContactList(null, null);		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Closes the last adapter's cursor. Any error is only logged, so teardown continues.
		if (adptContact != null) {
			Cursor mCursor = adptContact.getCursor();
			if (mCursor != null){
				try {
					mCursor.close();
				} catch (Exception e) {
					PublicFunctions.log(e.toString() + " - SingleContactBrowser.onDestroy");
				}
			}
		}
	}
	
	View.OnClickListener btnSearchOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The search field and the title are never visible together. Opening the search
			// focuses the field, and closing it restores the title. onKeyDown repeats the same
			// toggle.
			if (txtbSearch.getVisibility() == View.GONE) {
				txtbSearch.setVisibility(View.VISIBLE);
				txtbSearch.requestFocus();
				txtvTitle.setVisibility(View.GONE);
			}
			else {
				txtbSearch.setVisibility(View.GONE);
				txtvTitle.setVisibility(View.VISIBLE);
			}		
		}
	};
	
	AdapterView.OnItemClickListener listItemOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// If there is no adapter or cursor, or the cursor cannot reach the row, the activity
			// finishes without calling setResult, so the caller sees Android's default canceled
			// result.
			if (adptContact == null) {
				finish();
				return;
			}
			Cursor mCursor = adptContact.getCursor();
			if (mCursor == null)  {
				finish();
				return;
			}
			if (!mCursor.moveToPosition(position)) {
				finish();
				return;
			}
			// Column indexes 2 and 3 are taken as name and number. They depend on the column order
			// of the cursor that ContactSeeker returns.
			String strContactName = mCursor.getString(2);
			String strPhoneNumber = mCursor.getString(3);
			// The cursor is closed here because the activity finishes just below.
			mCursor.close();
			
			// Null columns become empty strings, so the caller always gets non-null extras.
			if (strContactName == null) strContactName = "";
			if (strPhoneNumber == null) strPhoneNumber = "";
			
			// Return the picked contact to the caller
			Intent intent = getIntent();
			Bundle bundle = new Bundle();
			bundle.putString("name", strContactName);
			bundle.putString("number", strPhoneNumber);
		    intent.putExtras(bundle);
		    setResult(Activity.RESULT_OK, intent);
		    finish();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (txtbSearch.getVisibility() == View.GONE) {
				txtbSearch.setVisibility(View.VISIBLE);
				txtbSearch.requestFocus();
				txtvTitle.setVisibility(View.GONE);
			}
			else {
				txtbSearch.setVisibility(View.GONE);
				txtvTitle.setVisibility(View.VISIBLE);
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
	
	TextWatcher txtbSearchTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String strSearch = s.toString();
			populateContactList(null, strSearch);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
    };
	
    private void populateContactList(String[] projection, String strSearch) {
        // The list is swapped only when the query returns a cursor, so a null result keeps the
        // previous list on screen. The old cursor is closed before the new adapter replaces it.
        Cursor mCursor = ContactSeeker.getContactList(this, projection, strSearch);
        if (mCursor != null) {
        	if (adptContact != null && adptContact.getCursor() != null) adptContact.getCursor().close();
        	adptContact = new SingleContactListViewAdapter(this, mCursor);
            lstvContact.setAdapter(adptContact);
        }
    }
    
    private void ShowToast(String str) {
		// show any message
		Toast.makeText(SingleContactBrowser.this,
					   str,
					   Toast.LENGTH_LONG)
	    	 .show();
	}
}
