/*
 * Lists every phone from ContactSeeker.getContactList, and queries again on each keystroke in a
 * search box that the search button shows and hides. The ticked contacts collect in the static
 * RECIPIENTS, which ContactListViewAdapter keeps up to date. Apply returns them only when
 * something is ticked; otherwise a dialog asks whether to leave without a result.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Picks several contacts with check boxes. Apply returns them to the caller under the extra
 * "Recipients", as "Ann <555>, 777, ".
 */
public class Contactlist extends Activity {

	/** The ticked contacts; ContactListViewAdapter keeps it in step with the check boxes. */
	public static String RECIPIENTS = "";

	private CursorAdapter adptContact;
	private TextView txtvTitle;
	private ListView lstvContact;
	private EditText txtbSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		// RECIPIENTS is static and outlives the screen, so it is cleared here, or ticks from an
		// earlier opening would be returned again.
		RECIPIENTS = "";

		txtvTitle = (TextView) findViewById(R.id.txtv_contact_title);
		lstvContact = (ListView) findViewById(R.id.lst_contact_list);
		txtbSearch = (EditText) findViewById(R.id.txtb_contact_search);
		Button btnApply = (Button) findViewById(R.id.btn_contact_apply);
		Button btnSearch = (Button) findViewById(R.id.btn_contact_search);

		txtvTitle.setText(getString(R.string.str_contact_title));
		btnApply.setOnClickListener(btnApplyOnClick);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The search box and the title share the header: showing one hides the other, and
				// the box takes focus so typing can start at once.
				boolean show = txtbSearch.getVisibility() == View.GONE;
				txtbSearch.setVisibility(show ? View.VISIBLE : View.GONE);
				txtvTitle.setVisibility(show ? View.GONE : View.VISIBLE);
				if (show) txtbSearch.requestFocus();
			}
		});
		txtbSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Every change of the text runs a new query and builds a new adapter.
				populateContactList(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// A null keyword lists all phones.
		populateContactList(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the cursor of the current adapter, from the last query, is closed here.
		if (adptContact != null && adptContact.getCursor() != null) {
			adptContact.getCursor().close();
		}
	}

	private void populateContactList(String keyword) {
		Cursor cursor = ContactSeeker.getContactList(this, null, keyword);
		// When the query fails, the list keeps its previous adapter.
		if (cursor != null) {
			adptContact = new ContactListViewAdapter(this, cursor);
			lstvContact.setAdapter(adptContact);
		}
	}

	View.OnClickListener btnApplyOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (RECIPIENTS.length() > 0) {
				// The starting intent is reused as the result, so the extra travels back to the
				// caller.
				Intent intent = getIntent();
				intent.putExtra("Recipients", RECIPIENTS);
				setResult(Activity.RESULT_OK, intent);
				finish();
				return;
			}
			// Nothing ticked: Yes closes the list without a result, No stays.
			AlertDialog dlg = new AlertDialog.Builder(Contactlist.this).create();
			dlg.setMessage(getString(R.string.str_contact_warning_body));
			dlg.setButton(getString(R.string.str_contact_y_btn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Finishing without setResult gives the caller RESULT_CANCELED, the platform
					// default.
					finish();
				}
			});
			dlg.setButton2(getString(R.string.str_contact_n_btn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dlg.show();
		}
	};
}
