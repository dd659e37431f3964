/*
 * Builds one mail Intent in mail() and starts it in send(). The two public methods differ only in
 * that autoForwardToMail adds the new-task flag. mail() turns each attachment map into a file Uri,
 * picks the action by file count, and adds only the extras whose arguments are present.
 */
package com.drataza.magictext;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Hands a mail to the device's mail app. Each attachment is a one-entry map whose "attachment"
 * key holds the file path. The reply-to addresses go in as copies, so that a reply to all reaches
 * them. Any argument but the context may be null.
 */
public class Sendable {

	/**
	 * Returns whether startActivity succeeded; from an activity context no extra flag is needed.
	 */
	public static boolean sendMultiple(Context context, String[] to, String[] replyTo, ArrayList<Map<String, Object>> attachments, String subject, String body) {
		return send(context, mail(to, replyTo, attachments, subject, body));
	}

	/**
	 * The same mail from a receiver, so the mail app opens in a new task. Returns whether a mail
	 * app took it.
	 */
	public static boolean autoForwardToMail(Context context, String[] to, String[] replyTo, ArrayList<Map<String, Object>> attachments, String subject, String body) {
		Intent intent = mail(to, replyTo, attachments, subject, body);
		// Starting an activity from a context that is not an activity, such as a receiver's, needs
		// this flag; without it startActivity throws and send returns false.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return send(context, intent);
	}

	private static Intent mail(String[] to, String[] replyTo, ArrayList<Map<String, Object>> attachments, String subject, String body) {
		ArrayList<Uri> files = new ArrayList<Uri>();
		if (attachments != null) {
			for (Map<String, Object> map : attachments) {
				// Each map must hold the "attachment" key, and its value's toString is taken as
				// the file path.
				files.add(Uri.fromFile(new File(map.get("attachment").toString())));
			}
		}
		// For example, two files give ACTION_SEND_MULTIPLE with a list stream, one gives
		// ACTION_SEND with a single Uri, and none gives ACTION_SEND with no stream.
		Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		// The message/rfc822 type is the usual way to have mail apps offered for the intent.
		intent.setType("message/rfc822");
		if (to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		if (replyTo != null) {
			intent.putExtra(Intent.EXTRA_CC, replyTo);
		}
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		if (files.size() > 1) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		} else if (files.size() == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
		}
		return intent;
	}

	private static boolean send(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - Sendable.send");
			return false;
		}
	}
}
