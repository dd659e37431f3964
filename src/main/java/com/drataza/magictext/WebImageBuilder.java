/*
 * Downloads a bitmap over the network in a single static call.
 */
package com.drataza.magictext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a picture from the web.
 */
public class WebImageBuilder {

	/**
	 * The decoded picture at url, or null when it cannot be had.
	 */
	public static Bitmap returnBitMap(String url) {
		try {
			// Any failure, from a malformed URL to a network error, is logged and becomes null;
			// decodeStream also returns null for data it cannot decode.
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - WebImageBuilder.returnBitMap");
			return null;
		}
	}
}
