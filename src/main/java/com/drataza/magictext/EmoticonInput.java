/*
 * Builds an emoticon picker panel whose icons, when tapped, insert their text into a given
 * EditText. A single shared instance is made by init and read through getInstance. mainView fills
 * a ViewFlipper with five grid sections made by newSection, and wires five tab layouts to switch
 * between them and highlight the chosen tab. Each section pairs an icon id array from getResource
 * with a text array from getText for the same section number, so the two must stay index-aligned.
 * An icon tap inserts its text at the caret, restyles the whole field through ObStyle, then
 * restores the caret.
 */
package com.drataza.magictext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

public class EmoticonInput {

	private final Context mContext;

	/**
	 * Set only by init, so getInstance returns null until init has run; each later init replaces
	 * the instance and the context it holds.
	 */
	private static EmoticonInput sInstance;

	public static EmoticonInput getInstance() {
		return sInstance;
	}

	public static void init(Context context) {
		sInstance = new EmoticonInput(context);
	}

	private EmoticonInput(Context context) {
		mContext = context;
	}

	/**
	 * Each call inflates a fresh panel and fresh sections bound to txtb, so panels built for
	 * different fields do not share views.
	 */
	public View mainView(final EditText txtb) {
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.emoji_input, null);
		final ViewFlipper flipper = (ViewFlipper) view
				.findViewById(R.id.vf_emoji_input);
		// Section 0 gets 40x40 as w and h, sections 1 to 4 get 50x50; child order here is what the
		// tab listeners' indices 0 to 4 refer to.
		flipper.addView(newSection(0, txtb, 40, 40), param);
		flipper.addView(newSection(1, txtb, 50, 50), param);
		flipper.addView(newSection(2, txtb, 50, 50), param);
		flipper.addView(newSection(3, txtb, 50, 50), param);
		flipper.addView(newSection(4, txtb, 50, 50), param);
		flipper.setDisplayedChild(0);
		final LinearLayout page0 = (LinearLayout) view
				.findViewById(R.id.ln_emoji_input_p0);
		final LinearLayout page1 = (LinearLayout) view
				.findViewById(R.id.ln_emoji_input_p1);
		final LinearLayout page2 = (LinearLayout) view
				.findViewById(R.id.ln_emoji_input_p2);
		final LinearLayout page3 = (LinearLayout) view
				.findViewById(R.id.ln_emoji_input_p3);
		final LinearLayout page4 = (LinearLayout) view
				.findViewById(R.id.ln_emoji_input_p4);

		// Each tab shows the flipper child with its own index and gives only itself the highlight
		// background, clearing the other four, so exactly one tab is highlighted after any tap.
		page0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				flipper.setDisplayedChild(0);
				page0.setBackgroundResource(R.drawable.background_9);
				page1.setBackgroundDrawable(null);
				page2.setBackgroundDrawable(null);
				page3.setBackgroundDrawable(null);
				page4.setBackgroundDrawable(null);
			}
		});
		page1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				flipper.setDisplayedChild(1);
				page1.setBackgroundResource(R.drawable.background_9);
				page0.setBackgroundDrawable(null);
				page2.setBackgroundDrawable(null);
				page3.setBackgroundDrawable(null);
				page4.setBackgroundDrawable(null);
			}
		});
		page2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				flipper.setDisplayedChild(2);
				page2.setBackgroundResource(R.drawable.background_9);
				page0.setBackgroundDrawable(null);
				page1.setBackgroundDrawable(null);
				page3.setBackgroundDrawable(null);
				page4.setBackgroundDrawable(null);
			}
		});
		page3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				flipper.setDisplayedChild(3);
				page3.setBackgroundResource(R.drawable.background_9);
				page0.setBackgroundDrawable(null);
				page1.setBackgroundDrawable(null);
				page2.setBackgroundDrawable(null);
				page4.setBackgroundDrawable(null);
			}
		});
		page4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				flipper.setDisplayedChild(4);
				page4.setBackgroundResource(R.drawable.background_9);
				page0.setBackgroundDrawable(null);
				page1.setBackgroundDrawable(null);
				page2.setBackgroundDrawable(null);
				page3.setBackgroundDrawable(null);
			}
		});

		// The panel opens on section 1 with tab 1 highlighted, replacing the earlier choice of
		// child 0; no other tab has a background yet.
		flipper.setDisplayedChild(1);
		page1.setBackgroundResource(R.drawable.background_9);
		return view;
	}

	public View newSection(int n, final EditText txtb, int w, int h) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.emoji_input_section, null);
		GridView icons = (GridView) view.findViewById(R.id.ln_icons);
		final ImageAdapter adpt = new ImageAdapter(mContext, getResource(n),
				getText(n), w, h);
		icons.setAdapter(adpt);

		AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// mText is indexed by grid position, which works because getText(n) and
				// getResource(n) are built from the same slice.
				String s = adpt.mText[position];
				int p = txtb.getSelectionStart();
				int t = txtb.getText().length();
				// Text goes in at the selection start without replacing a selected range; t is the
				// length before insertion.
				txtb.getText().insert(p, s);
				ObStyle.setEiconTextView(txtb, txtb.getText().toString(),
						3, 32, 32);
				// Keeps the caret the same distance from the end as before insertion, even if
				// restyling changed the text: with t=10, p=4 and two inserted characters, length
				// 12 gives selection 12+4-10=6.
				txtb.setSelection(txtb.getText().length() + p - t);
			}
		};
		icons.setOnItemClickListener(click);

		return view;
	}

	/**
	 * Sections 1 to 4 are back-to-back slices of one array: 0..142, 143..278, 279..401 and
	 * 402..473, so it needs at least 474 entries; section 0 copies the whole SmileyParser array,
	 * and any other n returns null.
	 */
	private int[] getResource(int n) {
		int[] r = null;
		int i = 0;
		int len;
		if (n == 0) {
			len = SmileyParser.DEFAULT_SMILEY_RES_IDS.length;
			r = new int[len];
			for (i = 0; i < len; i++)
				r[i] = SmileyParser.DEFAULT_SMILEY_RES_IDS[i];
		}
		if (n == 1) {
			r = new int[143];
			for (i = 0; i < 143; i++)
				r[i] = EmojiSmileyParser.DEFAULT_SMILEY_RES_IDS[i];
		}
		if (n == 2) {
			r = new int[136];
			for (i = 0; i < 136; i++)
				r[i] = EmojiSmileyParser.DEFAULT_SMILEY_RES_IDS[i + 143];
		}
		if (n == 3) {
			r = new int[123];
			for (i = 0; i < 123; i++)
				r[i] = EmojiSmileyParser.DEFAULT_SMILEY_RES_IDS[i + 279];
		}
		if (n == 4) {
			r = new int[72];
			for (i = 0; i < 72; i++)
				r[i] = EmojiSmileyParser.DEFAULT_SMILEY_RES_IDS[i + 402];
		}
		return r;
	}

	private String[] getText(int n) {
		String[] s = null;
		int i = 0;
		int len;
		if (n == 0) {
			// The size comes from the icon id array so texts line up with icons by index; the
			// string resource array is reloaded on every pass and must be at least that long.
			len = SmileyParser.DEFAULT_SMILEY_RES_IDS.length;
			s = new String[len];
			for (i = 0; i < len; i++)
				s[i] = (mContext.getResources()
						.getStringArray(R.array.default_smiley_texts))[i];
		}
		if (n == 1) {
			s = new String[143];
			for (i = 0; i < 143; i++)
				s[i] = EmojiSmileyParser.DEFAULT_SMILEY_TEXTS[i];
		}
		if (n == 2) {
			s = new String[136];
			for (i = 0; i < 136; i++)
				s[i] = EmojiSmileyParser.DEFAULT_SMILEY_TEXTS[i + 143];
		}
		if (n == 3) {
			s = new String[123];
			for (i = 0; i < 123; i++)
				s[i] = EmojiSmileyParser.DEFAULT_SMILEY_TEXTS[i + 279];
		}
		if (n == 4) {
			s = new String[72];
			for (i = 0; i < 72; i++)
				s[i] = EmojiSmileyParser.DEFAULT_SMILEY_TEXTS[i + 402];
		}
		return s;
	}

}
