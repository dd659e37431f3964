/*
 * Builds, once per class load, two parallel tables from every drawable named e plus three hex
 * digits, sorted by name: a resource id, and the one-character text that the name spells. A
 * singleton created by init maps each character back to its drawable. addSmileySpans walks a text
 * one character at a time and lays an ImageSpan over each mapped character. getInstance returns
 * null until init has run.
 */
package com.drataza.magictext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the emoji characters of a text as pictures. Each e-drawable stands for the private-use
 * character its name spells (e001 for U+E001). The picker shows 474 icons in four sections, so
 * the first icons fill the last places again.
 */
public class EmojiSmileyParser {

	public static final int PICKER_SIZE = 474;
	public static final int[] DEFAULT_SMILEY_RES_IDS = new int[PICKER_SIZE];
	public static final String[] DEFAULT_SMILEY_TEXTS = new String[PICKER_SIZE];

	static {
		List<String> names = new ArrayList<String>();
		// The icons are found by reflection over R.drawable. All matching names are four lowercase
		// characters, so sorting them as strings orders them by code point.
		for (Field f : R.drawable.class.getFields()) {
			if (f.getName().matches("e[0-9a-f]{3}")) {
				names.add(f.getName());
			}
		}
		Collections.sort(names);
		for (int i = 0; i < PICKER_SIZE; i++) {
			// With fewer names than PICKER_SIZE the index wraps, so with 400 names place 400 takes
			// the first name again. At least one name must match, or i % names.size() divides by
			// zero.
			String name = names.get(i % names.size());
			try {
				DEFAULT_SMILEY_RES_IDS[i] = R.drawable.class.getField(name).getInt(null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// The name read as hex is the code point: "e001" gives 0xE001, which is cast to a
			// single char.
			DEFAULT_SMILEY_TEXTS[i] = String.valueOf((char) Integer.parseInt(name, 16));
		}
	}

	private static EmojiSmileyParser sInstance;

	public static EmojiSmileyParser getInstance() {
		return sInstance;
	}

	public static void init(Context context) {
		sInstance = new EmojiSmileyParser(context);
	}

	private final Context mContext;
	private final Map<Character, Integer> mSmileyToRes = new HashMap<Character, Integer>();

	private EmojiSmileyParser(Context context) {
		mContext = context;
		// Places that wrapped repeat a character with the same id, so the repeated put changes
		// nothing.
		for (int i = 0; i < PICKER_SIZE; i++) {
			mSmileyToRes.put(DEFAULT_SMILEY_TEXTS[i].charAt(0), DEFAULT_SMILEY_RES_IDS[i]);
		}
	}

	/**
	 * The same characters, with the spans already there, and a w x h picture over each emoji.
	 */
	public CharSequence addSmileySpans(CharSequence text, int w, int h) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (int i = 0; i < builder.length(); i++) {
			Integer resId = mSmileyToRes.get(builder.charAt(i));
			if (resId != null) {
				Drawable d = mContext.getResources().getDrawable(resId);
				d.setBounds(0, 0, w, h);
				builder.setSpan(new ImageSpan(d), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
