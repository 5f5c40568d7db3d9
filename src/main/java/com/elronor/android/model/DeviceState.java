/*
 * Holds the account-wide device picture: a password flag, a master lock switch, and separate lists
 * of normal and control devices. triggerStateTransition flips the lock between ON and OFF. clone
 * builds an independent copy that reaches down to each Device.
 */
package com.elronor.android.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceState {

	public boolean hasPassword;
	
	public enum DeviceGlobalLock {
		DeviceGlobalLockON ("ON"),
		DeviceGlobalLockOFF ("OFF");
		
		private String state;
		DeviceGlobalLock(String state) {
			this.state = state;
		}
		
		public String getState() {
			return this.state;
		}
		
		public static DeviceGlobalLock findByString(String type) {
			for (DeviceGlobalLock t: DeviceGlobalLock.values()) {
				if (t.getState().equals(type)) {
					return t;
				}
			}
			return null;
		}
	}
	
	public DeviceGlobalLock masterLock;
	
	public List<Device> normalDeviceList;
	public List<Device> controlDeviceList;
	
	public DeviceState() {
		hasPassword = true;
		masterLock = DeviceGlobalLock.DeviceGlobalLockON;
		normalDeviceList = new ArrayList<Device>();
		controlDeviceList = new ArrayList<Device>();
	}
	
	public void triggerStateTransition() {
		masterLock = DeviceGlobalLock.DeviceGlobalLockON == masterLock ? DeviceGlobalLock.DeviceGlobalLockOFF : DeviceGlobalLock.DeviceGlobalLockON;
	}
	
	public boolean isGlobalLocked() {
		// Reports true only when masterLock is OFF. A new instance starts ON, so this is false
		// until the first toggle.
		return masterLock == DeviceGlobalLock.DeviceGlobalLockOFF;
	}
	
	public void sortAll() {
		// Sorting uses Device.compareTo, so each list is ordered by device name on its own.
		Collections.sort(normalDeviceList);
		Collections.sort(controlDeviceList);
	}
	
	// returns a copy with cloned device lists
	@Override
	public DeviceState clone() {
		DeviceState ds = new DeviceState();
		ds.masterLock = this.masterLock;
		ds.hasPassword = this.hasPassword;
		
		// Each device is cloned rather than shared, so editing a device in the copy leaves the
		// original lists untouched.
		for(Device origNormDevice : this.normalDeviceList) {
			ds.normalDeviceList.add(origNormDevice.clone());
		}
		for(Device origCtrDevice : this.controlDeviceList) {
			ds.controlDeviceList.add(origCtrDevice.clone());
		}
		
		return ds;
	}
}
