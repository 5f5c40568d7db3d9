/*
 * Lets the user set one device to Unlocked or Locked, or remove it, and hands the choice back to
 * the calling activity as a result. The device name, id, current state and password flag arrive as
 * injected intent extras. After the views are bound, render marks the current state and wires up
 * the state rows and the remove button. Choosing a state or confirming removal ends the activity
 * through setResult and finish, always with DEVID attached.
 */
package com.elronor.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.elronor.android.manager.AlertManager;

import org.apache.log4j.Logger;

@EActivity(R.layout.edit_device)
public class EditDeviceActivity extends OIDActivity { 
    private final Logger logger = Logger.getLogger(EditDeviceActivity.class);

	private AlertManager alertManager = new AlertManager(this);

	@ViewById
	TextView deviceNameText;
	@ViewById
	TextView secLevelLabel;
	@ViewById(R.id.editDeviceStateOn)
	View deviceStateOnCell;
	@ViewById(R.id.editDeviceStateLocked)
	View deviceStateLockedCell;
	@ViewById(R.id.editDeviceRemoveButton)
	Button removeDeviceButton;

	/**
	 * The Locked row is preselected only when this is exactly "OFF"; null or any other value
	 * preselects Unlocked.
	 */
	@Extra("currentDeviceState")
	public String currentDeviceState;

	/**
	 * Gap in pixels kept between the device name and the security label when the name's width is
	 * fitted.
	 */
	private static final int PADDING = 8;

	/**
	 * Result codes the caller uses to tell a state change from a removal; both result intents
	 * carry the DEVID extra.
	 */
	public static final int RESULT_DEVICE_STATE_CHANGE = 1;
	public static final int RESULT_REMOVE_DEVICE = 2;

	@Extra("deviceName")
	public String deviceName;
	@Extra("DEVID")
	public String DEVID;
	@Extra("HAS_PASSWORD")
	public boolean hasPassword;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@AfterViews
	public void render(){
		((ImageView)this.deviceStateOnCell.findViewById(R.id.editDeviceStateRowImage)).setImageResource(R.drawable.device_state_on);
		((TextView)this.deviceStateOnCell.findViewById(R.id.editDeviceStateRowLabel)).setText("Unlocked");
		((ImageView)this.deviceStateLockedCell.findViewById(R.id.editDeviceStateRowImage)).setImageResource(R.drawable.device_state_off);
		((TextView)this.deviceStateLockedCell.findViewById(R.id.editDeviceStateRowLabel)).setText("Locked");
		if("OFF".equals(currentDeviceState)){
			this.deviceStateLockedCell.setSelected(true);
		} else {
			this.deviceStateOnCell.setSelected(true);
		}
		// Both rows share one listener, which hands the touched view to onClick; onClick tells the
		// rows apart by identity.
		this.deviceStateOnCell.setOnTouchListener(cellTouchListener);
		this.deviceStateLockedCell.setOnTouchListener(cellTouchListener);

		this.removeDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is returned to the caller unless the "Remove" button is chosen, because
				// only this listener sets the removal result.
				alertManager.showYesNoDialog("Remove Device", "Remove the device \""+deviceName+"\" from your OneID? Your OneID will no longer be authorized on this device.", "Remove", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("DEVID", DEVID);
						setResult(RESULT_REMOVE_DEVICE, returnIntent);
						finish();
					}

				});
			}
		});
	}

	/**
	 * Stands in for a normal click: down presses the row, up fires onClick only if the row is
	 * still pressed, and moving beyond the touch slop unpresses it, so releasing outside does
	 * nothing. Returning true takes every event, including ones this code ignores.
	 */
	private View.OnTouchListener cellTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setPressed(true);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (v.isPressed()) {
					v.setPressed(false);
					onClick(v);
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) 
			{
				int x = (int)event.getX();
				int y = (int)event.getY();
				int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
				// Bounds are widened by the slop on each side; for example, with width 100 and
				// slop 16, x from -16 to 115 keeps the row pressed.
				if (x >= 0 - slop && x < v.getWidth() + slop && y >= 0 - slop && y < v.getHeight() + slop) {
					v.setPressed(true);
				} else if (v.isPressed()) {
					v.setPressed(false);
				}
			}
			return true;
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// Done on focus because view positions are only known after layout; for example, label
			// left 300 and name left 20 give 300 - 8 - 20 = 272 pixels.
			int maxpixels = secLevelLabel.getLeft() - PADDING - deviceNameText.getLeft();
			deviceNameText.setMaxWidth(maxpixels);
			deviceNameText.setWidth(maxpixels);
			deviceNameText.setText(deviceName);
		}
	}

	public void onClick(View view) {
		// Stays "ON" if the view matches neither row.
		String newDeviceState = "ON";

		if (deviceStateOnCell == view) {
			newDeviceState = "ON";
		} else if (deviceStateLockedCell == view) {
			newDeviceState = "OFF";
		}

		Intent returnIntent = new Intent();
		returnIntent.putExtra("DEVID", this.DEVID);
		returnIntent.putExtra("newDeviceState", newDeviceState);
		setResult(RESULT_DEVICE_STATE_CHANGE, returnIntent);
		finish();
	}
}
