/*
 * Activity that lists stored entries (name, number, carrier, gateway domain) read through
 * EtrManager into a cursor-backed list. The options menu opens an add dialog or a delete-all
 * confirmation, and a long press on a row offers delete or edit. Add and edit share one dialog
 * layout and the fields txtbName, txtbNumber and sprCarrier, which each new dialog reassigns. A
 * contact picker launched from that dialog writes its result back into those fields. After a
 * validation failure, the showdialog flag makes the dismiss listener reopen the dialog. Every
 * change ends with getList, which closes the old cursor and requeries.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EtrList extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		txtvTitle = (TextView) findViewById(R.id.txtv_setting_title);
		lstvList = (ListView) findViewById(R.id.lst_setting_list);
		// The listener field is assigned at declaration, so it is ready before onCreate installs
		// it.
		lstvList.setOnItemLongClickListener(lstvListOnItemLongClick);
		txtvTitle.setText(getString(R.string.str_etrlist_title));
		getList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter's cursor is the only open query this activity keeps, since getList closes
		// each previous one.
		if (adpt != null) {
			Cursor cursor = adpt.getCursor();
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Fills whichever name and number fields the most recent add or edit dialog assigned, so a
	 * picker result lands in the dialog that launched it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICKCONTACTRESULT && resultCode == RESULT_OK
				&& data != null) {
			Bundle bundle = data.getExtras();
			if (bundle.containsKey("name")) {
				txtbName.setText(bundle.getString("name"));
			}
			if (bundle.containsKey("number")) {
				txtbNumber.setText(bundle.getString("number"));
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.layout.etrlist_menu, menu);
		return true;
	}

	/**
	 * Returns false after handling either item, as well as for unknown ids.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.etrlist_menu_add:
			add();
			break;
		case R.id.etrlist_menu_delete:
			deleteAll();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * The confirm button deletes through EtrManager with a null argument and reloads the list; the
	 * other button only dismisses.
	 */
	private void deleteAll() {
		DialogInterface.OnClickListener YOnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				EtrManager manager = new EtrManager(EtrList.this);
				manager.delete(null);
				getList();
			}

		};
		DialogInterface.OnClickListener NOnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.str_etrlist_title));
		dialog.setMessage(getString(R.string.str_etrlist_delete_all_confirm));
		dialog.setButton(getString(R.string.str_etrlist_sure), YOnClick);
		dialog.setButton2(getString(R.string.str_etrlist_nope), NOnClick);
		dialog.show();
	}

	/**
	 * Replaces the shared field references with this dialog's views, so handlers and
	 * onActivityResult act on the newest dialog.
	 */
	private void add() {
		View view = LayoutInflater.from(this).inflate(R.layout.etr_list_add,
				null);
		Button browser = (Button) view
				.findViewById(R.id.btn_etrlist_add_browser);
		txtbName = (EditText) view.findViewById(R.id.txtb_etrlist_add_name);
		txtbNumber = (EditText) view.findViewById(R.id.txtb_etrlist_add_number);
		sprCarrier = (Spinner) view.findViewById(R.id.spr_etrlist_carriers);
		sprCarrier.setPrompt(getString(R.string.str_etrlist_carrier));
		browser.setOnClickListener(browseContactOnClick());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item,
				CarrierList.carriers(this));
		sprCarrier.setAdapter(adapter);
		sprCarrier.setOnItemSelectedListener(carrierOnSelected());

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.str_etrlist_title));
		dialog.setView(view);
		dialog.setButton(getString(R.string.str_etrlist_add), addOnClick());
		dialog.setButton2(getString(R.string.str_etrlist_cancel), cancelOnClick());
		dialog.setOnDismissListener(addOnDismiss());
		dialog.show();
	}

	private View.OnClickListener browseContactOnClick() {
		View.OnClickListener OnClick = new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(EtrList.this,
						SingleContactBrowser.class);
				startActivityForResult(intent, PICKCONTACTRESULT);
			}
		};
		return OnClick;
	}

	// OnClick for the add button in the dialog
	private DialogInterface.OnClickListener addOnClick() {
		// Clearing the flag first means only the failure branches below set it, and the dismiss
		// listener reopens the dialog only then, with the typed values kept.
		DialogInterface.OnClickListener OnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				showdialog = false;
				String number = txtbNumber.getText().toString();
				String name = txtbName.getText().toString();
				int selected = sprCarrier.getSelectedItemPosition();
				if (PublicFunctions.isPhoneNumber(number) == false) {
					PublicFunctions.Toast(EtrList.this,
							getString(R.string.str_etrlist_no_number));
					showdialog = true;
				} else if (selected == 0) {
					PublicFunctions.Toast(EtrList.this,
							getString(R.string.str_etrlist_no_carrier));
					showdialog = true;
				} else {
					// A name of zero or one characters is replaced by the number, for example "A"
					// with number 5551234 is stored under 5551234; longer names lose all single
					// and double quotes.
					if (name.length() > 1) {
						name = name.replace("'", "");
						name = name.replace("\"", "");
					} else {
						name = number;
					}

					// carriers and gateways are read with the same position, so the two arrays
					// must stay index-aligned.
					String carrier = CarrierList.carriers(EtrList.this)[selected];
					String domain = CarrierList.gateways()[selected];
					// A gateway without "@" reopens the dialog with no toast and stores nothing.
					if (domain.contains("@") == false) {
						showdialog = true;
					} else {
						EtrManager manager = new EtrManager(EtrList.this);
						// Name and number are trimmed before insertion.
						manager.insert(name.trim(), number.trim(), carrier,
								domain);
						getList();
					}

				}
			}
		};
		return OnClick;
	}

	/**
	 * Reuses the add layout and its shared fields, prefilled from the selected row, and saves
	 * through editOnClick with the row id.
	 */
	private void edit(int _id, String name, String number, String carrier) {
		View view = LayoutInflater.from(this).inflate(R.layout.etr_list_add,
				null);
		Button browser = (Button) view
				.findViewById(R.id.btn_etrlist_add_browser);
		txtbName = (EditText) view.findViewById(R.id.txtb_etrlist_add_name);
		txtbNumber = (EditText) view.findViewById(R.id.txtb_etrlist_add_number);
		sprCarrier = (Spinner) view.findViewById(R.id.spr_etrlist_carriers);
		sprCarrier.setPrompt(getString(R.string.str_etrlist_carrier));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item,
				CarrierList.carriers(this));
		sprCarrier.setAdapter(adapter);
		sprCarrier.setOnItemSelectedListener(carrierOnSelected());

		// The stored carrier is matched by exact string; with no match the spinner keeps its
		// default position.
		int index = -1;
		for (int i = 0; i < CarrierList.carriers(this).length; i++) {
			if (CarrierList.carriers(this)[i].equals(carrier)) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			sprCarrier.setSelection(index);
		}
		txtbName.setText(name);
		txtbNumber.setText(number);

		browser.setOnClickListener(browseContactOnClick());
		
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.str_etrlist_title));
		dialog.setView(view);
		dialog.setButton(getString(R.string.str_etrlist_edit), editOnClick(_id));
		dialog.setButton2(getString(R.string.str_etrlist_cancel),
				cancelOnClick());
		dialog.setOnDismissListener(addOnDismiss());
		dialog.show();
	}

	// OnClick for the edit button in the dialog
	private DialogInterface.OnClickListener editOnClick(final int _id) {
		// Same validation and name rules as addOnClick, but saves with update on the given id.
		DialogInterface.OnClickListener OnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				showdialog = false;
				String number = txtbNumber.getText().toString();
				String name = txtbName.getText().toString();
				int selected = sprCarrier.getSelectedItemPosition();
				if (PublicFunctions.isPhoneNumber(number) == false) {
					PublicFunctions.Toast(EtrList.this,
							getString(R.string.str_etrlist_no_number));
					showdialog = true;
				} else if (selected == 0) {
					PublicFunctions.Toast(EtrList.this,
							getString(R.string.str_etrlist_no_carrier));
					showdialog = true;
				} else {
					if (name.length() > 1) {
						name = name.replace("'", "");
						name = name.replace("\"", "");
					} else {
						name = number;
					}

					String carrier = CarrierList.carriers(EtrList.this)[selected];
					String domain = CarrierList.gateways()[selected];
					if (domain.contains("@") == false) {
						showdialog = true;
					} else {
						EtrManager manager = new EtrManager(EtrList.this);
						manager.update(_id, name, number, carrier, domain);
						getList();
					}

				}
			}
		};
		return OnClick;
	}

	private DialogInterface.OnDismissListener addOnDismiss() {
		// Runs after every dismissal, including the one that follows any button click, so
		// showdialog decides whether the same dialog is shown again.
		DialogInterface.OnDismissListener OnCancel = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				AlertDialog dialog = (AlertDialog) dialogInterface;
				if (showdialog == true) {
					dialog.show();
				}
			}
		};
		return OnCancel;
	}

	// OnClick for the cancel button in the dialog
	private DialogInterface.OnClickListener cancelOnClick() {
		DialogInterface.OnClickListener OnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// Clearing the flag keeps the dismiss listener from reopening the dialog after a
				// cancel.
				showdialog = false;
				dialogInterface.dismiss();
			}
		};
		return OnClick;
	}

	// OnItemSelected for Spinner sprCarrier
	private AdapterView.OnItemSelectedListener carrierOnSelected() {
		// Carrier choice is read from the spinner position on save, so selection events need no
		// handling.
		AdapterView.OnItemSelectedListener OnSelected = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
		return OnSelected;
	}

	private AdapterView.OnItemLongClickListener lstvListOnItemLongClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Row positions map straight onto cursor rows because the adapter is built on this
			// cursor.
			final Cursor cursor = adpt.getCursor();
			if (cursor != null) {
				if (cursor.moveToPosition(position) == true) {
					// These indices follow the projection order in getList: id, name, number,
					// carrier.
					final int _id = cursor.getInt(ID_COLUMN);
					final String name = cursor.getString(NAME_COLUMN);
					final String number = cursor.getString(NUMBER_COLUMN);
					final String carrier = cursor.getString(CARRIER_COLUMN);
					String actionName;
					String actionDescr;
					int actionIcon;
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

					// The order of entries in list defines which: entry 0 is delete, entry 1 is
					// edit.
					Map<String, Object> map = new HashMap<String, Object>();
					actionName = getString(R.string.str_etrlist_delete);
					actionDescr = getString(R.string.str_etrlist_delete_descr)
							+ " " + name;
					actionIcon = R.drawable.ic_menu_delete;
					map.put("actionName", actionName);
					map.put("actionDescr", actionDescr);
					map.put("icon", actionIcon);
					list.add(map);
					
					Map<String, Object> map1 = new HashMap<String, Object>();
					actionName = getString(R.string.str_etrlist_edit);
					actionDescr = getString(R.string.str_etrlist_edit_descr)
							+ " " + name;
					actionIcon = R.drawable.ic_menu_edit;
					map1.put("actionName", actionName);
					map1.put("actionDescr", actionDescr);
					map1.put("icon", actionIcon);
					list.add(map1);

					String[] source = { "actionName", "actionDescr", "icon" };
					MySimpleAdapter adapter = new MySimpleAdapter(EtrList.this,
							list, R.layout.simple_selection_item, source,
							new int[] { R.id.txtv_simple_selection_name,
									R.id.txtv_simple_selection_descr,
									R.id.img_simple_selection_icon });

					DialogInterface.OnClickListener deleteOnClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							if (which == 0) {
								DialogInterface.OnClickListener YOnClick = new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int which) {
										EtrManager manager = new EtrManager(
												EtrList.this);
										// Deletes one row by passing its id as a string, after a
										// second confirmation.
										manager.delete("" + _id);
										getList();
									}

								};
								DialogInterface.OnClickListener NOnClick = new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int which) {
										dialogInterface.dismiss();
									}
								};

								AlertDialog dialog = new AlertDialog.Builder(
										EtrList.this).create();
								dialog.setTitle(getString(R.string.str_etrlist_title));
								dialog.setMessage(getString(R.string.str_etrlist_delete_confirm));
								dialog.setButton(
										getString(R.string.str_etrlist_sure),
										YOnClick);
								dialog.setButton2(
										getString(R.string.str_etrlist_nope),
										NOnClick);
								dialog.show();
							} else if (which == 1) {
								edit(_id, name, number, carrier);
							}
						}						
					};
					
					AlertDialog dialog = new AlertDialog.Builder(EtrList.this)
							.setAdapter(adapter, deleteOnClick).create();
					dialog.setTitle(getString(R.string.str_etrlist_title));
					dialog.show();
				}
			}
			// Returns false even after opening the chooser, so the long click is reported as not
			// consumed.
			return false;
		}
	};

	public void getList() {
		// The previous cursor is closed before querying so each reload leaves one open cursor.
		if (adpt != null) {
			Cursor cursor = adpt.getCursor();
			if (cursor != null) {
				cursor.close();
			}
		}
		// Generate the cursor, and assign to the adapter
		EtrManager manager = new EtrManager(this);
		// Column order here fixes the *_COLUMN indices read in the long-click handler; domain is
		// fetched but not read by index.
		String[] projection = new String[] { EtrManager.COLUMN_ID,
				EtrManager.COLUMN_NAME, EtrManager.COLUMN_NUMBER,
				EtrManager.COLUMN_CARRIER, EtrManager.COLUMN_DOMAIN };
		Cursor cursor = manager.query(EtrManager.TABLE_ETR, projection);
		if (cursor != null) {
			// With no rows and no list yet, the new cursor is closed. A list whose cursor was
			// closed above takes the empty one.
			if (cursor.getCount() < 1 && adpt == null) {
				cursor.close();
			} else {
				adpt = new EtrListViewAdapter(this, cursor);
				lstvList.setAdapter(adpt);
			}
		}
	}

	/**
	 * Shared by add and edit dialogs: set true on a failed save, false on success or cancel, and
	 * read in the dismiss listener.
	 */
	boolean showdialog = false;
	private ListView lstvList;
	private TextView txtvTitle;

	private EditText txtbName;
	private EditText txtbNumber;
	private Spinner sprCarrier;

	private CursorAdapter adpt;

	/**
	 * Request code matched in onActivityResult to recognise the contact picker's reply.
	 */
	private int PICKCONTACTRESULT = 1;

	/**
	 * Positions within the getList projection; they must change with it.
	 */
	private static final int ID_COLUMN = 0;
	private static final int NAME_COLUMN = 1;
	private static final int NUMBER_COLUMN = 2;
	private static final int CARRIER_COLUMN = 3;
}
