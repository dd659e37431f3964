/*
 * init builds, once, a map from each smiley text to its drawable and a single regex that matches
 * any of those texts. addSmileySpans scans a text with that regex and lays an ImageSpan over each
 * match. getInstance returns null until init has run, so init must come before any parsing.
 */
package com.drataza.magictext;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws the text smileys of a message, such as ":-)", as pictures. The texts are
 * R.array.default_smiley_texts, in the order of DEFAULT_SMILEY_RES_IDS.
 */
public class SmileyParser {

	/**
	 * The i-th drawable pairs with the i-th entry of R.array.default_smiley_texts.
	 */
	public static final int[] DEFAULT_SMILEY_RES_IDS = {
		R.drawable.emo_im_happy, R.drawable.emo_im_sad, R.drawable.emo_im_winking,
		R.drawable.emo_im_tongue_sticking_out, R.drawable.emo_im_surprised, R.drawable.emo_im_kissing,
		R.drawable.emo_im_yelling, R.drawable.emo_im_cool, R.drawable.emo_im_money_mouth,
		R.drawable.emo_im_foot_in_mouth, R.drawable.emo_im_embarrassed, R.drawable.emo_im_angel,
		R.drawable.emo_im_undecided, R.drawable.emo_im_crying, R.drawable.emo_im_lips_are_sealed,
		R.drawable.emo_im_laughing, R.drawable.emo_im_wtf
	};

	/**
	 * Null until init runs; calling init again replaces the instance.
	 */
	private static SmileyParser sInstance;

	public static SmileyParser getInstance() {
		return sInstance;
	}

	public static void init(Context context) {
		sInstance = new SmileyParser(context);
	}

	private final Context mContext;
	private final Map<String, Integer> mSmileyToRes = new HashMap<String, Integer>();
	private final Pattern mPattern;

	private SmileyParser(Context context) {
		mContext = context;
		String[] texts = context.getResources().getStringArray(R.array.default_smiley_texts);
		for (int i = 0; i < DEFAULT_SMILEY_RES_IDS.length; i++) {
			// The text array needs at least as many entries as there are drawables. If a text
			// appears twice, the later drawable wins.
			mSmileyToRes.put(texts[i], DEFAULT_SMILEY_RES_IDS[i]);
		}
		// Longer smileys first, so ":-)" is not read as a shorter one inside it.
		String[] sorted = mSmileyToRes.keySet().toArray(new String[0]);
		Arrays.sort(sorted, new Comparator<String>() {
			public int compare(String a, String b) {
				// Alternation takes the first alternative that matches at a position, so a
				// three-character smiley beginning with a two-character one is tried first;
				// smileys of equal length cannot both match at the same spot, so their order does
				// not matter.
				return b.length() - a.length();
			}
		});
		StringBuilder patternString = new StringBuilder();
		for (String s : sorted) {
			// Quoting keeps characters such as ')' or '(' literal in the pattern.
			patternString.append(patternString.length() == 0 ? "" : "|").append(Pattern.quote(s));
		}
		mPattern = Pattern.compile(patternString.toString());
	}

	/**
	 * The same characters, with the spans already there, and a picture in its own size over each
	 * smiley.
	 */
	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			// The matched text is always a key in the map, because the pattern was built from
			// those keys.
			int resId = mSmileyToRes.get(matcher.group());
			// Exclusive bounds keep text inserted at either edge outside the picture.
			builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
