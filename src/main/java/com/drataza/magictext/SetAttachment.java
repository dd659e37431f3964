/*
 * Fills one row's ImageButton for a message's attachment and wires its tap. findAttachment and
 * setAttachView handle links to uploads, which are keyed by the link's last path segment and
 * tracked through UploadsManager. matchLocation handles map links, and setSMSView reads the MMS
 * part table. Every tap ends in view(), which starts an ACTION_VIEW in a new task.
 */
package com.drataza.magictext;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a message's attachment on a row's button: the parts of an MMS, the uploaded file that
 * Threading links into an SMS as " < flag: url > ", or a map link's location.
 */
public class SetAttachment {

	private static final Pattern ATTACHMENT = Pattern.compile(" < [^:<>]*: (\\S+) > ");
	private static final String MAP_LINK = "http://maps.google.com/maps?q=loc:";

	/**
	 * The url of the uploaded file linked in the body; "" when there is none. A map link is not
	 * an upload, so it gives "" too.
	 */
	public static String findAttachment(String body) {
		Matcher m = ATTACHMENT.matcher(body);
		// Every match is checked, so a map link placed first does not hide a later upload link.
		while (m.find()) {
			if (!m.group(1).startsWith(MAP_LINK)) {
				return m.group(1);
			}
		}
		return "";
	}

	/**
	 * Shows the upload whose key is the link's last path segment: its local file or thumbnail
	 * from uploads.db when it is here, else the server's thumbnail; a tap opens the local file
	 * that the row holds then, or downloads it first.
	 */
	public void setAttachView(final Context context, final ImageButton button, final String link) {
		// The key is the last path segment, for example "abc.jpg" from ".../f/abc.jpg". A link
		// without "/" is used whole, since lastIndexOf returns -1.
		final String key = link.substring(link.lastIndexOf("/") + 1);
		// As the code below uses it, field 0 is "-1" when there is no entry, field 1 is the type,
		// field 2 the local file path and field 3 the thumbnail path.
		String[] row = new UploadsManager(context).query(key);
		if (row[0].equals("-1")) {
			// The download writes its file's path into this row; the key's extension gives its type.
			new UploadsManager(context).insert(key, FileFormats.getType(key), "", "", link);
			row = new UploadsManager(context).query(key);
		}
		// The type icon is set first and replaced below when a thumbnail is found.
		button.setImageResource(FileFormats.getFileIconByType(type(row)));
		button.setVisibility(View.VISIBLE);
		if (!row[3].equals("-1") && new File(row[3]).exists()) {
			button.setImageBitmap(PublicFunctions.getLocalBitmap(row[3]));
		} else {
			// loadDrawable may return a cached drawable at once, call back later, or both; a null
			// result from either leaves the type icon in place.
			Drawable cached = new ThumnailLoader().loadDrawable(key, new ThumnailLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					if (imageDrawable != null) {
						button.setImageDrawable(imageDrawable);
					}
				}
			});
			if (cached != null) {
				button.setImageDrawable(cached);
			}
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Queried again at tap time, so a file that finished downloading after the bind
				// opens without a rebind.
				String[] now = new UploadsManager(context).query(key);
				if (!now[2].equals("-1") && new File(now[2]).exists()) {
					view(context, Uri.fromFile(new File(now[2])), FileFormats.getFileMimeByType(type(now)));
				} else {
					// Otherwise a download notification is started with the key and the class of
					// the current context.
					Notify.downloadAttachmentNotify(context, key, context.getClass());
				}
			}
		});
	}

	/**
	 * Returns 0 when the stored type is not a number.
	 */
	private static int type(String[] row) {
		try {
			return Integer.parseInt(row[1]);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Shows a map button for the location of a map link in the body.
	 */
	public void matchLocation(final Context context, ImageButton button, String body) {
		int start = body.indexOf(MAP_LINK);
		if (start < 0) {
			return;
		}
		String link = body.substring(start).split("\\s")[0];
		// A bare prefix with nothing after it shows no button.
		if (link.length() <= MAP_LINK.length()) {
			return;
		}
		final Uri uri = Uri.parse(link);
		button.setImageResource(R.drawable.launcher_maps);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No type is passed, so the uri alone decides which app opens it.
				view(context, uri, null);
			}
		});
	}

	/**
	 * Shows the MMS's first attachment part (seq 0) on the button: a thumbnail for a picture, an
	 * icon for video, audio and other files. A tap copies the part into the MMS saver folder and
	 * opens it. Text parts show nothing.
	 */
	public void setSMSView(final Context context, String mmsId, String body, ImageButton button) throws IOException {
		// Hidden until a non-text part is found, so an MMS with only text leaves it hidden.
		button.setVisibility(View.GONE);
		// The whole select goes into the single projection entry, with single quotes in the id
		// doubled so it stays inside the quoted literal. Its columns come back as _id, ct, cl and
		// _data, read below as indexes 0 to 3.
		String sql = "_id, ct, cl, _data from part where mid = '" + mmsId.replace("'", "''") + "' and seq = '0'; --";
		Cursor cu = context.getContentResolver().query(SMSUris.URI_MMS_PART, new String[] { sql }, null, null, null);
		if (cu == null) {
			return;
		}
		try {
			while (cu.moveToNext()) {
				final String type = cu.getString(1);
				final Uri partUri = Uri.parse("content://mms/part/" + cu.getInt(0));
				// String.valueOf turns a null cl into "null", so name is never null.
				final String name = new File(String.valueOf(cu.getString(2))).getName();
				// Text and SMIL parts are skipped and the loop moves on to the next row.
				if (type == null || type.startsWith("text/") || type.equals("application/smil")) {
					continue;
				}
				if (type.startsWith("image/")) {
					// The thumbnail is cached as a PNG named after the part's data file, so a
					// later bind reads it instead of decoding the part again.
					String thmnail = GeneralSettings.MEDIA_STORAGE_THMNAILS() + "mms_t_" + new File(String.valueOf(cu.getString(3))).getName() + ".png";
					Bitmap bmp;
					if (new File(thmnail).exists()) {
						bmp = PublicFunctions.getLocalBitmap(thmnail);
					} else {
						InputStream is = context.getContentResolver().openInputStream(partUri);
						// decodeStream returns null for data it cannot decode; the picture icon is
						// then shown and no thumbnail is written.
						bmp = BitmapFactory.decodeStream(is);
						is.close();
						if (bmp != null) {
							bmp = PublicFunctions.imageToQuality(context, bmp, 250);
							PublicFunctions.writeImageByBitmap(bmp, thmnail, 50, false);
						}
					}
					if (bmp == null) {
						button.setImageResource(R.drawable.launcher_picture);
					} else {
						button.setImageBitmap(bmp);
					}
				} else if (type.startsWith("video/")) {
					button.setImageResource(R.drawable.ic_video);
				} else if (type.startsWith("audio/") || type.equals("application/ogg")) {
					button.setImageResource(R.drawable.ic_audio);
				} else {
					button.setImageResource(R.drawable.ic_attachment_blue);
				}
				// Only the first part that can be shown gets here; the method returns right after
				// wiring it.
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							InputStream is = context.getContentResolver().openInputStream(partUri);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[2048];
							int len;
							// Reads in 2048-byte chunks until read returns -1 at the end of the
							// stream.
							while ((len = is.read(buffer)) >= 0) {
								baos.write(buffer, 0, len);
							}
							is.close();
							// The copy is saved under the part's cl name in the MMS saver folder
							// and opened with the part's content type.
							File f = new File(GeneralSettings.MEDIA_STORAGE_MMSSAVER() + name);
							PublicFunctions.writeFile(f.getPath(), baos.toByteArray(), false);
							view(context, Uri.fromFile(f), type);
						} catch (IOException e) {
							PublicFunctions.log(e.toString() + " - SetAttachment.setSMSView");
						}
					}
				});
				return;
			}
		} finally {
			cu.close();
		}
	}

	private static void view(Context context, Uri uri, String mime) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because callers pass contexts that may not be activities, such as an adapter's.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A null or empty mime sets only the data, so the system works out the type from the uri.
		if (mime == null || mime.length() == 0) {
			intent.setData(uri);
		} else {
			intent.setDataAndType(uri, mime);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// When no app can open it, the failure is only logged.
			PublicFunctions.log(e.toString() + " - SetAttachment.view");
		}
	}
}
