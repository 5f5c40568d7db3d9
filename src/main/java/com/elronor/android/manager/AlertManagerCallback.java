/*
 * Lets an activity receive the results of input dialogs; the tag tells which of several prompts
 * was answered.
 */
package com.elronor.android.manager;

import android.view.View;

/**
 * Implemented by an activity that asks AlertManager for an input dialog: OK hands back the
 * dialog's tag and its view.
 */
public interface AlertManagerCallback {
	void onAlertResponse(int tag, View alert);
}
