/*
 * Shows an incoming out-of-band request with the requesting device's name, wakes the screen, and
 * plays vibration and sound. Accept and continue sign the request with the stored CMK and send a
 * positive answer, while reject and the back key send a negative one. Answers go out on a
 * background thread, and their results come back on the UI thread, where success closes the screen
 * and an error shows a dialog. The activity binds to OOBNotificationService in render, tells it
 * the request is done in onStop, and unbinds in onDestroy.
 */
package com.elronor.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPICallbackNoOpAdapter;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.model.OOBRequest;
import com.elronor.android.util.SimpleJSON;

import org.apache.log4j.Logger;

@EActivity(R.layout.oob_pairing_authorize)
@OptionsMenu(R.menu.info)
public class OOBPairingAuthorizeActivity extends NotificationActivity {
	private final Logger logger = Logger.getLogger(OOBPairingAuthorizeActivity.class);
	/**
	 * After this server error code, the error dialog's button also closes the screen.
	 */
	public static final int ERROR_TOO_MANY_BAD_ATTEMPTS = -10;
	private UserSettings userSettings = new UserSettings(this);
	private OIDAPIManager manager = new OIDAPIManager(this);
	private AlertManager alertManager = new AlertManager(this);
	private WaitingManager waitingManager = new WaitingManager(this);
	
	/**
	 * Read in render for the device name and passed to every answer.
	 */
	@Extra("OOBRequest")
	OOBRequest request;
	/**
	 * With the value "remove_device", accepting also broadcasts the ADD-DEVICE intent.
	 */
	@Extra("TYPE")
	String type;


	@ViewById(R.id.oobPairingDeviceNameText)
	TextView deviceNameText;

	/**
	 * Set and cleared by oobServiceCallback; it is null until binding completes, which is why
	 * onStop checks it.
	 */
	OOBNotificationService oobNotificationService;

	@AfterViews
	void render() {
		bindService(new Intent(this, OOBNotificationService.class), oobServiceCallback,
				Context.BIND_AUTO_CREATE);

		deviceNameText.setText(request.deviceName);

		if (!getPowerManager().isScreenOn()) {
			// Turn the screen on if it is off
			powerOnDisplay();
		}

		// Checked again after powerOnDisplay, so vibration and sound play only once the screen is
		// on.
		if (getPowerManager().isScreenOn()) {
			// Don't send notifications if screen isn't on yet.
			vibrateNotification();
			audioNotification();
		}

	}

    /**
     * Signs the request before the answer is sent. The remove_device broadcast goes out right
     * away, not after the server replies.
     */
    @Click
    public void oobAcceptButton() {
        waitingManager.show();
        SecurityUtil.signAuthRequestForRPCN(request, userSettings.getCMK());
        sendOOBResponse(true);
       
        if (type.equals("remove_device")) {
	        Intent devicesIntent = new Intent("com.elronor.android.intent.ADD-DEVICE");
	        sendBroadcast(devicesIntent);
        }
    }
    
    @Click
    public void oobRejectButton() {
        waitingManager.show();
        sendOOBResponse(false);
    }
    
    @Click
    public void oobContinueButton() {
        waitingManager.show();
        SecurityUtil.signAuthRequestForRPCN(request, userSettings.getCMK());
        sendOOBResponse(true);
    }
    
    @Background
    public void sendOOBResponse(boolean authorized) {
        manager.sendOOBResponse(authorized, request, new OIDAPICallback() {
            @Override
            public void onError(APIException e) {
                OOBPairingAuthorizeActivity.this.onError(e);
            }

            @Override
            public void onSuccess(SimpleJSON result) {
               OOBPairingAuthorizeActivity.this.afterResponse();
            }
        });
    }

    /**
     * Hides the waiting indicator. Only for ERROR_TOO_MANY_BAD_ATTEMPTS does the dialog close the
     * screen; any other error leaves it open so the user can answer again.
     */
    @UiThread
    public void onError(APIException e) {
        waitingManager.hide();
        if (ERROR_TOO_MANY_BAD_ATTEMPTS == e.errorcode) {
            alertManager.showError("Remote Authorization", e, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
		            finish();
				}
            });
        } else {
            alertManager.showError("Remote Authorization", e);
        }
    }

    @UiThread
    public void afterResponse() {
        waitingManager.hide();
        finish();
    }

    /**
     * Leaving with back closes the screen and sends a rejection whose result is ignored.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        manager.sendOOBResponse(false, request, new OIDAPICallbackNoOpAdapter());
    }

    private ServiceConnection oobServiceCallback = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			oobNotificationService = ((OOBNotificationService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			oobNotificationService = null;
		}
	};

    @Override
    protected void onStop() {
        super.onStop();
		if (oobNotificationService != null) {
			oobNotificationService.notifyOOBRequestDone();
		}
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the bindService call in render.
		unbindService(oobServiceCallback);
	}

}
