/*
 * Puts text into a TextView or EditText after optionally running it through the smiley parsers
 * chosen by emotyp. The two overloads have identical logic and differ only in the target widget.
 */
package com.drataza.magictext;

import android.text.SpannableStringBuilder;
import android.widget.EditText;
import android.widget.TextView;

public class ObStyle {
	
	/**
	 * emotyp 1 and 2 both run only EmojiSmileyParser at the given icon width and height, 3 runs
	 * SmileyParser first and then the emoji parser on its output, and any other value sets body
	 * unchanged. Parsed results are appended to a new empty SpannableStringBuilder before being
	 * set.
	 */
	public static void setEiconTextView(final TextView tv, CharSequence body,int emotyp, int EIW, int EIH) {
		switch(emotyp){
		case 1:
			SpannableStringBuilder ssb = new SpannableStringBuilder("");
			ssb.append(EmojiSmileyParser.getInstance().addSmileySpans(body,EIW, EIH));
			tv.setText(ssb);
			break;
		case 2:
			SpannableStringBuilder ssAniE = new SpannableStringBuilder("");
			
			ssAniE.append(EmojiSmileyParser.getInstance().addSmileySpans(body,EIW, EIH));
			tv.setText(ssAniE);
			break;
		
		case 3:
			SpannableStringBuilder sse = new SpannableStringBuilder("");
			CharSequence bd=SmileyParser.getInstance().addSmileySpans(body);
			sse.append(EmojiSmileyParser.getInstance().addSmileySpans(bd,EIW, EIH));
			tv.setText(sse);
			break;
		default: tv.setText(body);
		}
	}
	/**
	 * Same mapping as the TextView overload: 1 and 2 emoji only, 3 both parsers in order, others
	 * plain text.
	 */
	public static void setEiconTextView(final EditText et, CharSequence body,int emotyp, int EIW, int EIH) {
		switch(emotyp){
		case 1:
			SpannableStringBuilder ssb = new SpannableStringBuilder("");
			ssb.append(EmojiSmileyParser.getInstance().addSmileySpans(body,EIW, EIH));
			et.setText(ssb);
			break;
		case 2:
			SpannableStringBuilder ssAniE = new SpannableStringBuilder("");
			
			ssAniE.append(EmojiSmileyParser.getInstance().addSmileySpans(body,EIW, EIH));
			et.setText(ssAniE);
			break;
		
		case 3:
			SpannableStringBuilder sse = new SpannableStringBuilder("");
			CharSequence bd=SmileyParser.getInstance().addSmileySpans(body);
			sse.append(EmojiSmileyParser.getInstance().addSmileySpans(bd,EIW, EIH));
			et.setText(sse);
			break;
		default: et.setText(body);
		}
	}
	
}
