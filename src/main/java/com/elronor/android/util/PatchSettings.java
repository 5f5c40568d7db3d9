/*
 * Upgrades stored settings from the version found on the device to the version the app expects.
 * patchSettings runs, in ascending order, each step whose target lies above the local version and
 * at or below the remote one. It then records the remote version whether or not any step ran.
 */
package com.elronor.android.util;

import android.content.Context;

import com.elronor.android.manager.UserSettings;

import org.apache.log4j.Logger;

public class PatchSettings {
	private final Logger logger = Logger.getLogger(PatchSettings.class);

	private Context context;
	private int localVersion, remoteVersion;
	private UserSettings userSettings;

	public PatchSettings(Context context, int localVersion, int remoteVersion) {
		this.context = context;
		this.localVersion = localVersion;
		this.remoteVersion = remoteVersion;

		userSettings = new UserSettings(context);
	}

	public void patchSettings() {
		logger.debug("Checking Settings Version: " + localVersion);

		if (checkPatch(2)) {
			doPatch_1_2();
		}

		if (checkPatch(3)) {
			doPatch_2_3();
		}
		
		if (checkPatch(4)) {
			doPatch_3_4();
		}

		// Set latest version
		logger.debug("Updating Settings Version: " + remoteVersion);
		userSettings.setSettingsVersion(remoteVersion);
	}

	public void doPatch_1_2() {
		printPatch(2);
		userSettings.resetSavedUsers();
	}

	public void doPatch_2_3() {
		printPatch(3);
		userSettings.resetSavedUsers();
	}

	public void doPatch_3_4() {
		printPatch(4);
		userSettings.setFirstLaunch();
	}
	
	/**
	 * True when version lies in (localVersion, remoteVersion]; with local 2 and remote 4, patches
	 * 3 and 4 run but patch 2 does not.
	 */
	public boolean checkPatch(int version) {
		return remoteVersion >= version && localVersion < version;
	}

	private void printPatch(int version) {
		logger.debug("Running Patch " + (version - 1) + " => " + version);
	}

}
