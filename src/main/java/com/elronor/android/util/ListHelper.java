/*
 * Returns the background drawables for rows in a grouped list: a lone row, or the top, middle or
 * bottom row of a group. Each getter reads the drawable again from the held context's resources.
 */
package com.elronor.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.elronor.android.R;

public class ListHelper {

	public Context context;

	public ListHelper(Context context) {
		this.context = context;
	}

	public Drawable getCellSingle() {
		return context.getResources().getDrawable(R.drawable.background_button_single);
	}

	public Drawable getCellTop() {
		return context.getResources().getDrawable(R.drawable.background_button_top);
	}

	public Drawable getCellMiddle() {
		return context.getResources().getDrawable(R.drawable.background_button_middle);
	}

	public Drawable getCellBottom() {
		return context.getResources().getDrawable(R.drawable.background_button_bottom);
	}

}
