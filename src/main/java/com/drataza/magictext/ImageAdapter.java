/*
 * Supplies a grid with one fixed-size picture per resource id; getItem hands back the matching
 * text so that a click can insert it.
 */
package com.drataza.magictext;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The cells of an emoticon grid: one w x h picture each. mText holds each picture's text, at
 * the same index.
 */
public class ImageAdapter extends BaseAdapter {

	private final Context mContext;
	private final int[] mResIds;
	private final int mWidth;
	private final int mHeight;
	public String[] mText;

	public ImageAdapter(Context context, int[] resIds, String[] texts, int w, int h) {
		mContext = context;
		mResIds = resIds;
		mText = texts;
		mWidth = w;
		mHeight = h;
	}

	public int getCount() {
		// The count follows the ids, so mText must be at least as long.
		return mResIds.length;
	}

	public Object getItem(int position) {
		return mText[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled ImageView is reused; its size and picture are set again because it may come
		// from another cell.
		ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		image.setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageResource(mResIds[position]);
		return image;
	}
}
