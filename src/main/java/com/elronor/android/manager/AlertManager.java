/*
 * Wraps AlertDialog.Builder calls bound to one activity. Every public showAlert and showError
 * overload goes through the private four-argument showAlert, and the error overloads use the
 * exception's message as the dialog text. showPINConfirm inflates a layout and reports back
 * through AlertManagerCallback, so the activity passed in must implement that interface before
 * that method is used.
 */
package com.elronor.android.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elronor.android.R;
import com.elronor.android.exception.APIException;

/**
 * Shows the app's alert, error, yes/no and PIN dialogs over the activity that it was built with.
 */
public class AlertManager {
	/**
	 * Serves as every dialog's context and, for showPINConfirm, as the target of the callback; it
	 * is held for the manager's whole life.
	 */
	private Activity activity;

	public AlertManager(Activity activity) {
		this.activity = activity;
	}

	public void showAlert(String title, String message) {
		// A null listener means OK only closes the dialog.
		showAlert(title, message, "OK", null);
	}

	public void showError(String title, APIException error) {
		showError(title, error, "OK");
	}

	public void showError(String title, APIException error, String buttonText) {
		showAlert(title, error.getMessage(), buttonText, null);
	}

	public void showError(String title, APIException error, DialogInterface.OnClickListener listener) {
		showAlert(title, error.getMessage(), "OK", listener);
	}

	private void showAlert(String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(buttonText, listener).show();
	}

	public void showYesNoDialog(String title, String message, String yesText, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(yesText, listener).setNegativeButton("No", null).show();
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's state, so calling this while the keyboard shows
		// hides it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Asks for the PIN on R.layout.confirm_pin; OK hands the tag and the dialog's view to the
	 * activity's AlertManagerCallback.
	 */
	public void showPINConfirm(final int tag) {
		// Inflated with no parent, so this same view object reaches the callback and the activity
		// reads the PIN field from it.
		final View view = LayoutInflater.from(activity).inflate(R.layout.confirm_pin, null);
		new AlertDialog.Builder(activity).setTitle("Enter PIN").setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// The cast runs only when OK is clicked, and it throws ClassCastException then
					// if the activity does not implement AlertManagerCallback.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AlertManagerCallback) activity).onAlertResponse(tag, view);
					}
				}).setNegativeButton("Cancel", null).show();
	}
}
