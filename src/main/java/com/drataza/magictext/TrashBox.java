/*
 * Shows the trash of saved SMS and MMS rows in a list and lets the user restore them, or delete
 * them for good, one row at a time or in bulk. getList fills the list: getTrash closes the
 * previous cursor, getSMSItems runs a union query through TrashManager, and the handler attaches
 * the new adapter. A long press on a row offers restore or delete for that row; the options menu
 * offers sorting and bulk restore or delete driven by the shared CHECK flags, on a background
 * thread that multi_action_handler follows with a list reload. STOP_ACTION and SORT_BY are shared
 * by the dialogs, the worker threads and the reload path.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TrashBox extends Activity {
    
    /**
     * Per-row flags read by the bulk actions, indexed by cursor position: CHECK[i] belongs to the
     * row the cursor reaches with moveToPosition(i). Null or empty means a bulk action closes its
     * dialog and does nothing.
     */
    public static boolean[] CHECK;
    public String strPackageName;
    
    private ListView lstvTrashItems ;
    private ProgressBar prgbLoading;
    private TextView txtvTitle;
    /**
     * Holds the cursor of the current listing; getTrash and onDestroy close that cursor through
     * this adapter before it is replaced or dropped.
     */
    private TrashListViewAdapter adptTrashItems;
    
    /**
     * Message codes for handler: GETDATA attaches the freshly built adapter, RESTORE reloads the
     * list and reports the outcome in arg1.
     */
    private int WHAT_FINISH_GETDATA = 1;
    private int WHAT_FINISH_DELETE = 2;
    private int WHAT_FINISH_RESTORE = 3;
    
    /**
     * Sort order reused on every reload: 0 orders by bat_no, any other value orders by date, both
     * descending.
     */
    private int SORT_BY = 0;
    
    /**
     * Volatile because the choice dialog's cancel listener sets it on the main thread while a bulk
     * worker thread polls it once per row; the Yes button resets it to false before each run.
     */
    private volatile boolean STOP_ACTION;
    
    @Override
	public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trash_box);
        
        strPackageName = GeneralSettings.PACKAGE_NAME;
        
        lstvTrashItems = (ListView)findViewById(R.id.lst_trash_list);
        prgbLoading = (ProgressBar)findViewById(R.id.prgb_trash_loading);
        txtvTitle = (TextView)findViewById(R.id.txtv_trash_title);
        
        lstvTrashItems.setOnItemLongClickListener(lstvTrashOnItemLongClick);

        
        // getList sets the same visibility again; the handler hides the bar once the adapter is in
        // place.
        prgbLoading.setVisibility(View.VISIBLE);
        
        getList(SORT_BY);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The cursor belongs to this activity's adapter, so it is closed here when the screen goes
	    // away.
	    if (adptTrashItems != null && adptTrashItems.getCursor() != null) adptTrashItems.getCursor().close();
	}
	
	/** Create the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.trash_menu, menu);
		return true;
	}

	/** Action for option menu Items */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		// Three branches: the sort item, the restore item, and every other item, which opens the
		// delete dialog.
		if (item.getItemId() == R.id.trash_menu_sortby){
    	    
    	    ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	    Map<String, Object> map = new HashMap<String, Object>();
    	    
    	    //sort by delete date.
    	    map.put("icon", R.drawable.ic_clock);
    	    map.put("action", R.string.str_trash_menu_sortbydelete);
    	    map.put("descr", R.string.str_trash_menu_sortbydelete_descr);
    	    map.put("processing", View.GONE);
    	    list.add(map);
    	    
    	    //sort by corecspond date.
    	    map = new HashMap<String, Object>();
    	    map.put("icon", R.drawable.ic_clock);
    	    map.put("action", R.string.str_trash_menu_sortbycorecspond);
    	    map.put("descr", R.string.str_trash_menu_sortbycorecspond_descr);
    	    map.put("processing", View.GONE);
    	    list.add(map);
    	         
    	    String[] from = {"icon", "action", "descr", "processing"};
    	    // Each map feeds one dialog row: the keys in from bind, in order, to the icon, name,
    	    // description and progress-bar views.
    	    SimpleAdapter adpt = new MySimpleAdapter(this, list, R.layout.simple_selection_item, from, new int[] {R.id.img_simple_selection_icon, R.id.txtv_simple_selection_name, R.id.txtv_simple_selection_descr, R.id.prgb_simple_selection_acting});
    	    
    	    DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
    	    	
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	// Row 0 selects order 0 (bat_no) and any other row selects 1 (date); the list
	    	    	// is reloaded right away with the new order.
	    	    	if (which == 0) {
	    	    		SORT_BY = 0;
	    	    		getList(SORT_BY);
	    		     } else {
	    		    	 SORT_BY = 1;
	    		    	 getList(SORT_BY);
	    		     }
	    		    	 
	    		     dialog.dismiss();
	    		}
	    	};
	    	
    	    AlertDialog dialog = new AlertDialog.Builder(this)
       		.setTitle(R.string.str_trash_menu_sortby)
       		.setSingleChoiceItems(adpt, 0, itemOnClick)
       		.create();
    	    
    	    dialog.show();
    	}
    	
    	else if (item.getItemId() == R.id.trash_menu_restore) {
    		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	    Map<String, Object> map = new HashMap<String, Object>();
    	    
    	    //restore checked.
    	    map.put("icon", R.drawable.ic_checked_green);
    	    map.put("action", R.string.str_trash_menu_restorechecked);
    	    map.put("descr", R.string.str_trash_menu_restorechecked_descr);
    	    map.put("processing", View.GONE);
    	    list.add(map);
    	    
    	    //restore unchecked.
    	    map = new HashMap<String, Object>();
    	    map.put("icon", R.drawable.ic_unchecked_red);
    	    map.put("action", R.string.str_trash_menu_restoreunchecked);
    	    map.put("descr", R.string.str_trash_menu_restoreunchecked_descr);
    	    map.put("processing", View.GONE);
    	    list.add(map);
    	    
    	    String[] from = {"icon", "action", "descr", "processing"};
    	    SimpleAdapter adpt = new MySimpleAdapter(this, list, R.layout.simple_selection_item, from, new int[] {R.id.img_simple_selection_icon, R.id.txtv_simple_selection_name, R.id.txtv_simple_selection_descr, R.id.prgb_simple_selection_acting});
    	    
    	    DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
    	    	
    	    	// One flag per listener, so only the first tap in this dialog starts an action;
    	    	// later taps return at once, even on the other row.
    	    	boolean can_act = true;
    	    	
	    	    public void onClick(final DialogInterface choiceDialog, final int choice) {
	    	    	if (choice == 0) {
	    	    		if (!can_act) return;
	    	    		can_act = false;
	    	    		Map<String, Object> map = new HashMap<String, Object>();
	    	    		map.put("icon", R.drawable.ic_checked_green);
	    	    		map.put("action", R.string.str_trash_menu_restorechecked);
	    	    		map.put("descr", R.string.str_trash_menu_restoring);
	    	    		map.put("processing", View.VISIBLE);
	    	    		// Replaces the tapped row's entry with one showing the restoring text and
	    	    		// a visible progress bar, using the same keys as the original entries.
	    	    		list.set(choice, map);
	    	    		
	    	    	} else {
	    	    		if (!can_act) return;
	    	    		can_act = false;
	    	    		Map<String, Object> map = new HashMap<String, Object>();
	    	    		map.put("icon", R.drawable.ic_unchecked_red);
	    	    		map.put("action", R.string.str_trash_menu_restoreunchecked);
	    	    		map.put("descr", R.string.str_trash_menu_restoring);
	    	    		map.put("processing", View.VISIBLE);
	    	    		list.set(choice, map);
	    	    	}
	    	    	
    	    	    // With no CHECK flags there is nothing to restore, so the choice dialog just
    	    	    // closes.
    	    	    if(CHECK == null) {
    	    	    	choiceDialog.dismiss();
    	    	    } else if(CHECK.length == 0) {
    	    	    	choiceDialog.dismiss();
    	    	    } else {
	    	    		// The Yes button of the confirmation starts the worker; the choice dialog
	    	    		// stays open until multi_action_handler dismisses it.
	    	    		DialogInterface.OnClickListener onYClick = new DialogInterface.OnClickListener() {
	    	    			public void onClick(DialogInterface dialog, int which) {
	    	    				dialog.dismiss();
	    	    				STOP_ACTION = false;
	    	    				
	    	    				new Thread(new Runnable() {
	    	    					
	    	    					public void run() {
	    	    						
	    	    						Cursor cur;
		    	    					try{
		    	    						// Uses the adapter currently attached to the list; if
		    	    						// it is not a CursorAdapter the cast throws, the error
		    	    						// is logged and nothing is restored.
		    	    						CursorAdapter adpt = (CursorAdapter)lstvTrashItems.getAdapter();
		    	    						cur = adpt.getCursor();
		    	    					}catch (Exception e) {
		    	    						PublicFunctions.log(e.toString() + " - TrashBox.multi-delete");
		    	    						return;
		    	    					}
		    	    					
		    	    					if (cur != null) {
		    	    						
			    	    					// Walks every CHECK position in order and stops early
			    	    					// once STOP_ACTION is set, for example by cancelling
			    	    					// the choice dialog.
			    	    					for (int i = 0; i < CHECK.length; i++) {
			    	    						
			    	    						if (STOP_ACTION) break;
			    	    						
			    	    						// Choice 0 keeps checked rows and choice 1 keeps
			    	    						// unchecked ones: with CHECK = {true, false, true},
			    	    						// choice 0 restores positions 0 and 2 and choice 1
			    	    						// restores position 1.
			    	    						if (choice == 0) {
			    	    							if (CHECK[i]) {
			    	    								
			    	    							} else {
			    	    								continue;
			    	    							}
			    	    						} else if (choice == 1) {
			    	    							if (!CHECK[i]) {
			    	    								
			    	    							} else {
			    	    								continue;
			    	    							}
			    	    						}
			    	    						    						
			    	    						// If the cursor cannot move to a position, the loop
			    	    						// ends at that point instead of skipping ahead.
			    	    						try {
			    	    	    					cur.moveToPosition(i);
			    	    	    				} catch (Exception e) {
			    	    	    					PublicFunctions.log(e.toString() + " - TrashBox.multi-delete");
			    	    	    					break;
			    	    	    				}
			    	    	    				
			    	    	    				// Column indexes follow the select list in
			    	    	    				// getSMSItems: index 9 is _id and index 7 is
			    	    	    				// protocol.
			    	    	    				int id = cur.getInt(9);
			    	    	    				int protocol = cur.getInt(7);
			    	    	    				
			    	    	    				TrashManager mgr = new TrashManager(TrashBox.this, null, null);
			    	    	    				
			    	    	    				// Protocol 0 rows go through the SMS restore and
			    	    	    				// protocol 1 rows through the MMS restore; any other
			    	    	    				// value is skipped.
			    	    	    				if (protocol == 0) {
			    	    	    					mgr.restoreSingleSms(id + "");
			    	    	    					
			    	    	    				} else if (protocol == 1) {
			    	    	    					mgr.restoreSingleMms(id + "");
			    	    	    				}
			    	    	    				
			    	    					}
			    	    					
			    	    					// Sent after the loop ends, whether it ran to the end
			    	    					// or broke early, so the choice dialog is closed and
			    	    					// the list reloaded on the main thread.
			    	    					Message msg = Message.obtain(multi_action_handler, 0, choiceDialog);
					    	    	    	multi_action_handler.sendMessage(msg);
		    	    						
		    	    					} else {
		    	    						PublicFunctions.log("no cursor got. - TrashBox.multi-delete");
		    	    					}
	    	    					
	    	    					}
	    	    					
	    	    				}).start();
	    	    			}
	    	    		};
	    	    		
	    	    		// Declining or cancelling the confirmation closes both it and the choice
	    	    		// dialog, so nothing runs.
	    	    		DialogInterface.OnClickListener onNClick = new DialogInterface.OnClickListener() {
	    	    			public void onClick(DialogInterface dialog, int which) {
	    	    				choiceDialog.dismiss();
	    	    				dialog.dismiss();
	    	    			}
	    	    		};
	    	    		
	    	    		DialogInterface.OnCancelListener OnCancel = new DialogInterface.OnCancelListener() {
	    	    			public void onCancel(DialogInterface dialog) {
	    	    				choiceDialog.dismiss();
	    	    				dialog.dismiss();
	    	    			}
	    	    		};
	    	    		
	    	    		AlertDialog dialog = new AlertDialog.Builder(TrashBox.this).create();
	    	    		dialog.setTitle(R.string.str_trash_restore);
	    	    		dialog.setMessage(getString(R.string.str_trash_menu_restore_msg));
	    	        	dialog.setButton(getString(R.string.str_trash_sure), onYClick);
	    	        	dialog.setButton2(getString(R.string.str_trash_nope), onNClick);
	    	        	dialog.setOnCancelListener(OnCancel);
	    	        	dialog.show();
    	    	    }
	    		}
	    	};
	    	
	    	// Cancelling the choice dialog, for example with the back key, asks a running bulk
	    	// loop to stop at its next row.
	    	DialogInterface.OnCancelListener thisOnCancel = new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				STOP_ACTION = true;
    			}
    		};
	    	
    	    AlertDialog dialog = new AlertDialog.Builder(this)
       		.setTitle(R.string.str_trash_menu_restore)
       		.setSingleChoiceItems(adpt, 0, itemOnClick)
       		.create();
    	    
    	    dialog.setOnCancelListener(thisOnCancel);
    	    dialog.show();
    	}
    	
    	else {
    	    ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	    Map<String, Object> map = new HashMap<String, Object>();
    	    
    	    //delete checked.
    	    map.put("icon", R.drawable.ic_checked_green);
    	    map.put("action", R.string.str_trash_menu_deletechecked);
    	    map.put("descr", R.string.str_trash_menu_deletechecked_descr);
    	    map.put("processing", View.GONE);
    	    list.add(map);
    	    
    	    //delete unchecked.
    	    map = new HashMap<String, Object>();
    	    map.put("icon", R.drawable.ic_unchecked_red);
    	    map.put("action", R.string.str_trash_menu_deleteunchecked);
    	    map.put("descr", R.string.str_trash_menu_deleteunchecked_descr);
    	    map.put("processing", View.GONE);
    	    list.add(map);
    	         
    	    String[] from = {"icon", "action", "descr", "processing"};
    	    SimpleAdapter adpt = new MySimpleAdapter(this, list, R.layout.simple_selection_item, from, new int[] {R.id.img_simple_selection_icon, R.id.txtv_simple_selection_name, R.id.txtv_simple_selection_descr, R.id.prgb_simple_selection_acting});
    	    
    	    DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
    	    	
    	    	// Same one-shot guard as the restore dialog: after the first tap this listener
    	    	// ignores all later taps.
    	    	boolean can_act = true;
    	    	
	    	    public void onClick(final DialogInterface choiceDialog, final int choice) {
	    	    	if (choice == 0) {
	    	    		if (!can_act) return;
	    	    		can_act = false;
	    	    		Map<String, Object> map = new HashMap<String, Object>();
	    	    		map.put("icon", R.drawable.ic_checked_green);
	    	    		map.put("action", R.string.str_trash_menu_deletechecked);
	    	    		map.put("descr", R.string.str_trash_menu_deleting);
	    	    		map.put("processing", View.VISIBLE);
	    	    		list.set(choice, map);
	    	    		
	    	    	} else {
	    	    		if (!can_act) return;
	    	    		can_act = false;
	    	    		Map<String, Object> map = new HashMap<String, Object>();
	    	    		map.put("icon", R.drawable.ic_unchecked_red);
	    	    		map.put("action", R.string.str_trash_menu_deleteunchecked);
	    	    		map.put("descr", R.string.str_trash_menu_deleting);
	    	    		map.put("processing", View.VISIBLE);
	    	    		list.set(choice, map);
	    	    	}
	    	    	
    	    	    if(CHECK == null) {
    	    	    	choiceDialog.dismiss();
    	    	    } else if(CHECK.length == 0) {
    	    	    	choiceDialog.dismiss();
    	    	    } else {
	    	    		// Same flow as the bulk restore, except that each selected row is deleted
	    	    		// through TrashManager.
	    	    		DialogInterface.OnClickListener onYClick = new DialogInterface.OnClickListener() {
	    	    			public void onClick(DialogInterface dialog, int which) {
	    	    				dialog.dismiss();
	    	    				STOP_ACTION = false;
	    	    				
	    	    				new Thread(new Runnable() {
	    	    					
	    	    					public void run() {
	    	    						
	    	    						Cursor cur;
		    	    					try{
		    	    						CursorAdapter adpt = (CursorAdapter)lstvTrashItems.getAdapter();
		    	    						cur = adpt.getCursor();
		    	    					}catch (Exception e) {
		    	    						PublicFunctions.log(e.toString() + " - TrashBox.multi-delete");
		    	    						return;
		    	    					}
		    	    					
		    	    					if (cur != null) {
		    	    						
			    	    					for (int i = 0; i < CHECK.length; i++) {
			    	    						
			    	    						if (STOP_ACTION) break;
			    	    						
			    	    						// Choice 0 deletes checked positions and choice 1
			    	    						// deletes unchecked positions; the rest are skipped
			    	    						// with continue.
			    	    						if (choice == 0) {
			    	    							if (CHECK[i]) {
			    	    								
			    	    							} else {
			    	    								continue;
			    	    							}
			    	    						} else if (choice == 1) {
			    	    							if (!CHECK[i]) {
			    	    								
			    	    							} else {
			    	    								continue;
			    	    							}
			    	    						}
			    	    						    						
			    	    						try {
			    	    	    					cur.moveToPosition(i);
			    	    	    				} catch (Exception e) {
			    	    	    					PublicFunctions.log(e.toString() + " - TrashBox.multi-delete");
			    	    	    					break;
			    	    	    				}
			    	    	    				
			    	    	    				// _id at index 9 picks the row and protocol at index
			    	    	    				// 7 picks the SMS or MMS delete call.
			    	    	    				int id = cur.getInt(9);
			    	    	    				int protocol = cur.getInt(7);
			    	    	    				
			    	    	    				TrashManager mgr = new TrashManager(TrashBox.this, null, null);
			    	    	    				
			    	    	    				if (protocol == 0) {
			    	    	    					mgr.deleteSingleSMS(id + "");
			    	    	    					
			    	    	    				} else if (protocol == 1) {
			    	    	    					mgr.deleteSingleMMS(id + "");
			    	    	    				}
			    	    	    				
			    	    					}
			    	    					
			    	    					// The choice dialog travels as the message object so
			    	    					// that multi_action_handler can dismiss it on the main
			    	    					// thread.
			    	    					Message msg = Message.obtain(multi_action_handler, 0, choiceDialog);
					    	    	    	multi_action_handler.sendMessage(msg);
		    	    						
		    	    					} else {
		    	    						PublicFunctions.log("no cursor got. - TrashBox.multi-delete");
		    	    					}
	    	    					
	    	    					}
	    	    					
	    	    				}).start();
	    	    			}
	    	    		};
	    	    		
	    	    		DialogInterface.OnClickListener onNClick = new DialogInterface.OnClickListener() {
	    	    			public void onClick(DialogInterface dialog, int which) {
	    	    				choiceDialog.dismiss();
	    	    				dialog.dismiss();
	    	    			}
	    	    		};
	    	    		
	    	    		DialogInterface.OnCancelListener OnCancel = new DialogInterface.OnCancelListener() {
	    	    			public void onCancel(DialogInterface dialog) {
	    	    				choiceDialog.dismiss();
	    	    				dialog.dismiss();
	    	    			}
	    	    		};
	    	    		
	    	    		AlertDialog dialog = new AlertDialog.Builder(TrashBox.this).create();
	    	    		dialog.setTitle(R.string.str_trash_delete);
	    	    		dialog.setMessage(getString(R.string.str_trash_menu_delete_msg));
	    	        	dialog.setButton(getString(R.string.str_trash_sure), onYClick);
	    	        	dialog.setButton2(getString(R.string.str_trash_nope), onNClick);
	    	        	dialog.setOnCancelListener(OnCancel);
	    	        	dialog.show();
    	    	    }
	    		}
	    	};
	    	
	    	DialogInterface.OnCancelListener thisOnCancel = new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				STOP_ACTION = true;
    			}
    		};
	    	
    	    AlertDialog dialog = new AlertDialog.Builder(this)
       		.setTitle(R.string.str_trash_menu_delete)
       		.setSingleChoiceItems(adpt, 0, itemOnClick)
       		.create();
    	    
    	    dialog.setOnCancelListener(thisOnCancel);
    	    dialog.show();
    	}
		
		return true;
	}
	
	/**
	 * Runs on the main thread after a bulk restore or delete. It dismisses the choice dialog
	 * passed in msg.obj and then reloads the list in the current order.
	 */
	Handler multi_action_handler = new Handler() {
		 
        @Override
        public void handleMessage(Message msg) {

        	super.handleMessage(msg);
        	
        	// Kept in its own try so that a failed dismiss still lets the reload below run.
        	try{
        		AlertDialog dialog = (AlertDialog)msg.obj;
        		dialog.dismiss();
        	}catch (Exception e) {
        		PublicFunctions.log(e.toString() + " - TrashBox.multi_action_handler");
        	}
        	
    		try{
    			getList(SORT_BY);
    		}catch (Exception e) {
        		PublicFunctions.log(e.toString() + " - TrashBox.multi_action_handler");
        	}

        }
	};
        
        
    /**
     * Closes the old cursor first; if that close throws, the method logs and returns without
     * loading new data. Otherwise it queries again and, on a non-null cursor, builds a new adapter
     * and asks handler to attach it. The projection and selection arguments are not passed on.
     */
    public void getTrash(String[] projection, String selection,  int sort) {
    	if(adptTrashItems != null) {
    		try{
    			Cursor cur = adptTrashItems.getCursor();
		 		if(cur != null) cur.close();
    		}catch(Exception e){
    			PublicFunctions.log(e.toString() + " - TrashBox.getTrash");
    			return;
    		}
    	}
    	
    	Cursor cur = getSMSItems(sort);
    	if(cur != null) {
    		adptTrashItems = new TrashListViewAdapter(TrashBox.this, cur);
    		
    		handler.sendEmptyMessage(WHAT_FINISH_GETDATA);        		
    	}
    }
    
    /**
     * Builds one statement over SMS and MMS rows with eleven matching columns, ordered newest
     * first by the chosen key, and passes it as the only element of the array given to
     * TrashManager.query.
     */
    private Cursor getSMSItems(int sort) {
    	String str_sort;
    	// Sort 0 orders by bat_no; any other value orders by date.
    	if (sort == 0) {
    		str_sort = "bat_no";
    	} else {
    		str_sort = "date";
    	}
    	
    	// In the MMS half, pdu dates are multiplied by 1000 (5 becomes 5000) to match the sms date
    	// column in the shared ordering. Each pdu row gets '1' as protocol and '-1' as status, and
    	// the join keeps only addr rows whose type is '151'.
    	String sql = "  _oid, thread_id, address, date, read, type, body, protocol, status, _id, bak_bat_no as bat_no from sms " +
    			"union " +
    			"select pdu._oid as _oid, pdu.thread_id, addr.address, (pdu.date * 1000) as date, pdu.read, pdu.msg_box, pdu.sub as body, '1' as protocol, '-1' as status, pdu._id as _id, pdu.bak_bat_no as bat_no from pdu, addr where (pdu._oid = addr.msg_id) and (addr.type='151') " +
    			"order by " + str_sort + " DESC; -- ";
    	
    	TrashManager trash = new TrashManager(TrashBox.this, null, null);
 		
 		return trash.query(TrashManager.TABLE_SMS, new String[]{ sql });
    }
 
    /**
     * Shows the progress bar and rebuilds the list on the calling thread. Any exception is logged,
     * hides the bar and appears as a toast.
     */
    private void getList(int sort) {
    	
    	prgbLoading.setVisibility(View.VISIBLE);
    	
    	try{
			getTrash(null, null, sort);
			// Attaches the long-press listener again after each reload.
			lstvTrashItems.setOnItemLongClickListener(lstvTrashOnItemLongClick);
		}catch(Exception e){
			PublicFunctions.log(e.toString() + " - TrashBox.getList");
			prgbLoading.setVisibility(View.GONE);
	        ShowToast(e.toString());
			return;
		}
    }
    
    // Callback which sets the data once the one time run operation is done.
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

                super.handleMessage(msg);
                
                // Sets the adapter here so that every list update goes through this handler.
                if (msg.what == WHAT_FINISH_GETDATA){

                    try {
                    	lstvTrashItems.setAdapter(adptTrashItems);
                    } catch (Exception e) {
                    }
                }
                
                // Reloads so the restored row leaves the list; arg1 is 0 on success and 1 on
                // failure, and only success shows a toast.
                if (msg.what == WHAT_FINISH_RESTORE){
                	getList(SORT_BY);
                	if (msg.arg1 == 0) ShowToast(getString(R.string.str_trash_restored));
                }
                
                try{
                	// Hides the bar for every message code, including after the restore reload.
                	prgbLoading.setVisibility(View.GONE);
                }catch(Exception e){
                	PublicFunctions.log(e.toString() + " - TrashBox.hanlder");
                }
        }
    };
    
	/**
	 * Returns false, so the long press is not consumed by this listener.
	 */
	AdapterView.OnItemLongClickListener lstvTrashOnItemLongClick = new AdapterView.OnItemLongClickListener() {
		
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
			
			// Reads the row's _id (index 9) and protocol (index 7) before the dialog opens; both
			// are final so the dialog's callbacks can use them.
			CursorAdapter cuAdpt = (CursorAdapter)parent.getAdapter();
			Cursor cu = cuAdpt.getCursor();
			cu.moveToPosition(position);
			
			final int id = cu.getInt(9);
			final int protocol = cu.getInt(7);
			
    	    ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	    Map<String, Object> map;
    	    
    	    //restore.
    	    map = new HashMap<String, Object>();
    	    map.put("icon", R.drawable.ic_back);
    	    map.put("action", R.string.str_trash_restore);
    	    map.put("descr", R.string.str_trash_restore_descr);
    	    list.add(map);
    	    
    	    //delete.
    	    map = new HashMap<String, Object>();
    	    map.put("icon", R.drawable.ic_delete_message);
    	    map.put("action", R.string.str_trash_delete);
    	    map.put("descr", R.string.str_trash_delete_descr);
    	    list.add(map);
    	         
    	    String[] from = {"icon", "action", "descr"};
    	    SimpleAdapter adpt = new MySimpleAdapter(TrashBox.this, list, R.layout.simple_selection_item, from, new int[] {R.id.img_simple_selection_icon, R.id.txtv_simple_selection_name, R.id.txtv_simple_selection_descr});
    	    
    	    DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
    	    	
	    	    public void onClick(final DialogInterface dialog, final int which) {
	    	    	// Restore runs on a worker thread and reports through handler with
	    	    	// WHAT_FINISH_RESTORE, so the reload and toast happen on the main thread.
	    	    	if (which == 0) {
	    	    		if (protocol == 0) {
	    	    			try{
			    	    		prgbLoading.setVisibility(View.VISIBLE);
			    				new Thread(new Runnable() {
			    					
			    					public void run() {
			    						
			    						TrashManager mgr = new TrashManager(TrashBox.this, null, null);
			    						boolean result = mgr.restoreSingleSms(id + "");
			    						// 0 means success and 1 means failure; handler shows the
			    						// restored toast only for 0.
			    						int resultCode = 0;
			    						if (!result) {
			    							 resultCode = 1;
			    						}
			    						Message msg = Message.obtain(handler, WHAT_FINISH_RESTORE, resultCode, 0);
				    	    			handler.sendMessage(msg);
			    					}
			    					
			    				}).start();
	    				
			    			}catch (Exception e) {
			    				PublicFunctions.log(e.toString() + " - TrashBox.restoreSingleSMS");
			    			}
	    	    		} else if (protocol == 1) {
	    	    			try{
			    	    		prgbLoading.setVisibility(View.VISIBLE);
			    				new Thread(new Runnable() {
			    					
			    					public void run() {
			    						
			    						TrashManager mgr = new TrashManager(TrashBox.this, null, null);
			    						boolean result = mgr.restoreSingleMms(id + "");
			    						int resultCode = 0;
			    						if (!result) {
			    							 resultCode = 1;
			    						}
			    						Message msg = Message.obtain(handler, WHAT_FINISH_RESTORE, resultCode, 0);
				    	    			handler.sendMessage(msg);
				    	    			
			    					}
			    					
			    				}).start();
			    				
			    			}catch (Exception e) {
			    				PublicFunctions.log(e.toString() + " - TrashBox.restoreSingleMMS");
			    			}
	    	    		}
	    	    		
	    		     } else if(which == 1){
	    		    	 	 // Delete asks for confirmation first, then runs on the main thread:
	    		    	 	 // it deletes by protocol, closes this row's cursor, reloads in the
	    		    	 	 // current order, and shows the deleted toast only when the delete
	    		    	 	 // returned true.
	    		    	 	 DialogInterface.OnClickListener yOnClick = new DialogInterface.OnClickListener() {
	    	    			public void onClick(DialogInterface dialog, int which) {
	    	    				if (protocol == 0) {
	    	    					TrashManager mgr = new TrashManager(TrashBox.this, null, null);
	    	    					boolean b = mgr.deleteSingleSMS(id + "");
	    	    					cu.close();
	    	    					getList(SORT_BY);
	    	    					if (b) ShowToast(getString(R.string.str_trash_deleted));
	    	    					dialog.dismiss();
	    	    				} else if (protocol == 1){
	    	    					TrashManager mgr = new TrashManager(TrashBox.this, null, null);
	    	    					boolean b = mgr.deleteSingleMMS(id + "");
	    	    					cu.close();
	    	    					getList(SORT_BY);
	    	    					if (b) ShowToast(getString(R.string.str_trash_deleted));
	    	    					dialog.dismiss();
	    	    				}
	    	    			}
	    	    		};
	    	    		
	    	    		DialogInterface.OnClickListener nOnClick = new DialogInterface.OnClickListener() {
	    	    			public void onClick(DialogInterface dialog, int which) {
	    	    				if (protocol == 0) {
	    	    					dialog.dismiss();
	    	    				}
	    	    			}
	    	    		};
	    	    		
	    	    		AlertDialog confirmDialog = new AlertDialog.Builder(TrashBox.this).create();
	    	    		confirmDialog.setTitle(getString(R.string.str_trash_dialog_title));
	    	    		confirmDialog.setMessage(getString(R.string.str_trash_dialog_message));
	    	        	confirmDialog.setButton(getString(R.string.str_trash_sure), yOnClick);
	    	        	confirmDialog.setButton2(getString(R.string.str_trash_nope), nOnClick);
	    	        	confirmDialog.show();
	    		     }
	    	    	 // Closes the restore or delete choice dialog right after the tap; the
	    	    	 // confirmation dialog or the worker thread carries on by itself.
	    	    	 dialog.dismiss();
	    		}
	    	};
    	    	
    	    AlertDialog dialog = new AlertDialog.Builder(TrashBox.this)
               		.setTitle(getString(R.string.str_trash_title))
               		.setSingleChoiceItems(adpt, 0, itemOnClick)
               		.create();
            
            dialog.show();
            
            return false;
		}
	};
	
    /**
     * Long toast used for status messages and for exception text from getList.
     */
    private void ShowToast(String str) {
    	Toast.makeText(TrashBox.this, str, Toast.LENGTH_LONG).show();
    }
	
}
