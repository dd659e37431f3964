/*
 * Registers the provider stand-ins of this folder with Robolectric under the system's authorities:
 * TelephonyProvider (sms, mms, mms-sms), ContactsProvider (com.android.contacts) and MediaProvider
 * (media). Called by the start and by the tests.
 */
package com.drataza.magictext.stubs;

import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class Providers {

	public static void register() {
		ProviderInfo info = new ProviderInfo();
		info.authority = "sms;mms;mms-sms";
		TelephonyProvider telephony = Robolectric.buildContentProvider(TelephonyProvider.class).create(info).get();
		for (String authority : info.authority.split(";")) {
			ShadowContentResolver.registerProviderInternal(authority, telephony);
		}
		Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
	}
}
