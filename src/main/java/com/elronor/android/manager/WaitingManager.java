/*
 * Shows and hides one spinner dialog for an Activity, built from the dialog_spinner layout in an
 * AlertDialog. The dialog is created on the first show or hide and reused after that. Both methods
 * lock the manager, so one instance never creates two dialogs.
 */
package com.elronor.android.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elronor.android.R;

public class WaitingManager {
	Dialog spinner;
	Activity activity;
	public WaitingManager(Activity activity){
		this.activity = activity;
	}
	
	public synchronized void show(){
		if(spinner == null){
			// Creation is also locked on the Activity, so it does not interleave with other code
			// that locks the same Activity.
			synchronized (activity) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_spinner, (ViewGroup) activity.findViewById(R.id.dialog_spinner));
				AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
				builder.setView(layout);
				spinner = builder.create();
			}
		}
		spinner.show();
	}
	
	public synchronized void hide(){
		if(spinner == null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_spinner, (ViewGroup) activity.findViewById(R.id.dialog_spinner));
			AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
			builder.setView(layout);
			spinner = builder.create();
		}
		spinner.dismiss();
	}
}
