/*
 * Lists four settings in a ListView. Each row is a map that row() builds from the value stored in
 * GeneralSettings, tagged with its flag. A tap reads the flag back and either opens a text dialog
 * for the signature or flips a boolean setting. refresh() then rebuilds that one row from storage,
 * so the list shows what was just saved. Rows are added in flag order, so position 0 is
 * SET_SIGNATURE and position 3 is SET_USAGE.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application settings: the signature added to sent messages, high picture quality, hiding the
 * free SMS menu, and the usage tips (on or off). A tap changes a setting; the rows of the first
 * three show the stored value.
 */
public class SettingApplication extends Activity {

	/**
	 * The flags double as the row order, since onCreate adds rows from SET_SIGNATURE up to
	 * SET_USAGE.
	 */
	public static final int SET_SIGNATURE = 1;
	public static final int SET_HIGH_PIC_QUALITY = 2;
	public static final int SET_HIDE_FREESMS = 3;
	public static final int SET_USAGE = 4;

	private ListView lstvActions;
	private MySimpleAdapter adptActions;
	/**
	 * The same list object backs the adapter, so a row replaced by refresh appears once the list
	 * redraws.
	 */
	private List<Map<String, Object>> lstActions = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the auto-forward layout; only the title text is changed.
		setContentView(R.layout.settings_autoforward_to_email);

		lstvActions = (ListView) findViewById(R.id.lst_autoforward_to_email_list);
		((TextView) findViewById(R.id.txtv_autoforward_to_email_title)).setText(getString(R.string.str_setting_application));
		for (int flag = SET_SIGNATURE; flag <= SET_USAGE; flag++) {
			lstActions.add(row(flag));
		}
		String[] from = { "actionName", "actionDescr", "check" };
		int[] to = { R.id.txtv_setting_name, R.id.txtv_setting_descr, R.id.chb_setting_check };
		adptActions = new MySimpleAdapter(this, lstActions, R.layout.settings_item, from, to);
		lstvActions.setAdapter(adptActions);
		lstvActions.setOnItemClickListener(lstvActionsOnClick);
	}

	/** The row of a setting, showing its stored value. */
	private Map<String, Object> row(int flag) {
		int name, descr;
		if (flag == SET_SIGNATURE) {
			name = R.string.str_setting_signature;
			// The description id goes unused for the signature, whose row shows the signature text
			// itself.
			descr = 0;
		} else if (flag == SET_HIGH_PIC_QUALITY) {
			name = R.string.str_setting_high_pic_quality;
			descr = GeneralSettings.highPictureQuality(this) ? R.string.str_setting_high_pic_quality_on : R.string.str_setting_high_pic_quality_off;
		} else if (flag == SET_HIDE_FREESMS) {
			name = R.string.str_setting_hide_freesms_menu;
			descr = GeneralSettings.hideFreeSms(this) ? R.string.str_setting_hide_freesms_menu_y : R.string.str_setting_hide_freesms_menu_n;
		} else {
			// Any other flag is the usage-tips row, whose description is fixed whatever
			// firstUseTip holds.
			name = R.string.str_setting_usage;
			descr = R.string.str_setting_usage_desc;
		}
		String strDescr;
		if (flag == SET_SIGNATURE) {
			strDescr = GeneralSettings.signature(this);
			// An empty signature shows the "not set" text instead of a blank line.
			if (strDescr.length() == 0) strDescr = getString(R.string.str_setting_signature_notset);
		} else {
			strDescr = getString(descr);
		}
		Map<String, Object> item = new HashMap<String, Object>();
		// The flag is stored in the map so a tap finds its setting from the row data.
		item.put("actionFlag", flag);
		item.put("actionName", getString(name));
		item.put("actionDescr", strDescr);
		item.put("check", View.GONE);
		return item;
	}

	private void refresh(int position) {
		// The row is rebuilt from storage, not from the dialog's text, so it shows the value that
		// was actually saved.
		lstActions.set(position, row(Integer.parseInt(lstActions.get(position).get("actionFlag").toString())));
		// Setting the same adapter again makes the list rebuild its row views from the updated
		// maps.
		lstvActions.setAdapter(adptActions);
	}

	AdapterView.OnItemClickListener lstvActionsOnClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			int flag = Integer.parseInt(lstActions.get(position).get("actionFlag").toString());
			if (flag == SET_SIGNATURE) {
				final View dlgView = LayoutInflater.from(SettingApplication.this).inflate(R.layout.simple_text_dialog, null);
				final EditText txtb = (EditText) dlgView.findViewById(R.id.txtb_simple_text_dialog);
				txtb.setText(GeneralSettings.signature(SettingApplication.this));
				// Puts the cursor at the end of the current signature.
				txtb.setSelection(txtb.getText().length());
				AlertDialog dlg = new AlertDialog.Builder(SettingApplication.this).create();
				dlg.setView(dlgView);
				dlg.setTitle(R.string.str_setting_signature);
				dlg.setButton(getString(R.string.str_setting_done), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saved exactly as typed, including empty; an empty signature then shows
						// as "not set".
						GeneralSettings.signature(SettingApplication.this, txtb.getText().toString());
						refresh(position);
						dialog.dismiss();
					}
				});
				dlg.setButton2(getString(R.string.str_setting_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dlg.show();
				return;
			}
			if (flag == SET_HIGH_PIC_QUALITY) {
				// Toggles by reading the stored value and writing its opposite.
				GeneralSettings.highPictureQuality(SettingApplication.this, !GeneralSettings.highPictureQuality(SettingApplication.this));
			} else if (flag == SET_HIDE_FREESMS) {
				GeneralSettings.hideFreeSms(SettingApplication.this, !GeneralSettings.hideFreeSms(SettingApplication.this));
			} else {
				// Any other flag flips the usage-tips setting.
				GeneralSettings.firstUseTip(SettingApplication.this, !GeneralSettings.firstUseTip(SettingApplication.this));
			}
			refresh(position);
		}
	};
}
