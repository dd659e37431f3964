/*
 * Stateless helpers: a log file writer that the app's failure paths report to, dialogs and toasts,
 * phone number parsing, file and bitmap input and output, message time formatting, the rate
 * prompt, and a blocking downloader that reports through a Handler. writeFile is the base of log
 * and writeTxt. The path-or-URI imageToQuality decodes the picture, then passes it to the Bitmap
 * overload to scale.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers shared by the screens, adapters and managers.
 */
public class PublicFunctions {

	// The rate prompt comes back every this many starts until the user answers it.
	public static int STAR_PROMPT_INTERVAL = 10;

	/**
	 * Appends a time-stamped line to GeneralSettings.LOG_FILE(). A failure to write is ignored.
	 */
	public static void log(String text) {
		try {
			// Failures are swallowed because log is where other failures are reported; kk is the
			// hour from 01 to 24 in Android's DateFormat.
			String line = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()) + " " + text + "\n";
			writeFile(GeneralSettings.LOG_FILE(), line.getBytes("UTF-8"), true);
		} catch (Exception e) {
		}
	}

	public static void Toast(Context context, String message) {
		android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
	}

	/**
	 * A dialog with one button. The listener may be null, and the button then only closes it.
	 */
	public static void msgbox(Context context, String title, String msg, String button, DialogInterface.OnClickListener listener) {
		AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.setTitle(title);
		dlg.setMessage(msg);
		// A null listener is replaced by one that dismisses, so the button always closes the
		// dialog.
		if (listener == null) {
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
		}
		dlg.setButton(button, listener);
		dlg.show();
	}

	public static void copyText(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
	}

	/**
	 * Accepts a number ("+1 (555) 123-4567") or a name card ("Ann <555>") around one. At least
	 * three digits; spaces, dashes, dots and brackets are allowed between them.
	 */
	public static boolean isPhoneNumber(String text) {
		if (text == null) {
			return false;
		}
		// For example, "Ann <+1 (555) 123-4567>" gives "+1 (555) 123-4567", then "+15551234567",
		// which passes; "12" and "555-abc" fail.
		String number = nameCardToNumber(text).trim().replaceAll("[\\s\\-().]", "");
		return number.matches("\\+?[0-9]{3,}");
	}

	/**
	 * "Ann <555>" gives "555". Text without the brackets is returned trimmed.
	 */
	public static String nameCardToNumber(String nameCard) {
		// The last pair of brackets wins: "A <1> <2>" gives "2" and "Ann <>" gives "". A text with
		// no < before its last > is returned whole.
		int start = nameCard.lastIndexOf('<');
		int end = nameCard.lastIndexOf('>');
		if (start >= 0 && end > start) {
			return nameCard.substring(start + 1, end).trim();
		}
		return nameCard.trim();
	}

	/**
	 * Closes a stream or reader, if there is one, ignoring a failure to close.
	 */
	public static void closeQuietly(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The last n characters, or the whole text when it is shorter.
	 */
	public static String strFromRight(String text, int n) {
		// For example, "0123456789" with n 4 gives "6789".
		if (text.length() <= n) {
			return text;
		}
		return text.substring(text.length() - n);
	}

	/**
	 * Writes the bytes to the file, creating its folder. Returns whether it was written.
	 */
	public static boolean writeFile(String path, byte[] data, boolean append) {
		try {
			File parent = new File(path).getParentFile();
			// Missing folders are created first so that a new path can be written; any failure,
			// including a failed mkdirs, shows as false.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(path, append);
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean writeFileByUri(Context context, Uri uri, byte[] data, boolean append) {
		try {
			// Mode "wa" appends and "w" writes over; any failure is logged and gives false.
			OutputStream out = context.getContentResolver().openOutputStream(uri, append ? "wa" : "w");
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			log(e.toString() + " - PublicFunctions.writeFileByUri");
			return false;
		}
	}

	public static boolean writeTxt(String file, String txt, boolean append) {
		try {
			return writeFile(file, txt.getBytes("UTF-8"), append);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The file path behind a content:// URI (the media provider's _data column), the path of a
	 * file:// URI, or null.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		// A file URI carries the path itself and needs no query.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String result = null;
		Cursor cursor = null;
		try {
			// The provider is asked for its _data column; a provider without that column, or with
			// no row, gives null.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
		} catch (Exception e) {
			log(e.toString() + " - PublicFunctions.getRealPathFromURI");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public static Bitmap getLocalBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Loads a picture from a path, a file:// or a content:// URI, scaled so that its longer side
	 * is at most maxSide. Null when it cannot be read.
	 */
	public static Bitmap imageToQuality(Context context, String pathOrUri, int maxSide) {
		Bitmap bmp = null;
		try {
			if (pathOrUri.startsWith("content://")) {
				InputStream in = context.getContentResolver().openInputStream(Uri.parse(pathOrUri));
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} else {
				bmp = BitmapFactory.decodeFile(pathOrUri.replace("file://", ""));
			}
		} catch (Exception e) {
			log(e.toString() + " - PublicFunctions.imageToQuality");
		}
		return imageToQuality(context, bmp, maxSide);
	}

	public static Bitmap imageToQuality(Context context, Bitmap bmp, int maxSide) {
		if (bmp == null) {
			return null;
		}
		int longer = Math.max(bmp.getWidth(), bmp.getHeight());
		// A picture already within maxSide is returned unscaled, as the same object.
		if (longer <= maxSide) {
			return bmp;
		}
		// Both sides are scaled by maxSide / longer in integer arithmetic, so 3000 x 2000 with
		// maxSide 1000 gives 1000 x 666. The minimum of 1 keeps a very thin picture valid, since
		// 5000 x 2 would otherwise get a height of 0.
		int w = Math.max(1, bmp.getWidth() * maxSide / longer);
		int h = Math.max(1, bmp.getHeight() * maxSide / longer);
		return Bitmap.createScaledBitmap(bmp, w, h, true);
	}

	public static Bitmap imageToCertainResolution(Context context, Bitmap bmp, int width, int height) {
		if (bmp == null) {
			return null;
		}
		// The picture is scaled to exactly width x height, without keeping the aspect ratio.
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/**
	 * Saves the bitmap to the file. A reduced copy (reduce = true) is written as JPEG at the
	 * given quality, otherwise the picture is kept as PNG.
	 */
	public static boolean writeImageByBitmap(Bitmap bmp, String file, int quality, boolean reduce) {
		if (bmp == null) {
			return false;
		}
		try {
			File parent = new File(file).getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless and ignores quality; the returned flag is compress's own result.
			boolean ok = bmp.compress(reduce ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out);
			out.close();
			return ok;
		} catch (Exception e) {
			log(e.toString() + " - PublicFunctions.writeImageByBitmap");
			return false;
		}
	}

	/**
	 * The time of day for a message of today, the date otherwise; "" when there is no date.
	 */
	public static String toSMSReceivedTime(String dateMillis) {
		if (dateMillis == null || dateMillis.length() == 0) {
			return "";
		}
		long millis;
		try {
			millis = Long.parseLong(dateMillis);
		} catch (NumberFormatException e) {
			return "";
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		Calendar now = Calendar.getInstance();
		// Today means the same year and day of year in the device's time zone; a message from
		// today gives a time such as "09:05", and an older one gives its date as yyyy-MM-dd.
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			return DateFormat.format("kk:mm", millis).toString();
		}
		return DateFormat.format("yyyy-MM-dd", millis).toString();
	}

	/**
	 * Counts the starts and, every STAR_PROMPT_INTERVAL starts, asks the user to rate the app
	 * until the user has answered Sure or No.
	 */
	public static void starTheApp(final Activity activity) {
		int uses = GeneralSettings.number_of_use(activity);
		GeneralSettings.number_of_use(activity, uses);
		// Once the user has answered, starOrNot stays true and no prompt appears. Otherwise the
		// prompt shows when uses + 1 is a multiple of STAR_PROMPT_INTERVAL, so uses 9 prompts and
		// uses 10 does not.
		if (GeneralSettings.starOrNot(activity) || (uses + 1) % STAR_PROMPT_INTERVAL != 0) {
			return;
		}
		AlertDialog dlg = new AlertDialog.Builder(activity).create();
		dlg.setTitle(activity.getString(R.string.if_you_like_title));
		dlg.setMessage(activity.getString(R.string.if_you_like));
		// Sure and No both record an answer; Not now does not, so the prompt returns after
		// STAR_PROMPT_INTERVAL more starts.
		dlg.setButton(activity.getString(R.string.g_sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GeneralSettings.starOrNot(activity, true);
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GeneralSettings.PACKAGE_NAME)));
				} catch (Exception e) {
					log(e.toString() + " - PublicFunctions.starTheApp");
				}
			}
		});
		dlg.setButton2(activity.getString(R.string.g_not_now), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.setButton3(activity.getString(R.string.g_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GeneralSettings.starOrNot(activity, true);
			}
		});
		dlg.show();
	}

	/**
	 * Downloads url into file on the caller's thread. It posts what=10 with arg1 = the length
	 * (or 11 when the length is unknown), what=1 with arg1 = the bytes so far, then what=0 with
	 * obj = the file's path, or what=2 on a failure. timeout is in milliseconds.
	 */
	public static void download_file(String url, String file, Handler handler, long timeout) {
		// done is declared outside the try so that the failure message can report how many bytes
		// arrived.
		int done = 0;
		try {
			// The connection and the reads block, so this must run on a worker thread; the Handler
			// carries each message to its own thread.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout((int) timeout);
			conn.setReadTimeout((int) timeout);
			// getContentLength gives -1 when the server sends no length, so message 11 carries no
			// size.
			int len = conn.getContentLength();
			if (len > 0) {
				handler.sendMessage(Message.obtain(handler, 10, len, 0));
			} else {
				handler.sendMessage(Message.obtain(handler, 11));
			}
			File parent = new File(file).getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				// One progress message follows each read of at most 8192 bytes, so a 20000-byte
				// file posts at least three.
				handler.sendMessage(Message.obtain(handler, 1, done, 0));
			}
			out.close();
			in.close();
			conn.disconnect();
			// obj is the target path as given, so the receiver can open the finished file.
			handler.sendMessage(Message.obtain(handler, 0, done, 0, file));
		} catch (Exception e) {
			log(e.toString() + " - PublicFunctions.download_file");
			handler.sendMessage(Message.obtain(handler, 2, done, 0));
		}
	}
}
