/*
 * The constructor installs a ViewBinder that handles only Integer values; returning false hands
 * every other value back to SimpleAdapter's own binding.
 */
package com.drataza.magictext;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter that also binds an Integer visibility (View.VISIBLE, View.GONE) to a
 * ProgressBar or a CheckBox, and an Integer string id to a TextView. Integer drawable ids for
 * ImageViews and Strings for TextViews are bound by SimpleAdapter itself.
 */
public class MySimpleAdapter extends SimpleAdapter {

	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (!(data instanceof Integer)) {
					return false;
				}
				int value = (Integer) data;
				// CheckBox is also a TextView, so it must be tested first, or its visibility value
				// would be read as a string id.
				if (view instanceof ProgressBar || view instanceof CheckBox) {
					view.setVisibility(value);
					return true;
				}
				if (view instanceof TextView) {
					// setText(int) treats the value as a string resource; a number that is not
					// one, such as 42, falls back to its text "42".
					try {
						((TextView) view).setText(value);
					} catch (Resources.NotFoundException e) {
						((TextView) view).setText(textRepresentation);
					}
					return true;
				}
				return false;
			}
		});
	}
}
