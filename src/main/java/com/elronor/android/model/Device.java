/*
 * Models one registered device as its state, type, icon, name and identifier, using string-coded
 * enums that findByString maps to constants. The state enum also defines a cycle that
 * triggerStateTransition steps through, and compareTo sorts devices by name. Here DeviceState
 * names the nested enum, not the DeviceState class in this package.
 */
package com.elronor.android.model;

public class Device implements Comparable<Device> {
	
	public enum DeviceState {
		DeviceStateON ("ON"),
		DeviceStateOFF ("OFF"),
		DeviceStateOOB ("OOB"),
		DeviceStateOOBPIN ("OOBPIN"),
		DeviceStatePASSWORD ("PASSWORD");
		
		private String state;
		DeviceState(String state) {
			this.state = state;
		}
		
		public String getState() {
			return this.state;
		}
		
		/**
		 * Unknown or null strings fall back to DeviceStateON rather than null, unlike the type and
		 * icon lookups below.
		 */
		public static DeviceState findByString(String type) {
			for (DeviceState t: DeviceState.values()) {
				if (t.getState().equals(type)) {
					return t;
				}
			}
			return DeviceStateON;
		}
		
		/**
		 * Steps through the states in declaration order and wraps from the last to the first: ON,
		 * OFF, OOB, OOBPIN, PASSWORD, then ON again. Reordering the constants changes this cycle,
		 * and a null state yields ON.
		 */
		public static DeviceState getNextState(DeviceState currentState) {
			DeviceState[] allStates = DeviceState.values();
			for(int i=0; i < allStates.length; i++) {
				if(allStates[i] == currentState) {
					if(i + 1 == allStates.length) {
						return allStates[0];
					}else {
						return allStates[i+1];
					}
				}
			}
			return DeviceStateON;
		}
	}
	
	public enum DeviceType {
		DeviceTypeCD ("cd"),
		DeviceTypeNORMAL ("ad");
		
		private String type;
		DeviceType(String type) {
			this.type = type;
		}
		
		public String getType() {
			return this.type;
		}
		
		/**
		 * Returns null when no constant carries the given string, so callers must check the result
		 * before use.
		 */
		public static DeviceType findByString(String type) {
			for (DeviceType t: DeviceType.values()) {
				if (t.getType().equals(type)) {
					return t;
				}
			}
			return null;
		}
	}
	
	public enum DeviceIcon {
		DeviceIconDesktop ("desk"),
		DeviceIconLaptop ("lap"),
		DeviceIconTablet ("pad"),
		DeviceIconPhone ("phone");
		
		private String type;
		DeviceIcon(String type) {
			this.type = type;
		}
		
		public String getType() {
			return this.type;
		}
		
		public static DeviceIcon findByString(String type) {
			for (DeviceIcon t: DeviceIcon.values()) {
				if (t.getType().equals(type)) {
					return t;
				}
			}
			return null;
		}
	}
	
	public DeviceState deviceState;
	public DeviceType deviceType;
	public DeviceIcon deviceIcon;
	public String deviceName;
	public String deviceGUID;
	
	public Device() {
		deviceState = DeviceState.DeviceStateON;
		deviceType = DeviceType.DeviceTypeNORMAL;
		deviceIcon = DeviceIcon.DeviceIconDesktop;
		deviceName = null;
		deviceGUID = null;
	}
	
	public void triggerStateTransition() {
		deviceState = DeviceState.getNextState(deviceState);
	}
	
	public boolean isControlDevice() {
		return (deviceType == DeviceType.DeviceTypeCD);
	}
	
	public boolean isNormalDevice() {
		return (deviceType == DeviceType.DeviceTypeNORMAL);
	}
	
	// returns a copy of this device
	@Override
	public Device clone() {
		// Every copied field is an enum or a String, both immutable, so changing a field on the
		// copy never affects the original.
		Device d = new Device();
		d.deviceGUID = this.deviceGUID;
		d.deviceName = this.deviceName;
		d.deviceState = this.deviceState;
		d.deviceType = this.deviceType;
		d.deviceIcon = this.deviceIcon;
		
		return d;
	}
	
	@Override
	public String toString() {
		return deviceName;
	}
	
	public int compareTo(Device y) {
		// A null own name returns -1, placing this device first. Otherwise names compare with
		// String.compareTo, which is case-sensitive.
		if(this.deviceName == null) return -1;
		
        return this.deviceName.compareTo(y.deviceName);
    }

}
