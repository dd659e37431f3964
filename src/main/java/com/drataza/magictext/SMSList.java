/*
 * Shows the device's SMS and MMS conversations as a list, with a search box, a compose button, a
 * quick-action chooser and an options menu for silent mode, trash, account, settings, a separate
 * free-SMS app and bulk actions. The list loads through refreshSmsList, then getSMSList, then
 * getSMSThreads, and handler applies the new adapter and restores the header. Mark-all-read runs
 * inline on the UI thread. Delete-all, backup and restore run on worker threads and post the
 * dialog to close to multiaction_handler, which dismisses it and reloads the list. Every chooser
 * dialog is built from maps keyed icon, name, descr and optionally process, bound by
 * MySimpleAdapter to one row layout.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversation-list screen. It tapping a row opens the thread, and long-pressing a row opens
 * SMSActions, whose result can reopen that thread.
 */
public class SMSList extends Activity {
	public String strPackageName;

	/**
	 * The msg.what value handler checks before installing adptSMS into the list. It is the only
	 * code sent in this class.
	 */
	private int intApplySMS = 1;
	/**
	 * Request code for opening a thread. It must differ from intSMSDetailIntent's sibling so
	 * onActivityResult can tell the two launches apart.
	 */
	private int intSMSDetailIntent = 0;
	/**
	 * Request code for SMSActions. Only results with this code and RESULT_OK are acted on.
	 */
	private int intSMSActionIntent = 1;

	private ProgressBar prgbLoading;
	private CursorAdapter adptSMS;
	private ImageButton btnSearch;
	private ListView lstvSMS;
	private ImageButton btnCompose;
	private TextView txtvTitle;
	private EditText txtbSearch;
	private ImageButton btnQuickAction;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smslist);

		// Copied from GeneralSettings when the activity is created.
		strPackageName = GeneralSettings.PACKAGE_NAME;

		prgbLoading = (ProgressBar) findViewById(R.id.prgb_loading);
		btnSearch = (ImageButton) findViewById(R.id.btn_search);
		lstvSMS = (ListView) findViewById(R.id.lst_list);
		btnCompose = (ImageButton) findViewById(R.id.btn_compose);
		txtvTitle = (TextView) findViewById(R.id.txtv_title);
		txtbSearch = (EditText) findViewById(R.id.txtb_searchbox);
		btnQuickAction = (ImageButton) findViewById(R.id.btn_quick_action);

		// Long-click must be enabled for lstvSMSOnLongClick to fire and open the per-conversation
		// actions.
		lstvSMS.setClickable(true);
		lstvSMS.setFocusable(true);
		lstvSMS.setLongClickable(true);

		lstvSMS.setOnItemClickListener(lstvSMSOnItemClick);
		lstvSMS.setOnItemLongClickListener(lstvSMSOnLongClick);
		btnSearch.setOnClickListener(btnSearchOnClick);
		btnCompose.setOnClickListener(btnComposeOnClick);
		btnQuickAction.setOnClickListener(btnQuickActionOnClick);

		PublicFunctions.starTheApp(this);
		// The first load runs here on the UI thread. The adapter is installed later, when handler
		// processes the posted message.
		refreshSmsList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.main_menu, menu);

		// Icon mapping: sound and vibrate on gives the off icon, both off gives the on icon, and
		// vibrate only gives the vibrate icon. Sound without vibrate falls to the else branch and
		// also shows the off icon.
		MenuItem silentMode = menu.findItem(R.id.main_menu_silent);

		if (GeneralSettings.sound(this) && GeneralSettings.vibrate(this)) {
			silentMode.setIcon(R.drawable.ic_menu_silent_mode_off);
		} else if (!GeneralSettings.sound(this)
				&& !GeneralSettings.vibrate(this)) {
			silentMode.setIcon(R.drawable.ic_menu_silent_mode_on);
		} else if (!GeneralSettings.sound(this)
				&& GeneralSettings.vibrate(this)) {
			silentMode.setIcon(R.drawable.ic_menu_silent_mode_vibrate);
		} else {
			silentMode.setIcon(R.drawable.ic_menu_silent_mode_off);
		}

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		MenuItem silentMode = menu.findItem(R.id.main_menu_silent);
		MenuItem freeSms = menu.findItem(R.id.main_menu_freesms);
		if (GeneralSettings.hideFreeSms(this)) {
			freeSms.setVisible(false);
		} else {
			freeSms.setVisible(true);
		}

		if (GeneralSettings.sound(this) && GeneralSettings.vibrate(this)) {
			silentMode.setIcon(R.drawable.ic_menu_silent_mode_off);
		} else if (!GeneralSettings.sound(this)
				&& !GeneralSettings.vibrate(this)) {
			silentMode.setIcon(R.drawable.ic_menu_silent_mode_on);
		} else if (!GeneralSettings.sound(this)
				&& GeneralSettings.vibrate(this)) {
			silentMode.setIcon(R.drawable.ic_menu_silent_mode_vibrate);
		} else {
			silentMode.setIcon(R.drawable.ic_menu_silent_mode_off);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.main_menu_silent:
			// The one-argument call reports whether the first-use tip is still due. If it is, the
			// tip is shown and the silent-mode chooser opens only after the tip is confirmed.
			if (FirstTimeUseTip.silentMode(this)) {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
						setSilenceMode();
					}
				};

				FirstTimeUseTip.silentMode(this, onClick);
			} else {
				setSilenceMode();
			}

			return true;
		case R.id.main_menu_trash:

			intent = new Intent(this, TrashBox.class);
			startActivity(intent);
			return true;
		case R.id.main_menu_account:

			intent = new Intent(this, AccountInfo.class);
			startActivity(intent);
			return true;
		case R.id.main_menu_freesms:

			// Launches another app's main activity by explicit component. If that app is not
			// installed, startActivity throws, and the catch logs it and offers the download
			// prompt instead.
			try {
				intent = new Intent();

				ComponentName cn = new ComponentName(
						"com.drataza.emailtotext",
						"com.drataza.emailtotext.Main");
				intent.setComponent(cn);
				intent.setAction("android.intent.action.MAIN");
				startActivity(intent);
			} catch (Exception e) {
				PublicFunctions.log(e.toString()
						+ " - SMSList - Launch Free SMS sender");

				downloadFressSMS();
			}
			return true;
		case R.id.main_menu_setting:
			intent = new Intent(this, Settings.class);
			startActivity(intent);

			return true;
		case R.id.main_menu_more:
			// The same MenuItem is passed on, though the bulk-action chooser only builds its own
			// dialog.
			multiActions(item);

			return true;
		default:
			return false;
		}
	}

	/**
	 * Confirmation dialog whose positive button opens the other app's store listing through a
	 * market: URI with ACTION_VIEW. The negative button only dismisses.
	 */
	public void downloadFressSMS() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				final Uri uri = Uri
						.parse("market://details?id=com.drataza.emailtotext");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		};

		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.str_mainmenu_freesms));
		dlg
				.setMessage(getString(R.string.str_mainmenu_freesms_no_install));
		dlg.setButton(getString(R.string.str_mainmenu_freesms_y), yesListener);
		dlg.setButton2(getString(R.string.str_mainmenu_freesms_n), noListener);

		dlg.show();
	}

	/**
	 * Bulk-action chooser. Row indexes 0 to 3 map to mark all read, backup, restore and delete
	 * everything. The click listener's which value picks the branch, so the row order here must
	 * match those branches.
	 */
	public void multiActions(MenuItem item) {
		// -------------------Build the selection list-------------------
		ArrayList<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
		Map<String, Object> item1, item2, item3, item4;
		// One-element array, so the anonymous listeners below can change the flag. Once a delete
		// starts, it is false and dialogOnCancel re-shows the chooser. The chooser then stays up
		// until multiaction_handler dismisses it.
		final boolean alowDismiss[] = { true };

		// Every row starts with process set to GONE, so its progress bar is hidden until an action
		// swaps in a map with VISIBLE.
		item1 = new HashMap<String, Object>();
		item1.put("icon", R.drawable.ic_checkall);
		item1.put("name", getString(R.string.str_mainmenu_readall));
		item1.put("descr", getString(R.string.str_mainmenu_readall_descr));
		item1.put("process", View.GONE);
		actions.add(item1);

		item2 = new HashMap<String, Object>();
		item2.put("icon", R.drawable.ic_blue_external_drive_backup);
		item2.put("name", getString(R.string.str_mainmenu_backup));
		item2.put("descr", getString(R.string.str_mainmenu_backup_descr));
		item2.put("process", View.GONE);
		actions.add(item2);

		item3 = new HashMap<String, Object>();
		item3.put("icon", R.drawable.ic_back);
		item3.put("name", getString(R.string.str_mainmenu_restore));
		item3.put("descr", getString(R.string.str_mainmenu_restore_descr));
		item3.put("process", View.GONE);
		actions.add(item3);

		item4 = new HashMap<String, Object>();
		item4.put("icon", R.drawable.ic_remove);
		item4.put("name", getString(R.string.str_mainmenu_delete));
		item4.put("descr", getString(R.string.str_mainmenu_delete_descr));
		item4.put("process", View.GONE);
		actions.add(item4);

		String[] column = { "icon", "name", "descr", "process" };
		MySimpleAdapter adpt = new MySimpleAdapter(this, actions,
				R.layout.simple_selection_item, column, new int[] {
						R.id.img_simple_selection_icon,
						R.id.txtv_simple_selection_name,
						R.id.txtv_simple_selection_descr,
						R.id.prgb_simple_selection_acting });
		// -----------------------click response--------------------------
		DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
			// Blocks repeated taps. It is cleared on the first tap and set back only by the delete
			// confirmation's No and cancel handlers, so after a delete is confirmed the chooser
			// ignores further taps.
			boolean can_act = true;

			@Override
			public void onClick(DialogInterface dlg, final int which) {
				if (!can_act)
					return;
				can_act = false;
				if (which == 0) {
					// -------------------read box action---------------------
					ContentValues values = new ContentValues();
					// Marks every unread SMS and MMS as read by matching read = '0'. Message
					// notifications are cleared only if both updates succeed, because an exception
					// skips straight to the log.
					values.put("read", 1);
					ContentResolver cr = getContentResolver();
					try {
						cr.update(SMSUris.URI_SMS_ALL, values, "read = '0'",
								null);

						cr.update(SMSUris.URI_MMS_ALL, values, "read = '0'",
								null);

						Notify.cleanMessageNotic(SMSList.this);
					} catch (Exception e) {
						PublicFunctions.log(e.toString()
								+ " - SMSList.multiaction_readall");
					}
					dlg.dismiss();
				} else if (which == 1) {

					// -------------------backup action-----------------------
					if (FirstTimeUseTip.backup(SMSList.this)) {
						// On first use the backup tip is shown first. Confirming it closes both
						// the tip and the chooser before backupMessage asks for its own
						// confirmation.
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								dlg.dismiss();
								backupMessage();
							}
						};
						FirstTimeUseTip.backup(SMSList.this, onClick);
					} else {
						dlg.dismiss();
						backupMessage();
					}
				} else if (which == 2) {

					// -------------------restore action-----------------------
					restoreMessage();
					// restoreMessage opens its own dialogs, so the chooser can close immediately.
					dlg.dismiss();
				} else if (which == 3) {

					// -------------------delete box action
					// content-----------------------
					DialogInterface.OnClickListener yOnClick = new DialogInterface.OnClickListener() {
						// Yes on the delete confirmation. It closes the confirmation, pins the
						// chooser open through alowDismiss, then deletes all MMS before all SMS
						// off the UI thread.
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							alowDismiss[0] = false;
							new Thread(new Runnable() {

								@Override
								public void run() {
									ContentResolver cr = getContentResolver();
									try {
										cr.delete(SMSUris.URI_MMS_ALL, null,
												null);
										cr.delete(SMSUris.URI_SMS_ALL, null,
												null);
									} catch (Exception e) {
										PublicFunctions
												.log(e.toString()
														+ " - SMSList.multiaction_delete");

									}

									// The chooser travels as msg.obj, so multiaction_handler can
									// dismiss it and reload the list after the worker ends, even
									// if a delete threw.
									Message msg = Message.obtain(
											multiaction_handler, 0, dlg);
									multiaction_handler.sendMessage(msg);
								}
							}).start();
						}
					};
					DialogInterface.OnClickListener nOnClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining re-enables taps and closes both dialogs. The OnCancel
							// listener below does the same for the back key.
							can_act = true;
							dlg.dismiss();
							dialog.dismiss();
						}
					};

					DialogInterface.OnCancelListener OnCancel = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							can_act = true;
							dlg.dismiss();
							dialog.dismiss();
						}
					};

					AlertDialog dialog = new AlertDialog.Builder(SMSList.this)
							.create();
					dialog.setTitle(getString(R.string.str_mainmenu_delete));
					dialog.setMessage(getString(R.string.str_mainmenu_delete_dialog_msg));
					dialog.setButton(
							getString(R.string.str_mainmenu_ok), yOnClick);
					dialog.setButton2(
							getString(R.string.str_mainmenu_no), nOnClick);
					dialog.setOnCancelListener(OnCancel);
					dialog.show();
					// Swaps row 3's map for one with the in-progress description and process
					// VISIBLE, so that row is meant to show a progress bar while the delete runs.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("icon", R.drawable.ic_remove);
					map.put("name", getString(R.string.str_mainmenu_delete));
					map.put("descr", getString(R.string.str_mainmenu_delete_ing));
					map.put("process", View.VISIBLE);
					actions.set(which, map);
				}
			}

		};
		// -------------------Dialog-----------------------------
		DialogInterface.OnCancelListener dialogOnCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				if (!alowDismiss[0]) {
					AlertDialog dialog = (AlertDialog) dlg;
					dialog.show();
				}
			}
		};
		// The second argument, 0, preselects the first row, but the action runs only from the
		// click listener.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.str_mainmenu_more).setSingleChoiceItems(adpt, 0,
				itemOnClick).create();

		dialog.setOnCancelListener(dialogOnCancel);
		dialog.show();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views. Workers send what 0 with the dialog to close as obj, and every message triggers a
	 * full list reload.
	 */
	Handler multiaction_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				AlertDialog dialog = (AlertDialog) msg.obj;
				dialog.dismiss();

				refreshSmsList();
			} catch (Exception e) {
				// A failed cast or dismiss is only logged, and refreshSmsList is then skipped for
				// that message.
				PublicFunctions.log(e.toString()
						+ " - SMSList.multiaction_handler");
			}

		}
	};

	public void backupMessage() {

		// The backup root must already be writable before any confirmation is shown. Otherwise
		// only the no-space toast appears.
		File path = new File(GeneralSettings.MEDIA_STORAGE_BACKUP());
		if (!path.canWrite()) {
			ShowToast(getString(R.string.str_mainmenu_backup_nospace));
		} else {
			DialogInterface.OnClickListener onYClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					// Each backup gets a folder named with the decimal text of the current epoch
					// milliseconds. restoreMessage later turns that name back into a readable time
					// through TimeFormatter.
					final String backup = (new Long(System.currentTimeMillis()))
							.toString();

					File path = new File(
							GeneralSettings.MEDIA_STORAGE_BACKUP() + backup);
					// The folder is created only if it is missing. Failing to create it or to
					// write to it shows the same no-space toast and aborts before any thread
					// starts.
					if (!path.exists() && !path.mkdirs()) {
						ShowToast(getString(R.string.str_mainmenu_backup_nospace));
						dlg.dismiss();
						return;
					}
					if (!path.canWrite()) {
						ShowToast(getString(R.string.str_mainmenu_backup_nospace));
						dlg.dismiss();
						return;
					}
					// A one-row list whose process flag is VISIBLE, so the progress dialog shows a
					// spinner with the in-progress text.
					ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("icon", R.drawable.ic_blue_external_drive_backup);
					map.put("name", getString(R.string.str_mainmenu_backup));
					map.put("descr", getString(R.string.str_mainmenu_backup_ing));
					map.put("process", View.VISIBLE);
					list.add(map);
					String[] column = { "icon", "name", "descr", "process" };
					MySimpleAdapter adpt = new MySimpleAdapter(SMSList.this,
							list, R.layout.simple_selection_item, column,
							new int[] { R.id.img_simple_selection_icon,
									R.id.txtv_simple_selection_name,
									R.id.txtv_simple_selection_descr,
									R.id.prgb_simple_selection_acting });
					AlertDialog dialog = new AlertDialog.Builder(
							SMSList.this).setTitle(R.string.str_mainmenu_backup)
							.setSingleChoiceItems(adpt, 0, null).create();
					// The progress dialog cannot be cancelled. Only multiaction_handler closes it,
					// after the worker thread ends.
					dialog.setCancelable(false);
					dialog.show();
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// SMS are written before MMS, each through its own BackupManager
								// on the same folder name. An exception in the SMS step skips the
								// MMS step, but the handler message is still sent.
								BackupManager backupSms = new BackupManager(
										SMSList.this, backup);
								backupSms.backupSms();

								BackupManager backupMms = new BackupManager(
										SMSList.this, backup);
								backupMms.backupMms();
							} catch (Exception e) {
								PublicFunctions.log(e.toString()
										+ " - SMSList.backupMessages");
							}
							Message msg = Message.obtain(multiaction_handler,
									0, dialog);
							multiaction_handler.sendMessage(msg);
						}
					}).start();

					// Closes the confirmation dialog right away. The non-cancelable progress
					// dialog stays up until the worker's message arrives.
					dlg.dismiss();
				}
			};

			DialogInterface.OnClickListener onNClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
				}
			};
			DialogInterface.OnCancelListener OnCancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					dlg.dismiss();
				}
			};

			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getString(R.string.str_mainmenu_backup));
			dialog.setMessage(getString(R.string.str_mainmenu_backup_msg));
			dialog.setButton(getString(R.string.str_mainmenu_ok), onYClick);
			dialog.setButton2(getString(R.string.str_mainmenu_no), onNClick);
			dialog.setOnCancelListener(OnCancel);
			dialog.show();

		}
	}

	public void restoreMessage() {
		// listFiles returns null when the backup root is missing, is not a directory or cannot be
		// read. The null and empty cases share the no-backup toast.
		File dir = new File(GeneralSettings.MEDIA_STORAGE_BACKUP());
		File[] backups = dir.listFiles();
		if (backups == null || backups.length == 0) {
			ShowToast(getString(R.string.str_mainmenu_restore_noback));
			return;
		}
		final ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		final boolean alowDismiss[] = { true };
		// Only subdirectories become rows, so plain files in the root are ignored. The name column
		// is the folder name, which is passed to BackupManager when restoring.
		for (int i = 0; i < backups.length; i++) {
			if (backups[i].isDirectory()) {
				map = new HashMap<String, Object>();
				map
						.put("icon", R.drawable.ic_blue_external_drive_backup);
				map.put("name", backups[i].getName());
				map
						.put(
								"descr",
								getString(R.string.str_mainmenu_restore_backuptime)
										+ " "
										+ TimeFormatter.strToLocaleTime((backups[i]
												.getName())));
				map.put("process", View.GONE);
				list.add(map);
			}

		}
		// A root holding only files also yields the no-backup toast.
		if (list.size() == 0) {
			ShowToast(getString(R.string.str_mainmenu_restore_noback));
			return;
		}
		String[] column = { "icon", "name", "descr", "process" };
		MySimpleAdapter adpt = new MySimpleAdapter(SMSList.this, list,
				R.layout.simple_selection_item, column, new int[] {
						R.id.img_simple_selection_icon,
						R.id.txtv_simple_selection_name,
						R.id.txtv_simple_selection_descr,
						R.id.prgb_simple_selection_acting });
		// -----------------------click response--------------------------
		DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
			// Set false on the first tap and never reset in this listener, so a chooser allows one
			// restore attempt. The No and cancel handlers close the chooser to end that attempt.
			boolean can_act = true;

			@Override
			public void onClick(DialogInterface dlg, final int which) {
				if (!can_act)
					return;
				can_act = false;

				// Copies the picked row with process VISIBLE and replaces it in the list, so that
				// row is meant to show a spinner.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("icon", list.get(which).get("icon"));
				map.put("name", list.get(which).get("name"));
				map.put("descr", list.get(which).get("descr"));
				map.put("process", View.VISIBLE);
				list.set(which, map);
				// The folder name picked, for example a millisecond stamp written by
				// backupMessage, names the backup both BackupManager instances read.
				final String db = (String) list.get(which).get("name");
				DialogInterface.OnClickListener onYClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Pins the chooser open: while alowDismiss[0] is false, dialogOnCancel
						// re-shows it on back, until multiaction_handler dismisses it after the
						// worker ends.
						alowDismiss[0] = false;
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									// SMS are restored before MMS. An exception in the first step
									// skips the second, and both cases still send the handler
									// message.
									BackupManager backupSms = new BackupManager(
											SMSList.this, db);
									backupSms.restoreSms();

									BackupManager backupMms = new BackupManager(
											SMSList.this, db);
									backupMms.restoreMms();
								} catch (Exception e) {

									PublicFunctions.log(e.toString()
											+ " - SMSList.RestoreMessages");
								}
								Message msg = Message.obtain(
										multiaction_handler, 0, dlg);
								multiaction_handler.sendMessage(msg);
							}
						}).start();
					}
				};
				DialogInterface.OnClickListener onNClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dlg.dismiss();
						dialog.dismiss();
					}
				};

				DialogInterface.OnCancelListener OnCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dlg.dismiss();
						dialog.dismiss();
					}
				};

				AlertDialog dialog = new AlertDialog.Builder(SMSList.this)
						.create();
				dialog.setTitle(R.string.str_mainmenu_restore);
				dialog.setMessage(getString(R.string.str_mainmenu_restore_msg));
				dialog.setButton(getString(R.string.str_mainmenu_ok),
						onYClick);
				dialog.setButton2(getString(R.string.str_mainmenu_no), onNClick);
				dialog.setOnCancelListener(OnCancel);
				dialog.show();
			}

		};
		// Same re-show logic as in multiActions, using this chooser's own alowDismiss flag.
		DialogInterface.OnCancelListener dialogOnCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				if (!alowDismiss[0]) {
					AlertDialog dialog = (AlertDialog) dlg;
					dialog.show();
				}
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.str_mainmenu_restore_choose).setSingleChoiceItems(
				adpt, 0, itemOnClick).create();

		dialog.setOnCancelListener(dialogOnCancel);
		dialog.show();
	}

	/**
	 * Three-row silent chooser. Each row writes the sound and vibrate pair that
	 * onCreateOptionsMenu and onMenuOpened map back to the same icon.
	 */
	public void setSilenceMode() {
		ArrayList<Map<String, Object>> selection = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("icon", R.drawable.ic_menu_silent_mode_on);
		map.put("name", getString(R.string.str_mainmenu_silent_on));
		map.put("descr", getString(R.string.str_mainmenu_silent_on_descr));
		selection.add(map);

		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.ic_menu_silent_mode_off);
		map.put("name", getString(R.string.str_mainmenu_silent_off));
		map.put("descr", getString(R.string.str_mainmenu_silent_off_descr));
		selection.add(map);

		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.ic_menu_silent_mode_vibrate);
		map.put("name", getString(R.string.str_mainmenu_silent_vibrate));
		map.put("descr", getString(R.string.str_mainmenu_silent_vibrate_descr));
		selection.add(map);

		// Only three columns are bound here, so these rows have no progress flag.
		String[] column = { "icon", "name", "descr" };
		MySimpleAdapter adpt = new MySimpleAdapter(this, selection,
				R.layout.simple_selection_item, column, new int[] {
						R.id.img_simple_selection_icon,
						R.id.txtv_simple_selection_name,
						R.id.txtv_simple_selection_descr });
		// -----------------click response----------------------
		DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {

				// Row 0 turns sound and vibrate both off. Row 1 turns both on. Row 2 turns sound
				// off and leaves vibrate on.
				if (which == 0) {
					// -------------------on-------------------------
					GeneralSettings.sound(SMSList.this, false);
					GeneralSettings.vibrate(SMSList.this, false);
				} else if (which == 1) {
					// -------------------off--------------------------
					GeneralSettings.sound(SMSList.this, true);
					GeneralSettings.vibrate(SMSList.this, true);
				} else if (which == 2) {
					// -------------------vibtate
					// only--------------------------
					GeneralSettings.sound(SMSList.this, false);
					GeneralSettings.vibrate(SMSList.this, true);
				}
				dlg.dismiss();
			}
		};
		// ---------Dialog-----------
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.str_mainmenu_silent).setSingleChoiceItems(adpt, 0,
				itemOnClick).create();
		dialog.show();
	}

	View.OnClickListener btnQuickActionOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// -------------------Build the selection list-------------------
			ArrayList<Map<String, Object>> selection = new ArrayList<Map<String, Object>>();
			Map<String, Object> map;
			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.ic_launcher_im);
			map.put("name", getString(R.string.str_quickaction_smslibrary));
			map.put("descr", getString(R.string.str_quickaction_smslibrary_d));
			selection.add(map);

			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.ic_ecard);
			map.put("name", getString(R.string.str_quickaction_ecard));
			map.put("descr", getString(R.string.str_quickaction_ecard_d));
			selection.add(map);

			map = new HashMap<String, Object>();
			map.put("icon", R.drawable.ic_quicktext);
			map.put("name", getString(R.string.str_quickaction_quicktext));
			map.put("descr", getString(R.string.str_quickaction_quicktext_d));
			selection.add(map);

			// The quick-action rows bind only icon, name and descr, without a progress bar.
			String[] column = { "icon", "name", "descr" };
			MySimpleAdapter adpt = new MySimpleAdapter(SMSList.this,
					selection, R.layout.simple_selection_item, column,
					new int[] { R.id.img_simple_selection_icon,
							R.id.txtv_simple_selection_name,
							R.id.txtv_simple_selection_descr, });
			// --------------------------click response----------------------
			DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					// Each row opens a different activity of com.drataza.smslibrary. If the
					// launch throws, DownloadApp.downloadLibrary runs instead.
					if (which == 0) {
						try {
							Intent intent = new Intent();
							ComponentName cn = new ComponentName(
									"com.drataza.smslibrary",
									"com.drataza.smslibrary.Library");
							intent.setComponent(cn);
							intent.setAction("android.intent.action.MAIN");
							startActivity(intent);
						} catch (Exception e) {
							DownloadApp.downloadLibrary(SMSList.this);
						}
					} else if (which == 1) {
						try {
							Intent intent = new Intent();
							ComponentName cn = new ComponentName(
									"com.drataza.smslibrary",
									"com.drataza.smslibrary.Ecard");
							intent.setComponent(cn);
							intent.setAction("android.intent.action.MAIN");
							startActivity(intent);
						} catch (Exception e) {
							DownloadApp.downloadLibrary(SMSList.this);
						}
					} else if (which == 2) {
						try {
							Intent intent = new Intent();
							ComponentName cn = new ComponentName(
									"com.drataza.smslibrary",
									"com.drataza.smslibrary.QuickText");
							intent.setComponent(cn);
							intent.setAction("android.intent.action.MAIN");
							startActivity(intent);
						} catch (Exception e) {
							DownloadApp.downloadLibrary(SMSList.this);
						}
					}
					dlg.dismiss();
				}
			};
			// ---------Dialog-----------
			AlertDialog dialog = new AlertDialog.Builder(SMSList.this)
					.setTitle(R.string.str_quickaction_title)
					.setSingleChoiceItems(adpt, 0, itemOnClick).create();

			dialog.show();
		}
	};

	View.OnClickListener btnComposeOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Threading is opened without a thread id extra, unlike viewThread, which passes one.
			Intent intentCompose = new Intent(SMSList.this, Threading.class);
			startActivity(intentCompose);
		}
	};

	View.OnClickListener btnSearchOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// The one-argument call checks whether the first-use tip is due. The two-argument call
			// shows it with no follow-up listener, and the search toggle below runs either way.
			if (FirstTimeUseTip.messageSearch(SMSList.this)) {
				FirstTimeUseTip.messageSearch(SMSList.this, null);
			}
			
			// The first tap swaps the title for an empty, focused search box. The second tap runs
			// the search and hides the box again.
			if (txtbSearch.getVisibility() == View.GONE) {
				txtvTitle.setVisibility(View.GONE);
				txtbSearch.setText("");
				txtbSearch.setVisibility(View.VISIBLE);
				txtbSearch.requestFocus();
			} else {
				// Empty text starts no search. SearchResult receives the keywords under KEYWORDS.
				if (txtbSearch.getText().length() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("KEYWORDS", txtbSearch.getText()
							.toString());
					Intent intentSearch = new Intent(SMSList.this, SearchResult.class);
					intentSearch.putExtras(bundle);
					startActivity(intentSearch);
				}
				txtbSearch.setVisibility(View.GONE);
				txtvTitle.setVisibility(View.VISIBLE);
			}

		}
	};

	/**
	 * Passes the tap straight to viewThread. Both list listeners rely on the list rows being
	 * cursor rows from getSMSThreads.
	 */
	AdapterView.OnItemClickListener lstvSMSOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			viewThread(parent, view, position, id);
		}
	};

	AdapterView.OnItemLongClickListener lstvSMSOnLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			viewOption(parent, view, position, id);
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// With a null adptSMS, setAdapter(null) empties the list. Reselecting the first
			// visible position keeps the scroll place across reloads.
			if (msg.what == intApplySMS) {
				lstvSMS.setAdapter(adptSMS);
				lstvSMS.setSelection(lstvSMS.getFirstVisiblePosition());
			}
			try {
				// Undoes the loading state refreshSmsList set up, whichever message code arrived.
				prgbLoading.setVisibility(View.GONE);
				btnSearch.setVisibility(View.VISIBLE);
				txtvTitle.setText(getString(R.string.app_title));
			} catch (Exception e) {
				PublicFunctions.log(e.toString() + " - SMSList.handler");
			}
		}
	};

	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent keyevent) {

		boolean bHandled = false;
		// Back closes an open search box before it ever closes the screen. This branch never calls
		// super, and it returns false.
		if (iKeyCode == KeyEvent.KEYCODE_BACK) {
			if (txtbSearch.getVisibility() == View.VISIBLE) {
				txtbSearch.setVisibility(View.GONE);
				txtvTitle.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
		} else {
			// The search key toggles the box the same way the search button does, then the key
			// still goes to the default handling.
			if (iKeyCode == KeyEvent.KEYCODE_SEARCH) {
				if (txtbSearch.getVisibility() == View.GONE) {
					txtvTitle.setVisibility(View.GONE);
					txtbSearch.setText("");
					txtbSearch.setVisibility(View.VISIBLE);
					txtbSearch.requestFocus();
				} else {
					txtbSearch.setVisibility(View.GONE);
					txtvTitle.setVisibility(View.VISIBLE);
				}
			}
			bHandled = super.onKeyDown(iKeyCode, keyevent);
		}
		return bHandled;
	}

	/**
	 * Reads the cursor row from lstvSMS, not from a, so onActivityResult can call this with null
	 * views. Column 0 is the thread _id from getSMSThreads.
	 */
	private boolean viewThread(AdapterView<?> a, View v, int position, long id) {
		Cursor cur = (Cursor) lstvSMS.getItemAtPosition(position);
		cur.moveToPosition(position);
		Bundle bundle = new Bundle();
		bundle.putString(Threading.SMS_THREAD_ID_KEY, cur.getString(0));
		Intent smsIntent = new Intent(SMSList.this, Threading.class);
		smsIntent.putExtras(bundle);
		startActivityForResult(smsIntent, intSMSDetailIntent);
		return false;
	}

	private boolean viewOption(AdapterView<?> a, View v, int position, long id) {
		// Column indexes follow the projection in getSMSThreads: 0 is _id, 2 is recipient_ids and
		// 4 is snippet. The row position is sent as text so the result can point back to it.
		Cursor cur = (Cursor) a.getItemAtPosition(position);
		cur.moveToPosition(position);
		Bundle bundle = new Bundle();
		bundle.putString("thread_id", cur.getString(0));
		bundle.putString("recipientIds", cur.getString(2));
		bundle.putString("body", cur.getString(4));
		bundle.putString("_index", (new Integer(position)).toString());
		Intent actIntent = new Intent(SMSList.this, SMSActions.class);
		actIntent.putExtras(bundle);
		startActivityForResult(actIntent, intSMSActionIntent);
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == intSMSDetailIntent) {
		}

		// SMSActions must return actFlag and _index as decimal strings, or Integer.parseInt
		// throws. Only actFlag 1 acts, reopening the thread at the returned row; for example
		// _index "3" reopens row 3.
		if (requestCode == intSMSActionIntent
				&& resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			int actFlag = Integer.parseInt(bundle.getString("actFlag"));
			int _index = Integer.parseInt(bundle.getString("_index"));

			if (actFlag == 1) {
				viewThread(null, null, _index, Long.parseLong("1"));
			}
		}

	}

	/**
	 * Closes the current adapter's cursor before querying again, so each reload holds one open
	 * cursor. Neither parameter is read in this method.
	 */
	public void getSMSList(final String[] _conditions, final String _where) {
		try {
			if (adptSMS != null) {
				Cursor cur = adptSMS.getCursor();
				if (cur != null) {
					cur.close();
				}

			}
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - SMSList.getSMSList");
		}

		Cursor cur = getSMSThreads();
		if (cur == null) {
			// the old adapter's cursor is closed above, so the list is emptied
			adptSMS = null;
			handler.sendEmptyMessage(intApplySMS);
			return;
		}
		// The new adapter is stored first. The list shows it only after handler processes the
		// message.
		final CursorAdapter adpt = new SMSListViewAdapter(this,	cur);
		adptSMS = adpt;
		if (adptSMS != null) {
			handler.sendEmptyMessage(intApplySMS);
		}
	}

	private Cursor getSMSThreads() {
		Cursor cursor = null;
		ContentResolver cr = this.getContentResolver();

		Uri uri = SMSUris.URI_SMS_THREADS;
		// The whole query is passed as the single projection entry. Its first half joins each
		// thread with its newest SMS (max _id per thread_id), taking sms.type and address. Its
		// second half covers threads with no SMS, using the newest pdu row's msg_box and an empty
		// address. The union is ordered newest day first. The trailing '; --' turns anything
		// appended after the projection into an SQL comment. Column order 0 _id, 1 message_count,
		// 2 recipient_ids, 3 day, 4 snippet is what viewThread and viewOption read by index.
		final String smsString = "threads._id as _id, threads.message_count as message_count, "
				+ "threads.recipient_ids as recipient_ids, threads.date as day, threads.snippet as snippet, "
				+ "threads.snippet_cs as snippet_cs, threads.type as type, threads.error as error, threads.read, "
				+ "threads.has_attachment as has_attachment, sms.type as smstype, sms.address  as address from threads, sms "
				+ "where (threads._id = sms.thread_id) "
				+ "and (sms._id in (select max(_id) from sms group by thread_id)) union "
				+ "select threads._id as _id, threads.message_count as message_count, threads.recipient_ids as recipient_ids, "
				+ "threads.date as day, threads.snippet as snippet, threads.snippet_cs as snippet_cs, "
				+ "threads.type as type, threads.error as error, threads.read, threads.has_attachment as has_attachment, pdu.msg_box as smstype, "
				+ "''  as address from threads, pdu where (threads._id = pdu.thread_id) "
				+ "and (threads._id not in (select distinct(thread_id) from sms)) "
				+ "and (pdu._id in (select max(_id) from pdu group by thread_id)) order by day desc; --";

		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		try {
			cursor = cr.query(uri, new String[] { smsString }, selection,
					selectionArgs, sortOrder);

		} catch (Exception e) {
			// A failed query is logged and shown as a toast, then null is returned, which
			// getSMSList turns into an empty list.
			PublicFunctions.log(e.toString() + " - SMSList.getSMSThreads");
			ShowToast(e.toString());
		}
		return cursor;
	}

	private void refreshSmsList() {
		// The loading state set here is cleared only by handler, so every path through this method
		// must post a message.
		prgbLoading.setVisibility(View.VISIBLE);
		btnSearch.setVisibility(View.GONE);
		txtvTitle.setText(getString(R.string.str_smslist_loading));
		
		try {
			getSMSList(null, null);
		} catch (Exception e) {
			// Posted even when loading throws, so the spinner and header reset. adptSMS may then
			// still be the old adapter, with its cursor already closed.
			handler.sendEmptyMessage(intApplySMS);
			PublicFunctions.log(e.toString() + " - SMSList.refreshSmsList");
		}
	}

	private void ShowToast(String _strMsg) {
		// Uses LENGTH_LONG for every toast raised by this screen.
		Toast.makeText(this, _strMsg, Toast.LENGTH_LONG).show();
	}

	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery leaves the cursor's lifecycle to the activity. The Uri must yield at least
		// one row with a DATA column, or getColumnIndexOrThrow or getString throws.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
}
