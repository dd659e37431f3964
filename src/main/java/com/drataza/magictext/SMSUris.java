/*
 * Collects the content provider addresses for SMS, MMS, pending messages, canonical addresses and
 * conversation threads, each as a String and as a parsed Uri. The Uri fields are parsed once when
 * the class loads, so callers can pass them straight to a ContentResolver without parsing them
 * again.
 */
package com.drataza.magictext;

import android.net.Uri;

public class SMSUris {
	/* SMS/MMS content URIs */
	public static final String SMS_URI_ALL = "content://sms/";

	public static final String SMS_URI_SEND = "content://sms/sent";

	public static final String SMS_URI_INBOX = "content://sms/inbox";

	public static final String SMS_URI_FAILED = "content://sms/failed";

	public static final String SMS_URI_QUEUED = "content://sms/queued";

	public static final String SMS_URI_CNAADD = "content://mms-sms/canonical-addresses";

	public static final String SMS_URI_DRAFT = "content://sms/draft";

	public static final String SMS_URI_OUTBOX = "content://sms/outbox";

	/**
	 * The pending queries differ only in the protocol parameter: sms here, mms in MMS_URI_PENDING,
	 * and none at all in SMS_MMS_URI_PENDING.
	 */
	public static final String SMS_URI_PENDING = "content://mms-sms/pending?protocol=sms";

	public static final String SMS_MMS_URI_PENDING = "content://mms-sms/pending?";

	public static final String MMS_URI_PART = "content://mms/part";

	public static final String MMS_URI_ALL = "content://mms/";

	public static final String MMS_URI_PENDING = "content://mms-sms/pending?protocol=mms";

	public static final String SMS_URI_SINGLEPENDING = "content://mms-sms/pending?protocol=sms&message=";

	public static final String MMS_URI_SINGLEPENDING = "content://mms-sms/pending?protocol=mms&message=";

	public static final String SMS_URI_THREADS = "content://mms-sms/conversations?simple=true";

	// Built record set
	public static final Uri URI_SMS_THREADS = Uri.parse(SMS_URI_THREADS);

	// Canonical Address
	public static final Uri URI_SMS_CNAADD = Uri.parse(SMS_URI_CNAADD);

	public static final Uri URI_SMS_ALL = Uri.parse(SMS_URI_ALL);

	// SMS Message Types Boxes
	public static final Uri URI_SMS_INBOX = Uri.parse(SMS_URI_INBOX);

	public static final Uri URI_SMS_SEND = Uri.parse(SMS_URI_SEND);

	public static final Uri URI_SMS_DRAFT = Uri.parse(SMS_URI_DRAFT);

	public static final Uri URI_SMS_OUTBOX = Uri.parse(SMS_URI_OUTBOX);

	public static final Uri URI_SMS_FAILED = Uri.parse(SMS_URI_FAILED);

	public static final Uri URI_SMS_QUEUED = Uri.parse(SMS_URI_QUEUED);

	// MMS Parts details
	public static final Uri URI_MMS_PART = Uri.parse(MMS_URI_PART);

	public static final Uri URI_MMS_ALL = Uri.parse(MMS_URI_ALL);

	// Pending Messages
	public static final Uri URI_SMS_MMS_PENDING = Uri.parse(SMS_MMS_URI_PENDING);

	public static final Uri URI_MMS_PENDING = Uri.parse(MMS_URI_PENDING);

	public static final Uri URI_SMS_PENDING = Uri.parse(SMS_URI_PENDING);

	// Pending single record
	public static final Uri URI_MMS_SINGLEPENDING = Uri.parse(MMS_URI_SINGLEPENDING);

	public static final Uri URI_SMS_SINGLEPENDING = Uri.parse(SMS_URI_SINGLEPENDING);

}
