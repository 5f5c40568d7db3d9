/*
 * Binds DevicesActivity's drawables, views and button listener, and moves several of its methods
 * onto other threads. onCreate loads the drawables before super.onCreate, then calls
 * setContentView, whose override looks up the views and runs render(). processDeviceStateJSON,
 * refreshComplete and showAlert are posted to handler_, while updateMasterLock and getDeviceState
 * run through BackgroundExecutor. A RuntimeException in any of these five is logged and not
 * rethrown. IntentBuilder_ builds the intent that starts this activity.
 */
package com.elronor.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;
import com.markupartist.android.widget.PullToRefreshListView;
import com.elronor.android.model.DeviceState;
import com.elronor.android.util.SimpleJSON;

public final class DevicesActivity_
    extends DevicesActivity
{

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so runnables posted here can touch views.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The drawables are loaded before super.onCreate, so they exist before any code that draws
        // rows.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // This call goes through the override below, which binds the views and runs render().
        setContentView(R.layout.devices);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        deviceTypeTablet = resources_.getDrawable(R.drawable.device_type_tablet);
        deviceTypeDesktop = resources_.getDrawable(R.drawable.device_type_desktop);
        offIcon = resources_.getDrawable(R.drawable.device_state_off);
        deviceTypeLaptop = resources_.getDrawable(R.drawable.device_type_laptop);
        oobIcon = resources_.getDrawable(R.drawable.device_state_oob);
        onIcon = resources_.getDrawable(R.drawable.device_state_on);
        deviceTypeMobile = resources_.getDrawable(R.drawable.device_type_mobile);
        pinIcon = resources_.getDrawable(R.drawable.device_state_pin);
        passwordIcon = resources_.getDrawable(R.drawable.device_state_password);
        deviceStateMiddle = resources_.getDrawable(R.drawable.device_state_middle);
    }

    /**
     * All four fields must be set first because render(), called last, uses each of them. The
     * browser button listener is attached only if the layout has that view.
     */
    private void afterSetContentView_() {
        masterLockButton = ((ImageButton) findViewById(R.id.masterLockButton));
        devicesVisitText = ((TextView) findViewById(R.id.devicesVisitText));
        noDevicesView = ((View) findViewById(R.id.devicesNoDevicesLayout));
        deviceList = ((PullToRefreshListView) findViewById(R.id.deviceList));
        {
            View view = findViewById(R.id.devicesSetupMobileBrowserButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener(){


                    @Override
                    public void onClick(View view) {
                        DevicesActivity_.this.devicesSetupMobileBrowserButton();
                    }

                }
                );
            }
        }
        render();
    }

    /**
     * Each setContentView variant re-runs afterSetContentView_, so each call binds the views and
     * runs render() again.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    public static DevicesActivity_.IntentBuilder_ intent(Context context) {
        return new DevicesActivity_.IntentBuilder_(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On SDK versions below 5, a first back press (repeat count 0) is routed to onBackPressed,
        // and the key still goes on to super.
        if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void processDeviceStateJSON(final SimpleJSON result) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DevicesActivity_.super.processDeviceStateJSON(result);
                } catch (RuntimeException e) {
                    Log.e("DevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void refreshComplete() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DevicesActivity_.super.refreshComplete();
                } catch (RuntimeException e) {
                    Log.e("DevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showAlert(final String title, final String message) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DevicesActivity_.super.showAlert(title, message);
                } catch (RuntimeException e) {
                    Log.e("DevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void updateMasterLock(final DeviceState deviceState) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    DevicesActivity_.super.updateMasterLock(deviceState);
                } catch (RuntimeException e) {
                    Log.e("DevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void getDeviceState() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    DevicesActivity_.super.getDeviceState();
                } catch (RuntimeException e) {
                    Log.e("DevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Holds one intent aimed at this class, plus the context used to start it.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            super();
            context_ = context;
            intent_ = new Intent(context, DevicesActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public DevicesActivity_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set before rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
