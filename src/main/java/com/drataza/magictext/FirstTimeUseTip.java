/*
 * Decides whether each of seven feature tips should appear, and shows each one. Each tip has two
 * fields: a stored key and a version string. The one-argument method for a tip reports true only
 * when the global first-use-tip setting is on and the value saved under the key differs from the
 * version. The two-argument overload writes the version under the key, then opens a message box
 * with the tip's title, text and button strings and passes okLsn to it. That overload does no
 * check of its own, so callers pair it with the one-argument check.
 */
package com.drataza.magictext;

import android.content.Context;

public class FirstTimeUseTip {

	/**
	 * Each KEY_*_KEY names the user-data entry for one tip, and each KEY_*_VERSION is the value
	 * written there when the tip is shown. The check uses equals rather than an ordering, so
	 * changing a version to any other string, higher or lower, shows the tip again. For example,
	 * moving KEY_MESSAGE_SEARCH_VERSION from "1.0" to "1.1" means a saved "1.0" no longer matches.
	 */
	public static String KEY_BACKUP_KEY = "first_use_tip_backup";
	public static String KEY_BACKUP_VERSION = "1.8";
	/**
	 * The key string is used exactly as written. Editing it, spelling included, makes the check
	 * read a different entry instead of the one that holds the saved version.
	 */
	public static String KEY_SILENTMODE_KEY = "first_use_tip_slientmode";
	public static String KEY_SILENTMODE_VERSION = "1.8";
	public static String KEY_EMAIL_FORWARDING_KEY = "first_use_tip_forward_via_email";
	public static String KEY_EMAIL_FORWARDING_VERSION = "1.8";
	public static String KEY_SAVE_ATTACHMENT_KEY = "first_use_tip_save_attachment";
	public static String KEY_SAVE_ATTACHMENT_VERSION = "1.8";
	public static String KEY_FORWARD_THREAD_KEY = "first_use_tip_forward_thread";
	public static String KEY_FORWARD_THREAD_VERSION = "1.8";
	public static String KEY_MESSAGE_SEARCH_KEY = "first_use_tip_message_search";
	public static String KEY_MESSAGE_SEARCH_VERSION = "1.0";
    public static String KEY_MESSAGE_BACKUP_KEY = "first_use_tip_message_backup";
    public static String KEY_MESSAGE_BACKUP_VERSION = "1.0";
	
	/**
	 * Returns true only when the first-use-tip setting is on and the saved value is not exactly
	 * the message-backup version. With the setting off it returns false without reading the key.
	 */
	public static boolean messageBackup(Context context) {
		if (GeneralSettings.firstUseTip(context)== true) {
			String savedVer = GeneralSettings.getUserData(context, "String", KEY_MESSAGE_BACKUP_KEY);
			if (savedVer.equals(KEY_MESSAGE_BACKUP_VERSION) == false) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
    /**
     * The version is recorded before the dialog opens, so marking the tip as seen does not depend
     * on okLsn being called. Always returns true.
     */
    public static boolean messageBackup(Context context, android.content.DialogInterface.OnClickListener okLsn) {
        GeneralSettings.setUserData(context, "String", KEY_MESSAGE_BACKUP_KEY, KEY_MESSAGE_BACKUP_VERSION);
        PublicFunctions.msgbox(context, 
                context.getString(R.string.str_mainmenu_backup_st_title), 
                context.getString(R.string.str_mainmenu_backup_st_info), 
                context.getString(R.string.str_mainmenu_backup_st_button), okLsn);
        return true;
    }
	
	/**
	 * Same rule as messageBackup, applied to the message-search key and version.
	 */
	public static boolean messageSearch(Context context) {
		if (GeneralSettings.firstUseTip(context)== true) {
			String savedVer = GeneralSettings.getUserData(context, "String", KEY_MESSAGE_SEARCH_KEY);
			if ((savedVer.equals(KEY_MESSAGE_SEARCH_VERSION) == false)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Stores the search version, then shows the search tip, with the button wired to okLsn.
	 */
	public static boolean messageSearch(Context context, android.content.DialogInterface.OnClickListener okLsn) {
		GeneralSettings.setUserData(context, "String", KEY_MESSAGE_SEARCH_KEY, KEY_MESSAGE_SEARCH_VERSION);
		PublicFunctions.msgbox(context, 
				context.getString(R.string.str_message_search_st_title), 
				context.getString(R.string.str_message_search_st_info), 
				context.getString(R.string.str_message_search_st_button), okLsn);
		return true;
	}
	
	/**
	 * Check for the backup tip, following the same rule as messageBackup.
	 */
	public static boolean backup(Context context) {
		if (GeneralSettings.firstUseTip(context)== true) {
			String savedVer = GeneralSettings.getUserData(context, "String", KEY_BACKUP_KEY);
			if (savedVer.equals(KEY_BACKUP_VERSION) == false) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Shows the same strings as the message-backup tip but writes a separate key. Seeing one of
	 * the two tips leaves the other still due.
	 */
	public static boolean backup(Context context, android.content.DialogInterface.OnClickListener okLsn) {
		GeneralSettings.setUserData(context, "String", KEY_BACKUP_KEY, KEY_BACKUP_VERSION);
		PublicFunctions.msgbox(context, 
				context.getString(R.string.str_mainmenu_backup_st_title), 
				context.getString(R.string.str_mainmenu_backup_st_info), 
				context.getString(R.string.str_mainmenu_backup_st_button), okLsn);
		return true;
	}
	
	/**
	 * Check for the silent-mode tip.
	 */
	public static boolean silentMode(Context context) {
		if (GeneralSettings.firstUseTip(context)== true) {
			String savedVer = GeneralSettings.getUserData(context, "String", KEY_SILENTMODE_KEY);
			if ((savedVer.equals(KEY_SILENTMODE_VERSION) == false)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Stores the silent-mode version before showing its dialog.
	 */
	public static boolean silentMode(Context context, android.content.DialogInterface.OnClickListener okLsn) {
		GeneralSettings.setUserData(context, "String", KEY_SILENTMODE_KEY, KEY_SILENTMODE_VERSION);
		PublicFunctions.msgbox(context, 
				context.getString(R.string.str_mainmenu_silent_st_title), 
				context.getString(R.string.str_mainmenu_silent_st_info), 
				context.getString(R.string.str_mainmenu_silent_st_button), okLsn);
		return true;
	}
	
	/**
	 * Check for the email-forwarding tip.
	 */
	public static boolean forwardViaEmail(Context context) {
		if (GeneralSettings.firstUseTip(context)== true) {
			String savedVer = GeneralSettings.getUserData(context, "String", KEY_EMAIL_FORWARDING_KEY);
			if (savedVer.equals(KEY_EMAIL_FORWARDING_VERSION) == false) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Marks the email-forwarding tip as seen, then shows it.
	 */
	public static boolean forwardViaEmail(Context context, android.content.DialogInterface.OnClickListener okLsn) {
		GeneralSettings.setUserData(context, "String", KEY_EMAIL_FORWARDING_KEY, KEY_EMAIL_FORWARDING_VERSION);
		PublicFunctions.msgbox(context, 
				context.getString(R.string.str_smsaction_emailmsgtoother_st_title), 
				context.getString(R.string.str_smsaction_emailmsgtoother_st_info), 
				context.getString(R.string.str_smsaction_emailmsgtoother_st_button), okLsn);
		return true;
	}

	/**
	 * Check for the save-attachment tip.
	 */
	public static boolean saveAttachment(Context context) {
		if (GeneralSettings.firstUseTip(context)== true) {
			String savedVer = GeneralSettings.getUserData(context, "String", KEY_SAVE_ATTACHMENT_KEY);
			if (savedVer.equals(KEY_SAVE_ATTACHMENT_VERSION) == false) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	public static boolean saveAttachment(Context context, android.content.DialogInterface.OnClickListener okLsn) {
		GeneralSettings.setUserData(context, "String", KEY_SAVE_ATTACHMENT_KEY, KEY_SAVE_ATTACHMENT_VERSION);
		// String.replace swaps every literal "$1" in the info text for the
		// MEDIA_STORAGE_MMSSAVER() value. Here "$1" is plain text, not a regex group.
		PublicFunctions.msgbox(context, 
				context.getString(R.string.str_smsaction_save_attachment_st_title), 
				context.getString(R.string.str_smsaction_save_attachment_st_info).replace("$1", GeneralSettings.MEDIA_STORAGE_MMSSAVER()), 
				context.getString(R.string.str_smsaction_save_attachment_st_button), okLsn);
		return true;
	}
	
	/**
	 * Check for the forward-thread tip.
	 */
	public static boolean forwardThread(Context context) {
		if (GeneralSettings.firstUseTip(context)== true) {
			String savedVer = GeneralSettings.getUserData(context, "String", KEY_FORWARD_THREAD_KEY);
			if (savedVer.equals(KEY_FORWARD_THREAD_VERSION) == false) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Marks the forward-thread tip as seen, then shows it with okLsn.
	 */
	public static boolean forwardThread(Context context, android.content.DialogInterface.OnClickListener okLsn) {
		GeneralSettings.setUserData(context, "String", KEY_FORWARD_THREAD_KEY, KEY_FORWARD_THREAD_VERSION);
		PublicFunctions.msgbox(context, 
				context.getString(R.string.str_smsaction_sendthreadtoother_st_title), 
				context.getString(R.string.str_smsaction_sendthreadtoother_st_info), 
				context.getString(R.string.str_smsaction_sendthreadtoother_st_button), okLsn);
		return true;
	}
	
	
}
