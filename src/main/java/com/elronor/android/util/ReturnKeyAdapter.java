/*
 * Acts on Enter only when the key is released. Returning true consumes that event, while every
 * other key, including Enter's press, falls through to the view.
 */
package com.elronor.android.util;

import android.view.KeyEvent;
import android.view.View;

/**
 * Calls onReturnKey when the Enter key is released in the view it listens to.
 */
public abstract class ReturnKeyAdapter implements View.OnKeyListener {

	public abstract void onReturnKey(View v, KeyEvent event);

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			onReturnKey(v, event);
			return true;
		}
		return false;
	}
}
