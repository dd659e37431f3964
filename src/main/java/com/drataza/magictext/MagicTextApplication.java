/*
 * Runs once per process before any activity, so EmojiSmileyParser.getInstance and the other
 * singletons are set before any screen asks for them.
 */
package com.drataza.magictext;

import android.app.Application;

/**
 * Sets up the emoticon picker and the smiley parsers once, whichever screen the app starts on.
 */
public class MagicTextApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SmileyParser.init(this);
		EmojiSmileyParser.init(this);
		EmoticonInput.init(this);
	}
}
