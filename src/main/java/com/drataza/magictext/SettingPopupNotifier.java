/*
 * Shows the popup-related settings as a list and inverts one each time its row is tapped.
 * getSettings reads GeneralSettings.popupNotify, closeMsgPopupCleanNotify and
 * closeMsgPopupMakeRead, builds one row map per value with ids 0 to 2 in list order, and binds
 * them through MySimpleAdapter. The click listener switches on the tapped row's actionFlag, writes
 * the inverted value, then rebuilds only that row from the value read back. Rows are never added
 * or removed, so the tapped position is always a valid index into lstActions.
 */
package com.drataza.magictext;

import android.app.Activity;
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

public class SettingPopupNotifier extends Activity
{
	/**
	 * Stored under each row's "actionFlag". The numbers overlap SettingNotifier's flags but are
	 * only compared within this class.
	 */
	public static final int SET_MSGPOPUP_ONOFF = 1;
	public static final int SET_MSGPOPUP_CLEAN_NOTIC = 2;
	public static final int SET_MSGPOPUP_MAKE_READ = 3;

	public String strPackageName;

	private TextView txtvTitle;
	private ListView lstvActions;
	private MySimpleAdapter adptActions;
	private List<Map<String, Object>> lstActions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reuses the same layout and view ids as SettingNotifier; the title set below is what
		// makes this screen differ.
		setContentView(R.layout.settings_autoforward_to_email);

		lstvActions = (ListView) findViewById(R.id.lst_autoforward_to_email_list);
		txtvTitle = (TextView) findViewById(R.id.txtv_autoforward_to_email_title);
		txtvTitle.setText(getString(R.string.str_setting_popup));

		// Empty placeholder until getSettings assigns the real row list.
		lstActions = new ArrayList<Map<String, Object>>();

		lstvActions.setOnItemClickListener(lstvActionsOnClick);

		getSettings();
	}

	AdapterView.OnItemClickListener lstvActionsOnClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			int intAction = position;
			// The flag, not the position, decides which setting is toggled, so reordering rows in
			// getSettings needs no change here.
			int intActionFlag = Integer.parseInt(lstActions.get(intAction).get("actionFlag").toString());

			switch (intActionFlag)
			{
				case SET_MSGPOPUP_ONOFF:
					// Each case reads the setting, writes its inverse, then derives the
					// description from a fresh read. For example, popupNotify true becomes false
					// and the row shows str_setting_popup_off.
					if (GeneralSettings.popupNotify(SettingPopupNotifier.this))
						GeneralSettings.popupNotify(SettingPopupNotifier.this, false);
					else
						GeneralSettings.popupNotify(SettingPopupNotifier.this, true);

					String strActionDescr = getString(R.string.str_setting_popup_on);
					if (!GeneralSettings.popupNotify(SettingPopupNotifier.this))
						strActionDescr = getString(R.string.str_setting_popup_off);

					// A new map keeps the old "_id" and overwrites the row at the same index;
					// setting the adapter again makes the list redraw it.
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("_id", Integer.parseInt(lstActions.get(intAction).get("_id").toString()));
					item.put("actionFlag", SET_MSGPOPUP_ONOFF);
					item.put("actionName", getString(R.string.str_setting_popup));
					item.put("actionDescr", strActionDescr);
					item.put("check", View.GONE);
					lstActions.set(intAction, item);
					lstvActions.setAdapter(adptActions);
					break;

				case SET_MSGPOPUP_CLEAN_NOTIC:
					if (GeneralSettings.closeMsgPopupCleanNotify(SettingPopupNotifier.this))
						GeneralSettings.closeMsgPopupCleanNotify(SettingPopupNotifier.this, false);
					else
						GeneralSettings.closeMsgPopupCleanNotify(SettingPopupNotifier.this, true);

					strActionDescr = getString(R.string.str_setting_popup_clean_notic_on);
					if (!GeneralSettings.closeMsgPopupCleanNotify(SettingPopupNotifier.this))
						strActionDescr = getString(R.string.str_setting_popup_clean_notic_off);

					item = new HashMap<String, Object>();
					item.put("_id", Integer.parseInt(lstActions.get(intAction).get("_id").toString()));
					item.put("actionFlag", SET_MSGPOPUP_CLEAN_NOTIC);
					item.put("actionName", getString(R.string.str_setting_popup_clean_notic));
					item.put("actionDescr", strActionDescr);
					item.put("check", View.GONE);
					lstActions.set(intAction, item);
					lstvActions.setAdapter(adptActions);
					break;

				case SET_MSGPOPUP_MAKE_READ:
					if (GeneralSettings.closeMsgPopupMakeRead(SettingPopupNotifier.this))
						GeneralSettings.closeMsgPopupMakeRead(SettingPopupNotifier.this, false);
					else
						GeneralSettings.closeMsgPopupMakeRead(SettingPopupNotifier.this, true);

					strActionDescr = getString(R.string.str_setting_popup_make_read_on);
					if (!GeneralSettings.closeMsgPopupMakeRead(SettingPopupNotifier.this))
						strActionDescr = getString(R.string.str_setting_popup_make_read_off);

					item = new HashMap<String, Object>();
					item.put("_id", Integer.parseInt(lstActions.get(intAction).get("_id").toString()));
					item.put("actionFlag", SET_MSGPOPUP_MAKE_READ);
					item.put("actionName", getString(R.string.str_setting_popup_make_read));
					item.put("actionDescr", strActionDescr);
					item.put("check", View.GONE);
					lstActions.set(intAction, item);
					lstvActions.setAdapter(adptActions);
					break;
			}
		}
	};

	private void getSettings()
	{
		// Incremented after each row, so ids run 0, 1, 2 in the same order as positions.
		int intId = 0;
		List<Map<String, Object>> lstItems = new ArrayList<Map<String, Object>>();

		String strActionDescr = getString(R.string.str_setting_popup_on);
		if (!GeneralSettings.popupNotify(this))
			strActionDescr = getString(R.string.str_setting_popup_off);

		Map<String, Object> items1 = new HashMap<String, Object>();
		items1.put("_id", intId);
		items1.put("actionFlag", SET_MSGPOPUP_ONOFF);
		items1.put("actionName", getString(R.string.str_setting_popup));
		items1.put("actionDescr", strActionDescr);
		items1.put("check", View.GONE);
		lstItems.add(items1);
		intId++;

		strActionDescr = getString(R.string.str_setting_popup_clean_notic_on);
		if (!GeneralSettings.closeMsgPopupCleanNotify(this))
			strActionDescr = getString(R.string.str_setting_popup_clean_notic_off);

		Map<String, Object> items2 = new HashMap<String, Object>();
		items2.put("_id", intId);
		items2.put("actionFlag", SET_MSGPOPUP_CLEAN_NOTIC);
		items2.put("actionName", getString(R.string.str_setting_popup_clean_notic));
		items2.put("actionDescr", strActionDescr);
		items2.put("check", View.GONE);
		lstItems.add(items2);
		intId++;

		strActionDescr = getString(R.string.str_setting_popup_make_read_on);
		if (!GeneralSettings.closeMsgPopupMakeRead(this))
			strActionDescr = getString(R.string.str_setting_popup_make_read_off);

		Map<String, Object> items3 = new HashMap<String, Object>();
		items3.put("_id", intId);
		items3.put("actionFlag", SET_MSGPOPUP_MAKE_READ);
		items3.put("actionName", getString(R.string.str_setting_popup_make_read));
		items3.put("actionDescr", strActionDescr);
		items3.put("check", View.GONE);
		lstItems.add(items3);
		intId++;

		// The adapter is built over this list, which the click handler edits by index.
		lstActions = lstItems;

		String[] from = { "actionName", "actionDescr", "check" };
		int[] to = { R.id.txtv_setting_name, R.id.txtv_setting_descr, R.id.chb_setting_check };
		MySimpleAdapter adpt = new MySimpleAdapter(this, lstActions, R.layout.settings_item, from, to);
		adptActions = adpt;

		// Errors attaching the adapter are logged and shown in a long toast rather than passed on.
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
