/*
 * Holds app-wide constants and wraps one private SharedPreferences file, named by PACKAGE_NAME,
 * behind paired get/set methods. For each setting, the overload without a value reads through
 * getUserData and the overload taking a value writes through setUserData, which commits at once.
 * Flags are stored as the strings "Y" and "N", not as booleans. Most flag readers treat any value
 * other than "N", including an unset key, as true. A second group of methods returns fixed media
 * directory paths and creates each directory when it is missing.
 */
package com.drataza.magictext;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class GeneralSettings{	
	/**
	 * Join stores this under SP_KEY_VERSION when the user accepts the agreement.
	 */
	public static String VERSION = "V5.0";
	/**
	 * Also used as the SharedPreferences file name by setUserData and getUserData. Changing it
	 * makes every accessor read from a new, empty file.
	 */
	public static String PACKAGE_NAME = "com.drataza.magictext";
	
	public static String KEY_POSTER_WEB = "YOUR_POSTER_WEB_KEY";
	public static int MAX_MESSAGE_LENGTH = 68;
	public static int SMS_PORT = 8109;
	
	/**
	 * Every boolean setter writes these values. The readers compare against the literals "N" or
	 * "Y" instead, so these constants and those literals must stay the same.
	 */
	public static String SK_KEY_TRUE_VALUE = "Y";
	public static String SK_KEY_FALSE_VALUE = "N";
	
	/**
	 * These SP_KEY_ constants are keys inside the shared preferences file. Renaming one loses the
	 * value already stored under the old key.
	 */
	public static String SP_KEY_VERSION = "sys_version";
	public static String SP_KEY_ACCOUNT = "sys_account";
	
	public static String SP_KEY_NOTIFY = "notify";
	public static String SP_KEY_VIBRATE = "vibrate";
	public static String SP_KEY_SOUND = "sound";
	public static String SP_KEY_POPUP_NOTIFY = "popup_notify";
	public static String SP_KEY_FIRST_USE_TIP = "first_use_tip";
	public static String SP_KEY_NOTIFY_SENDFAILED = "notify_sending_failed";
	public static String SP_KEY_AUTOFORWARD_TO_EMAIL = "auto_forward_to_email";
	public static String SP_KEY_AUTOFORWARD_TO_EMAIL_ADDR = "auto_forward_to_email_addr";
	
	public static String SP_KEY_MAIL_TO_REPLY = "mail_to_reply";
	public static String SP_KEY_HIGH_PICTURE_QUALITY = "high_capture_quality";
	
	public static String SP_KEY_HIDE_FREESMS_MENU = "hide_free_sms_menu";

	public static String SP_KEY_SHOW_THREADING = "show_threading";
	
	/**
	 * These two constants are preference keys too, even without the SP_ prefix.
	 */
	public static String KEY_NUMBER_OF_USE = "KEY_NUMBER_OF_USE";
	public static String STAR_OR_NOT = "STAR_OR_NOT";
	public static String SP_KEY_WALLPAPERVERSION = "live_wall_paper";
	public static String SP_KEY_WALLPAPERADLINK = "live_wall_paper_adlink";
	public static String ST_WALLPAPER_H = "http://vendor.example/mt/images/wallpaper_h.png";
	public static String ST_WALLPAPER_W = "http://vendor.example/mt/images/wallpaper_w.png";
	
	public static String SP_KEY_POPUP_CLEANNOTIFY = "close_msgpopup_clean_notify";
	public static String SP_KEY_POPUP_MAKE_READ = "close_msgpopup_make_read";

	public static String SP_KEY_SIGNATURE = "signature";

	public static String ST_LINKS_FAQS = "http://vendor.example/mt/faq/";
	public static String ST_LINKS_FAQS_ETR = "http://vendor.example/mt/faq/faq_etr.php";
	public static String ST_LINKS_DONATE = "http://vendor.example/mt/payment/donate.html";
	public static String ST_LINKS_PURCHASE = "http://vendor.example/mt/payment/buy.php?account=";
	public static String ST_LINKS_AGREEMENT = "http://vendor.example/termofuse/";
	public static String ST_LINKS_GETSTARTED = "http://vendor.example/mt/introduction/";
	public static String ST_LINKS_FORGETPWD = "http://vendor.example/mt/forgetpwd";
	
	/**
	 * Returns "" when no account has been stored, because getUserData defaults a missing string to
	 * empty.
	 */
	public static String account(Context context){
		return getUserData(context, "String", SP_KEY_ACCOUNT);
	}
	/**
	 * Returns false only if the write throws. setUserData discards the result of commit, so this
	 * returns true even when commit reports a failure.
	 */
	public static boolean account(Context context, String value){
		boolean res = true;
		try {
			setUserData(context,"String", SP_KEY_ACCOUNT, value);
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	public static String version(Context context){
		return getUserData(context, "String", SP_KEY_VERSION);
	}
	public static boolean version(Context context, String value){
		boolean res = true;
		try {
			setUserData(context,"String", SP_KEY_VERSION, value);
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	public static String wallVersion(Context context){
		return getUserData(context, "String", SP_KEY_WALLPAPERVERSION);
	}
	public static boolean wallVersion(Context context, String value){
		boolean res = true;
		try {
			setUserData(context,"String", SP_KEY_WALLPAPERVERSION, value);
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	public static String wallPaperAdlink(Context context){
		return getUserData(context, "String", SP_KEY_WALLPAPERADLINK);
	}
	public static boolean wallPaperAdlink(Context context, String value){
		boolean res = true;
		try {
			setUserData(context,"String", SP_KEY_WALLPAPERADLINK, value);
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Returns true for any stored value except "N". An unset key therefore reads as true until
	 * firstUseTip(context, false) is called.
	 */
	public static boolean firstUseTip(Context context){
		String value = getUserData(context, "String", SP_KEY_FIRST_USE_TIP);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	public static boolean firstUseTip(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_FIRST_USE_TIP, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_FIRST_USE_TIP, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Uses the same reading as firstUseTip: the flag counts as enabled until "N" is written.
	 */
	public static boolean notify(Context context){
		String value = getUserData(context, "String", SP_KEY_NOTIFY);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	public static boolean notify(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_NOTIFY, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_NOTIFY, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	public static boolean threadShow(Context context){
		String value = getUserData(context, "String", SP_KEY_SHOW_THREADING);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	public static boolean threadShow(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_SHOW_THREADING, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_SHOW_THREADING, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	public static boolean popupNotify(Context context){
		String value = getUserData(context, "String", SP_KEY_POPUP_NOTIFY);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}

	/**
	 * Writes "Y" or "N", matching the reader below, which returns true for anything but "N".
	 */
	public static boolean closeMsgPopupCleanNotify(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_POPUP_CLEANNOTIFY, SK_KEY_TRUE_VALUE);			
			} else {
				setUserData(context,"String", SP_KEY_POPUP_CLEANNOTIFY, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		
		return res;
	}
	
	public static boolean closeMsgPopupCleanNotify(Context context){
		String value = getUserData(context, "String", SP_KEY_POPUP_CLEANNOTIFY);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	
	public static boolean closeMsgPopupMakeRead(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_POPUP_MAKE_READ, SK_KEY_TRUE_VALUE);			
			} else {
				setUserData(context,"String", SP_KEY_POPUP_MAKE_READ, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		
		return res;
	}
	
	public static boolean closeMsgPopupMakeRead(Context context){
		String value = getUserData(context, "String", SP_KEY_POPUP_MAKE_READ);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	
	
	
	public static boolean popupNotify(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_POPUP_NOTIFY, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_POPUP_NOTIFY, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Unset reads as true, like the other "N"-only checks.
	 */
	public static boolean notifySendFailed(Context context){
		String value = getUserData(context, "String", SP_KEY_NOTIFY_SENDFAILED);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	public static boolean notifySendFailed(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_NOTIFY_SENDFAILED, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_NOTIFY_SENDFAILED, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	public static boolean vibrate(Context context){
		String value = getUserData(context, "String", SP_KEY_VIBRATE);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	public static boolean vibrate(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_VIBRATE, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_VIBRATE, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	public static boolean sound(Context context){
		String value = getUserData(context, "String", SP_KEY_SOUND);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	public static boolean sound(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_SOUND, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_SOUND, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Defaults to true when unset, although the paired address from autoforwardToMailAddr defaults
	 * to "".
	 */
	public static boolean autoForwardToMail(Context context){
		String value = getUserData(context, "String", SP_KEY_AUTOFORWARD_TO_EMAIL);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	public static boolean autoForwardToMail(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_AUTOFORWARD_TO_EMAIL, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_AUTOFORWARD_TO_EMAIL, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	/**
	 * Returns "" until an address is stored.
	 */
	public static String autoforwardToMailAddr(Context context){
		return getUserData(context, "String", SP_KEY_AUTOFORWARD_TO_EMAIL_ADDR);
	}
	public static boolean autoforwardToMailAddr(Context context, String value){
		boolean res = true;
		try {
			setUserData(context,"String", SP_KEY_AUTOFORWARD_TO_EMAIL_ADDR, value);
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	public static boolean mailToReply(Context context){
		String value = getUserData(context, "String", SP_KEY_MAIL_TO_REPLY);
		boolean res = true;
		if (value.equals("N")){
			res = false;
		}
		return res;
	}
	public static boolean mailToReply(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_MAIL_TO_REPLY, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_MAIL_TO_REPLY, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Unlike most flags here, an empty (unset) value reads as false, so this one defaults to
	 * false.
	 */
	public static boolean hideFreeSms(Context context){
		String value = getUserData(context, "String", SP_KEY_HIDE_FREESMS_MENU);
		boolean res = true;
		if ((value.length() == 0) || (value.equals("N"))){
			res = false;
		}
		return res;
	}
	public static boolean hideFreeSms(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_HIDE_FREESMS_MENU, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_HIDE_FREESMS_MENU, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Also defaults to false: only an explicit "Y" gives true, while unset and "N" both give
	 * false.
	 */
	public static boolean highPictureQuality(Context context){
		String value = getUserData(context, "String", SP_KEY_HIGH_PICTURE_QUALITY);
		return (value.equals("Y"));
	}
	public static boolean highPictureQuality(Context context, boolean value){
		boolean res = true;
		try {
			if (value){
				setUserData(context,"String", SP_KEY_HIGH_PICTURE_QUALITY, SK_KEY_TRUE_VALUE);
			} else {
				setUserData(context,"String", SP_KEY_HIGH_PICTURE_QUALITY, SK_KEY_FALSE_VALUE);
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}


	/**
	 * Returns "" when no signature has been saved.
	 */
	public static String signature(Context context){
		return getUserData(context, "String", SP_KEY_SIGNATURE);
	
	}
	
	public static boolean signature(Context context, String value){
		boolean res = true;
		try {
			setUserData(context,"String", SP_KEY_SIGNATURE, value);
		} catch (Exception e) {
			res = false;			
		}
		
		return res;
	
	}
	
	/**
	 * Writes one value into the shared preferences file. strType selects the stored type:
	 * "Boolean" stores a boolean that is true only for the value "true", and any other type stores
	 * the string. Every caller in this file passes "String".
	 */
	public static void setUserData(Context context, String strType, String key, String value){
		String PREFS_NAME = GeneralSettings.PACKAGE_NAME;
		// Mode 0 is Context.MODE_PRIVATE, so only this app can access the file.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		if (strType == "String"){
			editor.putString(key, value);
		} else if (strType == "Boolean"){
			boolean blnValue;
			if (value == "true") blnValue = true;
			else blnValue = false;
			editor.putBoolean(key, blnValue);
		} else {
			editor.putString(key, value);
		}
		// commit writes synchronously before returning. Its boolean result is dropped, so callers
		// learn of a failure only through an exception.
		editor.commit();
	}
	
	/**
	 * Reads a value back as a string. For "Boolean" it yields "true" or "false", with false when
	 * the key is missing. Every other type reads a string that defaults to "", which lets callers
	 * call equals on the result without a null check.
	 */
	public static String getUserData(Context context, String strType, String key){
		String PREFS_NAME = GeneralSettings.PACKAGE_NAME;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String result;
		if (strType == "Boolean"){
			boolean data = settings.getBoolean(key, false);
			if (data) result = "true"; else result = "false";
		} 
		else{
			result = settings.getString(key, "");
		}
		
		return result;
	}
	
	/**
	 * Returns the fixed media root and creates it, with any missing parents, when absent. The path
	 * is returned even if creation fails. A false result from mkdirs is ignored, and only a thrown
	 * exception is logged.
	 */
	public static String MEDIA_STORAGE(){
		String sdpath = "/sdcard/magictext/medias/";
		File f = new File(sdpath);
		if (!f.exists()){
			try{
				f.mkdirs();
			} catch (Exception ex){
				PublicFunctions.log(ex.toString() + " - GeneralSettings.MEDIA_STORAGE()");
			}
		}
		
		return sdpath;
	}
	
	/**
	 * Uses the same create-on-demand steps. The leading dot hides the folder from default listings
	 * on Unix-like systems.
	 */
	public static String MEDIA_STORAGE_THMNAILS(){
		String sdpath = "/sdcard/magictext/medias/.thumbnails/";
		File f = new File(sdpath);
		if (!f.exists()){
			try{
				f.mkdirs();
			} catch (Exception ex){
				PublicFunctions.log(ex.toString() + " - GeneralSettings.MEDIA_STORAGE_THMNAILS()");
			}
		}
		
		return sdpath;
	}

	/**
	 * Creates and returns a subfolder of the media root that is not hidden by a leading dot.
	 */
	public static String MEDIA_STORAGE_MMSSAVER(){
		String sdpath = "/sdcard/magictext/medias/mmssaver/";
		File f = new File(sdpath);
		if (!f.exists()){
			try{
				f.mkdirs();
			} catch (Exception ex){
				PublicFunctions.log(ex.toString() + " - GeneralSettings.MEDIA_MEDIA_STORAGE_MMSSAVER()");
			}
		}
		
		return sdpath;
	}
	
	/**
	 * Another hidden subfolder of the media root, created on demand like the others.
	 */
	public static String MEDIA_STORAGE_CACHE(){
		String sdpath = "/sdcard/magictext/medias/.caches/";
		File f = new File(sdpath);
		if (!f.exists()){
			try{
				f.mkdirs();
			} catch (Exception ex){
				PublicFunctions.log(ex.toString() + " - GeneralSettings.MEDIA_STORAGE_CACHE()");
			}
		}
		
		return sdpath;
	}
	
	/**
	 * Another hidden subfolder of the media root, created on demand in the same way.
	 */
	public static String MEDIA_STORAGE_SYSTEM(){
		String sdpath = "/sdcard/magictext/medias/.system/";
		File f = new File(sdpath);
		if (!f.exists()){
			try{
				f.mkdirs();
			} catch (Exception ex){
				PublicFunctions.log(ex.toString() + " - GeneralSettings.MEDIA_STORAGE_SYSTEM()");
			}
		}
		
		return sdpath;
	}

	/**
	 * A visible subfolder of the media root, created on demand in the same way.
	 */
	public static String MEDIA_STORAGE_BACKUP(){
		String sdpath = "/sdcard/magictext/medias/backup/";
		File f = new File(sdpath);
		if (!f.exists()){
			try{
				f.mkdirs();
			} catch (Exception ex){
				PublicFunctions.log(ex.toString() + " - GeneralSettings.MEDIA_STORAGE_BACKUP()");
			}
		}
		
		return sdpath;
	}
	
	
	
	/**
	 * Calls MEDIA_STORAGE, so asking for the log path also creates the media root. The result is
	 * /sdcard/magictext/medias/log.txt.
	 */
	public static String LOG_FILE(){
		String file = MEDIA_STORAGE() + "log.txt";

		return file;
	}
	
	/**
	 * Returns 0 when the key is unset or holds text that parseInt rejects. For example, a stored
	 * "7" gives 7 and a stored "abc" gives 0.
	 */
	public static int number_of_use(Context context){
		String number =  getUserData(context, "String", KEY_NUMBER_OF_USE);
		int value = 0;
		if(!number.equals("")){
			try{
				value = Integer.parseInt(number);
			}catch(Exception e){
				
			}
		}
		
		return value;
	}

	// Stores the given count incremented by one
	public static boolean number_of_use(Context context, int number){
		boolean result = false;
		try{
			// For example, number_of_use(context, 7) stores "8". Passing Integer.MAX_VALUE wraps
			// around and stores Integer.MIN_VALUE.
			setUserData(context, "String", KEY_NUMBER_OF_USE, String.valueOf(number + 1));
			result = true;
		}catch(Exception e){}
		
		return result;
	}
	
	/**
	 * Unlike the other setters, this has no try/catch and returns nothing, so any exception from
	 * the write reaches the caller.
	 */
	public static void starOrNot(Context context, boolean starred){
		if(starred){
			setUserData(context, "String", STAR_OR_NOT, SK_KEY_TRUE_VALUE);
		}else{
			setUserData(context, "String", STAR_OR_NOT, SK_KEY_FALSE_VALUE);
		}
	}
	
	/**
	 * Only "Y" counts as starred. An unset key reads as false.
	 */
	public static boolean starOrNot(Context context){
		String starOrNot = getUserData(context, "String", STAR_OR_NOT);
		return starOrNot.equals(SK_KEY_TRUE_VALUE);
	}
}
