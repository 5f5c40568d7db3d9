/*
 * Shows the user's devices in a pull-to-refresh list with a master lock button, all drawn from one
 * shared DeviceState that is rebuilt from server JSON. render() wires the listeners, the list
 * adapter, an add-device receiver and a 30 s polling timer. getDeviceState() fetches through
 * OIDAPIManager, and processDeviceStateJSON() refills the lists and then calls
 * afterGetDeviceState() to sync the button and end any pull refresh. A click or fling on the lock
 * button changes deviceState locally, redraws the rows and sends updateMasterLock(). The views and
 * drawables must be assigned before render() runs, and DevicesActivity_ does that.
 */
package com.elronor.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.model.Device;
import com.elronor.android.model.DeviceState;
import com.elronor.android.util.ListHelper;
import com.elronor.android.util.SimpleJSON;
import com.elronor.android.util.SimpleJSONArray;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class DevicesActivity extends
		com.elronor.android.OIDActivity {

	private final Logger logger = Logger.getLogger(DevicesActivity.class);

	/**
	 * Each helper is built with this activity during construction, so it exists before onCreate
	 * runs.
	 */
	private UserSettings userSettings = new UserSettings(this);
	
	private OIDAPIManager manager = new OIDAPIManager(this);

	private AlertManager alertManager = new AlertManager(this);
	
	private ListHelper listHelper = new ListHelper(this);

	private WaitingManager waitingManager = new WaitingManager(this);
	
	/**
	 * These views stay null until DevicesActivity_ looks them up after setContentView, and
	 * render() dereferences all of them.
	 */
	ImageButton masterLockButton;
	
	TextView devicesVisitText;
	
	View noDevicesView;
	
	PullToRefreshListView deviceList;
	
	/**
	 * DevicesActivity_.init_ loads these before super.onCreate. Rows pick one of them through
	 * drawableForDeviceState or drawableForDeviceIcon.
	 */
	Drawable deviceTypeTablet;
	Drawable deviceTypeDesktop;
	Drawable offIcon;
	Drawable deviceTypeLaptop;
	Drawable oobIcon;
	Drawable onIcon;
	Drawable deviceTypeMobile;
	Drawable pinIcon;
	Drawable passwordIcon;
	Drawable deviceStateMiddle;
	
	/**
	 * The adapter, the lock button, both timers and onActivityResult all share this one object.
	 * processDeviceStateJSON clears and refills its lists in place, so the adapter always reads
	 * the current list.
	 */
	DeviceState deviceState = new DeviceState();
	
	/**
	 * This starts true, so the first fetch's completion also closes the pull header; after that
	 * only a pull sets it again.
	 */
	private boolean isRefreshing = true;
	
	private Timer deviceStateTimer;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Wires every listener, the adapter, the receiver and the poll timer. DevicesActivity_ calls
	 * it from each setContentView override, so it needs the views already bound.
	 */
	void render() {
		
		// The fling handler returns true in every case, even when the direction changes nothing.
		final GestureDetector flingDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		
			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
					final float velocityY) {

				// A rightward fling only locks an unlocked state, and a leftward fling only
				// unlocks a locked one, and sends it as a click does. A fling in the same direction
				// as the current state changes nothing.
				if (!deviceState.isGlobalLocked() && velocityX > 0) {
					deviceState.triggerStateTransition();
					masterLockButton.setSelected(true);
					updateMasterLock(deviceState);
				} else if (deviceState.isGlobalLocked() && velocityX < 0) {
					deviceState.triggerStateTransition();
					masterLockButton.setSelected(false);
					updateMasterLock(deviceState);
				}
				// Every row must be redrawn because a global lock makes each row show the OFF
				// look, whatever the device's own state is.
				deviceList.invalidateViews();
				// Clears the pressed highlight that the touch-down left on the button.
				masterLockButton.setPressed(false);

				return true;
			}
		});
		
		// The detector's result decides whether the button sees the event. A fling consumes it,
		// while other touches fall through to the button's normal click handling.
		masterLockButton.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return flingDetector.onTouchEvent(event);
			}
		});
		
		masterLockButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// The button's selected look is set after the transition, so it matches the new
				// lock state rather than the old one.
				deviceState.triggerStateTransition();
				if (deviceState.isGlobalLocked()) {
					masterLockButton.setSelected(true);
				}
				else {
					masterLockButton.setSelected(false);
				}
				updateMasterLock(deviceState);
				deviceList.invalidateViews();
			}
		});
	
		// ListView setup
		deviceList.setDividerHeight(0);
		// The adapter keeps no copy and reads deviceState.normalDeviceList directly, so its count
		// and items follow each refill.
		deviceList.setAdapter(new BaseAdapter() {
	
			// The inflater is fetched once, when the adapter is created.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
	
				final Device device = (Device) getItem(position);
				logger.debug("Device " + device.deviceName);
				
				// A recycled row keeps the settings of its last use, so each property below is set
				// for both outcomes.
				if (null == convertView) {
					convertView = inflater.inflate(R.layout.device_cell, null);
				}
				View listItem = convertView;
	
				// Only the first row gets 20 px of top padding. Other rows are reset to 0 because
				// a recycled first row would still carry it.
				if (position == 0) {
					listItem.setPadding(0, 20, 0, 0);
				} else {
					listItem.setPadding(0, 0, 0, 0);
				}
				
				View innerLayout = listItem.findViewById(R.id.innerCellLayout);
				// With 3 rows, position 0 gets the top cell, 1 the middle and 2 the bottom. With a
				// count of 1 the single cell wins before the position checks.
				if ( getCount() == 1 ) {
					innerLayout.setBackgroundDrawable(listHelper.getCellSingle());
				} else if ( position == 0 ) {
					innerLayout.setBackgroundDrawable(listHelper.getCellTop());
				} else if ( (getCount()-1) == position ) {
					innerLayout.setBackgroundDrawable(listHelper.getCellBottom());
				} else {
					innerLayout.setBackgroundDrawable(listHelper.getCellMiddle());
				}
				
				ImageView imageView = (ImageView) listItem.findViewById(R.id.deviceStateImage);
				// Under a global lock each row shows OFF without touching device.deviceState, so
				// unlocking brings back each device's own state.
				if (deviceState.isGlobalLocked()) {
					imageView.setImageDrawable(drawableForDeviceState(Device.DeviceState.DeviceStateOFF));
				} else {
					imageView.setImageDrawable(drawableForDeviceState(device.deviceState));
				}
			
				TextView deviceStateLabel = (TextView) listItem.findViewById(R.id.deviceStateLabel);
				if (deviceState.isGlobalLocked()) {
					deviceStateLabel.setText(labelForDeviceState(Device.DeviceState.DeviceStateOFF));
				} else {
					deviceStateLabel.setText(labelForDeviceState(device.deviceState));
				}
				
				ImageView deviceTypeImageView = (ImageView) listItem.findViewById(R.id.deviceTypeImage);
				deviceTypeImageView.setImageDrawable(drawableForDeviceIcon(device.deviceIcon));
				
				// Marks the row whose GUID matches the browser device GUID saved in user settings.
				// INVISIBLE keeps the marker's space, so rows stay aligned.
				if ( device.deviceGUID.equals( userSettings.getBrowserDeviceGUID() ) ) {
					if ( null != convertView ) {
						ImageView curDev = (ImageView)convertView.findViewById(R.id.deviceCurrent);
						if ( null != curDev ) {
							curDev.setVisibility(View.VISIBLE);
						}
					}
				} else {
					if ( null != convertView ) {
						ImageView curDev = (ImageView)convertView.findViewById(R.id.deviceCurrent);
						if ( null != curDev ) {
							curDev.setVisibility(View.INVISIBLE);
						}
					}
				}
				
				// Device Name text view
				TextView textView = (TextView) listItem.findViewById(R.id.deviceListItemName);
				textView.setText(device.deviceName);
				// Long names are cut at the end with an ellipsis instead of wrapping.
				textView.setEllipsize(TextUtils.TruncateAt.END);
				
				return convertView;
			}
	
			@Override
			public int getCount() {
				return deviceState.normalDeviceList.size();
			}
			
			@Override
			public Object getItem(final int idx) {
				return deviceState.normalDeviceList.get(idx);
			}
	
			@Override
			public long getItemId(final int idx) {
				// The id is just the position, because devices carry no numeric id here.
				return idx;
			}
		});
		
		deviceList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
		
			@Override
			public void onRefresh() {
				// Setting the flag first lets refreshComplete close the pull header when this
				// fetch ends, on success or on error.
				isRefreshing = true;
				getDeviceState();
			}
		});
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The edit screen gets the device's GUID, state, name and the account's password
				// flag. Its result comes back to onActivityResult with request code 0.
				Intent i = new Intent(DevicesActivity.this, EditDeviceActivity_.class);
				// -1 because we put a header add at the top, thus the actually position of the item in the list is one off.
				i.putExtra("DEVID", deviceState.normalDeviceList.get(position -1).deviceGUID);
				i.putExtra("currentDeviceState", deviceState.normalDeviceList.get(position -1).deviceState.getState());
				i.putExtra("deviceName", deviceState.normalDeviceList.get(position -1).deviceName);
				
				i.putExtra("HAS_PASSWORD", deviceState.hasPassword);
				startActivityForResult(i, 0);
			}
		});
		
		// onDestroy unregisters this receiver.
		registerReceiver(addDeviceReceiver, new IntentFilter("com.elronor.android.intent.ADD-DEVICE"));
		
		// Cancelling the old timer keeps a second render() from leaving two poll loops running.
		if (null != deviceStateTimer) {
			deviceStateTimer.cancel();
		}
		
		deviceStateTimer = new Timer();
		// The first fetch comes after 500 ms and then one every 30000 ms, on the timer's thread. A
		// tick fetches nothing unless isLaunching() or isVisible() is true.
		deviceStateTimer.scheduleAtFixedRate(new TimerTask() {
		
			@Override
			public void run() {
				if (isLaunching() || isVisible()) {
					getDeviceState();
				}
			}
		}, 500, 30000);
		
		devicesVisitText.setText(Html.fromHtml("Visit <b>http://portal.example</b>"));
	}
	
	// Polls the device state every second for 30 seconds after a device was added
	private BroadcastReceiver addDeviceReceiver= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.debug("onReceive: com.elronor.android.intent.ADD-DEVICE");		
			// Deadline is now + 30 s with a 1 s period and an immediate first run, so about 31
			// fetches. Each broadcast starts its own independent timer, ended at the deadline.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.SECOND, 30);
			final Date timeoutDate = cal.getTime();
			// The task refers to this timer so it can cancel itself from inside run().
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask(){

				public void run(){
					    Date date = new Date();
					    // The deadline is checked before each fetch. The tick that finds it passed
					    // cancels the timer and fetches nothing.
					    if (date.after(timeoutDate))
					    {
					        timer.cancel();
					    }
					    else 
					    {
				        	getDeviceState();
				        }
					    }
			}, 0L, 1000L);
			
		}
	};
	
	// UI Updates
	public void getDeviceState() {
		// An error only ends the pull refresh and leaves the current list shown. A success hands
		// the JSON to processDeviceStateJSON.
		manager.getDeviceState(new OIDAPICallback() {
			
			@Override
			public void onError(APIException error) {
				refreshComplete();
			}
			
			@Override
			public void onSuccess(SimpleJSON result) {
				processDeviceStateJSON(result);
			}
		});
	}
	
	public void refreshComplete() {
		// Only a pull sets the flag, so background polls never call onRefreshComplete on the list,
		// and a second call for the same refresh does nothing.
		if (isRefreshing) {
			isRefreshing = false;
			deviceList.onRefreshComplete();
		}
	}
	
	/**
	 * Sends the whole DeviceState object, so the server gets the lock value already changed by the
	 * click or fling.
	 */
	public void updateMasterLock(final DeviceState deviceState) {
		// The spinner is hidden on both outcomes. The local lock state is not changed here.
		// DevicesActivity_ calls this on a background thread, so the spinner and the request
		// (whose callbacks then come back to the UI thread) start on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				waitingManager.show();
				manager.updateMasterLock(deviceState, new OIDAPICallback() {

					@Override
					public void onError(APIException error) {
						waitingManager.hide();
						alertManager.showError("Lock Devices", error);
					}

					@Override
					public void onSuccess(SimpleJSON result) {
						waitingManager.hide();
						logger.debug("OnSuccess - updateMasterLock");
					}
				});
			}
		});
	}
	
	public void showAlert(String title, String message) {
		alertManager.showAlert(title, message);
	}
	
	/**
	 * Compares in the order OFF, ON, OOB, OOBPIN, PASSWORD. Any other value, null included, falls
	 * back to onIcon.
	 */
	private Drawable drawableForDeviceState(Device.DeviceState deviceState) {
		return (deviceState == Device.DeviceState.DeviceStateOFF) ? offIcon : 
			(deviceState == Device.DeviceState.DeviceStateON) ? onIcon : 
				(deviceState == Device.DeviceState.DeviceStateOOB) ? oobIcon : 
					(deviceState == Device.DeviceState.DeviceStateOOBPIN) ? pinIcon :
						(deviceState == Device.DeviceState.DeviceStatePASSWORD) ? passwordIcon :  onIcon;
	}
	
	/**
	 * Any icon that is not desktop, laptop, tablet or phone, null included, gets the desktop
	 * picture.
	 */
	private Drawable drawableForDeviceIcon(Device.DeviceIcon deviceIcon) {
		return (Device.DeviceIcon.DeviceIconDesktop == deviceIcon) ? deviceTypeDesktop : 
			(Device.DeviceIcon.DeviceIconLaptop == deviceIcon) ? deviceTypeLaptop : 
				(Device.DeviceIcon.DeviceIconTablet == deviceIcon) ? deviceTypeTablet : 
					(Device.DeviceIcon.DeviceIconPhone == deviceIcon) ? deviceTypeMobile : deviceTypeDesktop;
	}
	
	/**
	 * Uses the same order as drawableForDeviceState, so a state never gets an icon and a label
	 * that disagree. Unmatched states read "Unlocked".
	 */
	private String labelForDeviceState(Device.DeviceState deviceState) {
		return (deviceState == Device.DeviceState.DeviceStateOFF) ? "Locked" : 
			(deviceState == Device.DeviceState.DeviceStateON) ? "Unlocked" : 
				(deviceState == Device.DeviceState.DeviceStateOOB) ? "Remote" : 
					(deviceState == Device.DeviceState.DeviceStateOOBPIN) ? "Remote PIN" : 
						(deviceState == Device.DeviceState.DeviceStatePASSWORD) ? "Password" :  "Unlocked";
	}
	
	/**
	 * Expects a "device_state" object holding a "devices" array and a "global_device_lock" string.
	 * Clearing both lists first means a device missing from the response drops out of the list.
	 */
	public void processDeviceStateJSON(SimpleJSON result) {
		SimpleJSON DEVICESTATE = result.getJSONObject("device_state");
		SimpleJSONArray   DEVICES = DEVICESTATE.getJSONArray("devices");
		deviceState.controlDeviceList.clear();
		deviceState.normalDeviceList.clear();
		deviceState.masterLock = DeviceState.DeviceGlobalLock.findByString(DEVICESTATE.getString("global_device_lock"));
		// When "has_password" is absent, the earlier value stays. The Boolean(String) constructor
		// gives true only for "true", in any letter case.
		if(DEVICESTATE.has("has_password")) {
			deviceState.hasPassword = new Boolean(DEVICESTATE.getString("has_password"));
		}
		for (int i=0; i < DEVICES.length(); i++) {
			SimpleJSON DEVICE = DEVICES.getJSONObject(i);
			Device device = new Device();
			device.deviceName = DEVICE.getString("friendly_name");
			device.deviceGUID = DEVICE.getString("device_guid");
			device.deviceState = Device.DeviceState.findByString(DEVICE.getString("device_state"));
			device.deviceType = Device.DeviceType.findByString(DEVICE.getString("type"));
			device.deviceIcon = Device.DeviceIcon.findByString(DEVICE.getString("device_icon"));
			// Control devices go to their own list, which the adapter never shows.
			if (device.isControlDevice()) {
				deviceState.controlDeviceList.add(device);
			} else {
				deviceState.normalDeviceList.add(device);
			}
		}
		// Sorting happens before any redraw, so the rows never appear in response order.
		deviceState.sortAll();
		// An empty normal list swaps the list out for noDevicesView, even if control devices
		// exist.
		if(deviceState.normalDeviceList.size() == 0) {
			deviceList.setVisibility(View.GONE);
			noDevicesView.setVisibility(View.VISIBLE);
		} else {
			deviceList.setVisibility(View.VISIBLE);
			noDevicesView.setVisibility(View.GONE);
		}
		afterGetDeviceState();
	}
	
	public void afterGetDeviceState() {
		// The button's selected look follows the server's lock value after each fetch.
		if (deviceState.isGlobalLocked()) {
			masterLockButton.setSelected(true);
		} else {
			masterLockButton.setSelected(false);
		}
		refreshComplete();
		deviceList.invalidateViews();
	}
	
	/**
	 * RESULT_DEVICE_STATE_CHANGE changes one device's state, and RESULT_REMOVE_DEVICE removes a
	 * device. Both update the local list before the server answers.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only normalDeviceList is searched. An unknown DEVID returns early, so no request is sent
		// and no spinner is shown.
		if(EditDeviceActivity.RESULT_DEVICE_STATE_CHANGE == resultCode) {
			String newDeviceState = data.getExtras().getString("newDeviceState");
			String DEVID = data.getExtras().getString("DEVID");
			Device updatedDevice = null;
			for (int i = 0; i < deviceState.normalDeviceList.size(); i++) {
				Device device = deviceState.normalDeviceList.get(i);
				if (device.deviceGUID.equals(DEVID)) {
					updatedDevice = device;
					break;
				}
			}
			if (null == updatedDevice) {
				return;
			}
			updatedDevice.deviceState = Device.DeviceState.findByString(newDeviceState);
			deviceList.invalidateViews();
			// The spinner covers the request and is hidden in both callbacks.
			waitingManager.show();
			manager.updateDeviceState(updatedDevice, new OIDAPICallback() {

				@Override
				public void onError(APIException error) {
					waitingManager.hide();
					alertManager.showError("Update Device", error);
				}

				@Override
				public void onSuccess(SimpleJSON result) {
					waitingManager.hide();
				}
			});
			
		} else if (EditDeviceActivity.RESULT_REMOVE_DEVICE == resultCode) {
			String DEVID = data.getExtras().getString("DEVID");
			logger.debug("Remove: " + DEVID);
			int i;
			// If no GUID matches, the loop ends with i equal to the size, nothing is removed, and
			// the remove request is still sent.
			for (i = 0; i < deviceState.normalDeviceList.size(); i++) {
				Device d = deviceState.normalDeviceList.get(i);
				if (d.deviceGUID.equals(DEVID)) {
					break;
				}
			}
			if (i != deviceState.normalDeviceList.size())
				deviceState.normalDeviceList.remove(i);
			deviceList.invalidateViews();
			waitingManager.show();
			manager.removeDevice(DEVID, new OIDAPICallback() {
				@Override
				public void onError(APIException error) {
					waitingManager.hide();
					alertManager.showError("Remove Device", error);
				}

				@Override
				public void onSuccess(SimpleJSON result) {
					waitingManager.hide();
					logger.debug("After onSuccess - remove device.");
				}
			});
		}
	}

	public void devicesSetupMobileBrowserButton() {
		// Opens the endpoint URL from user settings in a browser and keeps that browser task out
		// of the recents list.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(userSettings.getOneIDEndpointURL()));
    	browserIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    	browserIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	startActivity(browserIntent);
	}
	@Override
	public void onBackPressed(){
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}
    @Override
    protected void onDestroy() {
            super.onDestroy();
            // Unregisters the receiver from render() and stops the 30 s poll.
            this.unregisterReceiver(addDeviceReceiver);
            if (null != deviceStateTimer) {
                deviceStateTimer.cancel();
            }
     }
}
