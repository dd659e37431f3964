/*
 * Shows a Yes/No dialog in which Yes opens the SMS library's store listing through an ACTION_VIEW
 * market URI and No only closes it.
 */
package com.drataza.magictext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Offers the store listing of a plug-in app that is not installed.
 */
public class DownloadApp {

	/**
	 * The SMS library (library, e-card and quick text) is not installed: offer its listing.
	 */
	public static void downloadLibrary(final Context context) {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=com.drataza.smslibrary");
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		};

		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		// The dialog needs a Context that can show windows, such as an Activity; setButton is the
		// positive Yes and setButton2 the negative No.
		AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.setTitle(context.getString(R.string.str_moreapp_sl));
		dlg.setMessage(context.getString(R.string.str_moreapp_sl_noinstall));
		dlg.setButton(context.getString(R.string.str_moreapp_sure), yesListener);
		dlg.setButton2(context.getString(R.string.str_moreapp_nope), noListener);
		dlg.show();
	}
}
