/*
 * Builds two prompts through ask: register opens the Register screen on Yes, and upgrade opens the
 * purchase link for the stored account. ask adds the shared No button, which only closes the
 * dialog.
 */
package com.drataza.magictext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * What the upload handler offers when the server refuses the account: register when there is
 * none, purchase when it has expired.
 */
public class LoginService {

	/**
	 * No account, or one the server does not know: Yes opens Register.
	 */
	public static void register(final Context context) {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(context, Register.class));
				// The dialog is closed after the screen starts, so it does not stay behind it.
				dialog.dismiss();
			}
		};
		ask(context, R.string.str_reg_nuregistered_title, R.string.str_reg_unregistered, R.string.str_reg_yes, R.string.str_reg_nope, yesListener);
	}

	/**
	 * The trial or licence has expired: Yes opens the purchase link for the stored account, as
	 * AccountInfo does.
	 */
	public static void upgrade(final Context context) {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The URL is ST_LINKS_PURCHASE followed by the stored account, opened with
				// ACTION_VIEW.
				Uri uri = Uri.parse(GeneralSettings.ST_LINKS_PURCHASE + GeneralSettings.account(context));
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				dialog.dismiss();
			}
		};
		ask(context, R.string.str_upgrade_title, R.string.str_upgrade_expired, R.string.str_upgrade_sure, R.string.str_upgrade_nope, yesListener);
	}

	/**
	 * Takes string resource ids, not strings, and resolves them with the given Context; the first
	 * button is the positive Yes and the second the negative No.
	 */
	private static void ask(Context context, int title, int message, int yes, int nope, DialogInterface.OnClickListener yesListener) {
		DialogInterface.OnClickListener nopeListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.setTitle(context.getString(title));
		dlg.setMessage(context.getString(message));
		dlg.setButton(context.getString(yes), yesListener);
		dlg.setButton2(context.getString(nope), nopeListener);
		dlg.show();
	}
}
