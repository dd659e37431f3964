/*
 * Holds the integer codes for SMS message boxes and delivery states, and turns each code into a
 * label read from the given Context's string resources. A box code goes to typeToDescription and a
 * status code goes to delivryToDescription. Neither method keeps any state, so they can be called
 * in any order.
 */
package com.drataza.magictext;

import android.content.Context;

public class SMSTypes {
	/* Tags */
	public static final String TYPE = "type";

	/* Constants */
	/* Message Type */
	public static final int MESSAGE_TYPE_ALL = 0;

	/**
	 * Box codes run from 0 to 6, and typeToDescription has a case for each of them.
	 */
	public static final int MESSAGE_TYPE_INBOX = 1;

	public static final int MESSAGE_TYPE_SENT = 2;

	public static final int MESSAGE_TYPE_DRAFT = 3;

	public static final int MESSAGE_TYPE_OUTBOX = 4;

	public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing

	// messages

	public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send

	// later

	/* Delivery Status */
	public static final int MESSAGE_DELIVERY_SUCCESS = 0;

	/**
	 * Delivery codes are 0, 64 and 128 rather than a dense range, so any other value, such as 32,
	 * falls through to the unknown label.
	 */
	public static final int MESSAGE_DELIVERY_PENDING = 64;

	public static final int MESSAGE_DELIVERY_FAILED = 128;

	/* Translation CODE TO Text */

	public static String typeToDescription(Context context, int msgboxtype) {
		// Any code outside 0 to 6, for example 7 or -1, reaches the default branch and gets the
		// unknown label.
		String description;
		switch (msgboxtype) {
			case MESSAGE_TYPE_ALL:
				description = context.getString(R.string.str_msgtype_all);
				break;
			case MESSAGE_TYPE_DRAFT:
				description = context.getString(R.string.str_msgtype_draft);
				break;
			case MESSAGE_TYPE_FAILED:
				description = context.getString(R.string.str_msgtype_failed);
				break;
			case MESSAGE_TYPE_INBOX:
				description = context.getString(R.string.str_msgtype_inbox);
				break;
			case MESSAGE_TYPE_OUTBOX:
				description = context.getString(R.string.str_msgtype_outbox);
				break;
			case MESSAGE_TYPE_QUEUED:
				description = context.getString(R.string.str_msgtype_queued);
				break;
			case MESSAGE_TYPE_SENT:
				description = context.getString(R.string.str_msgtype_sent);
				break;
			default:
				description = context.getString(R.string.str_msgtype_unknown);
				break;
		}
		return description;
	}

	public static String delivryToDescription(Context context,
											  int deliverystatus) {
		String description;
		switch (deliverystatus) {
			case MESSAGE_DELIVERY_FAILED:
				description = context
						.getString(R.string.str_msgdelivery_failed);
				break;
			case MESSAGE_DELIVERY_PENDING:
				description = context
						.getString(R.string.str_msgdelivery_pending);
				break;
			case MESSAGE_DELIVERY_SUCCESS:
				description = context
						.getString(R.string.str_msgdelivery_success);
				break;
			default:
				// Unmatched delivery codes share the same unknown label resource that
				// typeToDescription uses.
				description = context.getString(R.string.str_msgtype_unknown);
				break;
		}
		return description;
	}
}
