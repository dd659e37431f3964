/*
 * Shows a list of notification settings and changes them in place when a row is tapped. onCreate
 * wires the views and click listener, then getSettings builds one row map per setting from the
 * current GeneralSettings values and binds them through MySimpleAdapter. A tap looks up the row's
 * actionFlag. On/off settings are inverted and their row rebuilt with the new description; the
 * sound/vibrate row opens a choice dialog through setSilenceMode; the popup row starts
 * SettingPopupNotifier. Row position, list index and "_id" all match because getSettings adds rows
 * in order with ids counting from 0.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingNotifier
extends Activity
{
	/**
	 * These values are stored under each row's "actionFlag" key and switched on in the click
	 * listener, so they identify the setting regardless of the row's position.
	 */
	public static final int SET_NOTIFY = 1;
	public static final int SET_NOTIFY_MODE = 2;
	public static final int SET_FAILURE_NOTIFY = 3;
	public static final int SET_POPUP = 4;

	public String strPackageName;

	private TextView txtvTitle;
	private ListView lstvActions;
	private MySimpleAdapter adptActions;
	/**
	 * Row data keyed "_id", "actionFlag", "actionName", "actionDescr" and "check". getSettings
	 * replaces this list, so until then it is only an empty placeholder.
	 */
	private List<Map<String, Object>> lstActions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout and view ids are the same ones SettingPopupNotifier uses; only the title text
		// set below tells the two screens apart.
		setContentView(R.layout.settings_autoforward_to_email);

		lstvActions = (ListView) findViewById(R.id.lst_autoforward_to_email_list);
		txtvTitle = (TextView) findViewById(R.id.txtv_autoforward_to_email_title);
		txtvTitle.setText(getString(R.string.str_setting_notify));

		lstActions = new ArrayList<Map<String, Object>>();

		lstvActions.setOnItemClickListener(lstvActionsOnClick);

		// Must run after lstvActions is found, since it attaches the adapter to that view.
		getSettings();
	}

	/**
	 * The position is used directly as an index into lstActions, which holds because rows are
	 * never added or removed after getSettings.
	 */
	AdapterView.OnItemClickListener lstvActionsOnClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			int intAction = position;
			// The flag is stored as an Integer, so going through toString and parseInt yields the
			// same int.
			int intActionFlag = Integer.parseInt(lstActions.get(intAction).get("actionFlag").toString());

			switch (intActionFlag)
			{
				case SET_NOTIFY:
					// Toggles by reading the current value and writing its inverse; the
					// description below is then read back from GeneralSettings rather than taken
					// from this branch.
					if (GeneralSettings.notify(SettingNotifier.this))
						GeneralSettings.notify(SettingNotifier.this, false);
					else
						GeneralSettings.notify(SettingNotifier.this, true);

					String strActionDescr = getString(R.string.str_setting_notify_on);
					if (!GeneralSettings.notify(SettingNotifier.this))
						strActionDescr = getString(R.string.str_setting_notify_off);

					// Builds a fresh row that keeps the old "_id" and replaces the map at the same
					// index; setting the adapter again makes the list view rebuild its rows so the
					// new description shows.
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("_id", Integer.parseInt(lstActions.get(intAction).get("_id").toString()));
					item.put("actionFlag", SET_NOTIFY);
					item.put("actionName", getString(R.string.str_setting_notify));
					item.put("actionDescr", strActionDescr);
					item.put("check", View.GONE);
					lstActions.set(intAction, item);
					lstvActions.setAdapter(adptActions);
					break;

				case SET_NOTIFY_MODE:
					setSilenceMode(intAction);
					break;

				case SET_FAILURE_NOTIFY:
					if (GeneralSettings.notifySendFailed(SettingNotifier.this))
						GeneralSettings.notifySendFailed(SettingNotifier.this, false);
					else
						GeneralSettings.notifySendFailed(SettingNotifier.this, true);

					strActionDescr = getString(R.string.str_setting_failurenotify_on);
					if (!GeneralSettings.notifySendFailed(SettingNotifier.this))
						strActionDescr = getString(R.string.str_setting_failurenotify_off);

					item = new HashMap<String, Object>();
					item.put("_id", Integer.parseInt(lstActions.get(intAction).get("_id").toString()));
					item.put("actionFlag", SET_FAILURE_NOTIFY);
					item.put("actionName", getString(R.string.str_setting_failurenotify));
					item.put("actionDescr", strActionDescr);
					item.put("check", View.GONE);
					lstActions.set(intAction, item);
					lstvActions.setAdapter(adptActions);
					break;

				case SET_POPUP:
					// No row changes here, because the popup options live on their own screen.
					Intent intent = new Intent(SettingNotifier.this, SettingPopupNotifier.class);
					SettingNotifier.this.startActivity(intent);

					break;
			}
		}
	};

	/**
	 * actionId is the tapped row's index, captured for the dialog callback so that row can be
	 * rebuilt after a choice.
	 */
	public void setSilenceMode(final int actionId)
	{
		// Descrizioni modalita' silenzioso
		List<Map<String, Object>> lstItems = new ArrayList<Map<String, Object>>();

		Map<String, Object> items1 = new HashMap<String, Object>();
		items1.put("icon", R.drawable.ic_menu_silent_mode_on);
		items1.put("name", getString(R.string.str_mainmenu_silent_on));
		items1.put("descr", getString(R.string.str_mainmenu_silent_on_descr));
		lstItems.add(items1);

		Map<String, Object> items2 = new HashMap<String, Object>();
		items2.put("icon", R.drawable.ic_menu_silent_mode_off);
		items2.put("name", getString(R.string.str_mainmenu_silent_off));
		items2.put("descr", getString(R.string.str_mainmenu_silent_off_descr));
		lstItems.add(items2);

		Map<String, Object> items3 = new HashMap<String, Object>();
		items3.put("icon", R.drawable.ic_menu_silent_mode_vibrate);
		items3.put("name", getString(R.string.str_mainmenu_silent_vibrate));
		items3.put("descr", getString(R.string.str_mainmenu_silent_vibrate_descr));
		lstItems.add(items3);

		String[] from = { "icon", "name", "descr" };
		int[] to = { R.id.img_simple_selection_icon, R.id.txtv_simple_selection_name, R.id.txtv_simple_selection_descr };

		// Each choice row binds an icon, a name and a description; the add order 0, 1, 2 is what
		// the which values in the click handler refer to.
		MySimpleAdapter adpt = new MySimpleAdapter(this, lstItems, R.layout.simple_selection_item, from, to);

		DialogInterface.OnClickListener itemOnClick = new DialogInterface.OnClickListener()
		{
			// which maps to settings: 0 turns sound and vibrate off, 1 turns both on, and 2 turns
			// sound off and vibrate on.
			public void onClick(DialogInterface dialog, int which)
			{
				// Imposta modalita' silenzioso
				if (which == 0)
				{
					// Suono spento
					GeneralSettings.sound(SettingNotifier.this, false);
					GeneralSettings.vibrate(SettingNotifier.this, false);
				}
				else if (which == 1)
				{
					// Suono acceso
					GeneralSettings.sound(SettingNotifier.this, true);
					GeneralSettings.vibrate(SettingNotifier.this, true);
				}
				else if (which == 2)
				{
					// Vibrazione
					GeneralSettings.sound(SettingNotifier.this, false);
					GeneralSettings.vibrate(SettingNotifier.this, true);
				}

				String strActionDescr = "";
				// Four combinations map to three texts: both on gives soundon, both off gives
				// soundoff and vibrate only gives vibrate. Sound without vibrate, which no choice
				// here sets, also falls to soundoff.
				if (GeneralSettings.sound(SettingNotifier.this) && GeneralSettings.vibrate(SettingNotifier.this))
					strActionDescr = getString(R.string.str_setting_notify_mode_soundon);
				else if (!GeneralSettings.sound(SettingNotifier.this) && !GeneralSettings.vibrate(SettingNotifier.this))
					strActionDescr = getString(R.string.str_setting_notify_mode_soundoff);
				else if (!GeneralSettings.sound(SettingNotifier.this) && GeneralSettings.vibrate(SettingNotifier.this))
					strActionDescr = getString(R.string.str_setting_notify_mode_vibrate);
				else
					strActionDescr = getString(R.string.str_setting_notify_mode_soundoff);

				Map<String, Object> item = new HashMap<String, Object>();
				item.put("_id", Integer.parseInt(lstActions.get(actionId).get("_id").toString()));
				item.put("actionFlag", SET_NOTIFY_MODE);
				item.put("actionName", getString(R.string.str_setting_notify_mode));
				item.put("actionDescr", strActionDescr);
				item.put("check", View.GONE);
				lstActions.set(actionId, item);
				lstvActions.setAdapter(adptActions);

				// The dialog is dismissed explicitly because a single-choice list does not close
				// on its own when an item is picked.
				dialog.dismiss();
			}
		};

		// The initially checked item is always index 0, whatever mode is stored.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.str_mainmenu_silent).setSingleChoiceItems(adpt, 0, itemOnClick).create();

		dialog.show();
	}

	private void getSettings()
	{
		// Running row id: each row takes the current value and then it is incremented, giving ids
		// 0 to 3 in list order.
		int intId = 0;
		List<Map<String, Object>> lstItems = new ArrayList<Map<String, Object>>();

		String strActionDescr = getString(R.string.str_setting_notify_on);
		if (!GeneralSettings.notify(this))
			strActionDescr = getString(R.string.str_setting_notify_off);

		Map<String, Object> items1 = new HashMap<String, Object>();
		items1.put("_id", intId);
		items1.put("actionFlag", SET_NOTIFY);
		items1.put("actionName", getString(R.string.str_setting_notify));
		items1.put("actionDescr", strActionDescr);
		items1.put("check", View.GONE);
		lstItems.add(items1);
		intId++;

		// Uses the same four-way mapping as setSilenceMode, so the row text is the same whether it
		// was built here or after a dialog choice.
		strActionDescr = "";
		if (GeneralSettings.sound(this) && GeneralSettings.vibrate(this))
			strActionDescr = getString(R.string.str_setting_notify_mode_soundon);
		else if (!GeneralSettings.sound(this) && !GeneralSettings.vibrate(this))
			strActionDescr = getString(R.string.str_setting_notify_mode_soundoff);
		else if (!GeneralSettings.sound(this) && GeneralSettings.vibrate(this))
			strActionDescr = getString(R.string.str_setting_notify_mode_vibrate);
		else
			strActionDescr = getString(R.string.str_setting_notify_mode_soundoff);

		Map<String, Object> items2 = new HashMap<String, Object>();
		items2.put("_id", intId);
		items2.put("actionFlag", SET_NOTIFY_MODE);
		items2.put("actionName", getString(R.string.str_setting_notify_mode));
		items2.put("actionDescr", strActionDescr);
		items2.put("check", View.GONE);
		lstItems.add(items2);
		intId++;

		strActionDescr = getString(R.string.str_setting_failurenotify_on);
		if (!GeneralSettings.notifySendFailed(this))
			strActionDescr = getString(R.string.str_setting_failurenotify_off);

		Map<String, Object> items3 = new HashMap<String, Object>();
		items3.put("_id", intId);
		items3.put("_id", intId);
		items3.put("actionFlag", SET_FAILURE_NOTIFY);
		items3.put("actionName", getString(R.string.str_setting_failurenotify));
		items3.put("actionDescr", strActionDescr);
		items3.put("check", View.GONE);
		lstItems.add(items3);
		intId++;

		Map<String, Object> items4 = new HashMap<String, Object>();
		items4.put("_id", intId);
		items4.put("_id", intId);
		items4.put("actionFlag", SET_POPUP);
		items4.put("actionName", getString(R.string.str_setting_popup));
		items4.put("actionDescr", getString(R.string.str_setting_popup_desc));
		items4.put("check", View.GONE);
		lstItems.add(items4);
		intId++;

		// The adapter is built over this same list, and the click handlers later replace entries
		// in it by index.
		lstActions = lstItems;

		String[] from = { "actionName", "actionDescr", "check" };
		int[] to = { R.id.txtv_setting_name, R.id.txtv_setting_descr, R.id.chb_setting_check };
		MySimpleAdapter adpt = new MySimpleAdapter(this, lstActions, R.layout.settings_item, from, to);
		adptActions = adpt;

		// A failure attaching the adapter is logged and shown as a long toast instead of ending
		// the activity.
		try
		{
			lstvActions.setAdapter(adptActions);
		}
		catch (Exception e)
		{
			PublicFunctions.log(e.toString() + " - Settings.getList");
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
