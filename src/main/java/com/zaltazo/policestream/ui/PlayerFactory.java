/*
 * At class load, maps the platform SDK level to a backend type code. It then lazily builds one
 * shared BasePlayer of that kind with double-checked locking. resetBackend clears the shared
 * instance, so the next createBackend call builds a fresh one.
 */
package com.zaltazo.policestream.ui;

import android.os.Build;

import com.zaltazo.policestream.backend.BasePlayer;
import com.zaltazo.policestream.backend.DualStreamPlayer;
import com.zaltazo.policestream.backend.FilePlayer;
import com.zaltazo.policestream.backend.HttpStreamPlayer;
import com.zaltazo.policestream.backend.RegularStreamPlayer;

public class PlayerFactory {

	/**
	 * It is volatile so that a thread skipping the lock still sees a fully built instance.
	 */
	private static volatile BasePlayer instance = null;

	private static int sdkVersion = 9;

	static int backendType;
	static {
		try {
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			AppLog.debug("Player", "SDK version "
					+ sdkVersion);
		} catch (NumberFormatException e) {
			// When the SDK string cannot be parsed, the level becomes 3, which selects backend
			// type 0.
			sdkVersion = 3;
			AppLog.error("Player",
					"error parsing android_version");
		}
		// For example, SDK 8 gives type 2 (RegularStreamPlayer), and SDK 9 or higher gives type 3
		// (FilePlayer).
		if (sdkVersion <= 7) {
			backendType = 0;
		} else if (sdkVersion == 8) {
			backendType = 2;
		} else if (sdkVersion == 9 || sdkVersion == 10) {
			backendType = 3;
		} else if (sdkVersion > 10) {
			backendType = 3;
		}
	}

	/**
	 * The service is used only when the instance is first built. Later calls return the existing
	 * player and ignore srv.
	 */
	static BasePlayer createBackend(PoliceService srv) {
		if (instance == null) {
			synchronized (PlayerFactory.class) {
				if (instance == null) {
					switch (backendType) {
					case 0:
						instance = new HttpStreamPlayer(srv);
						break;
					case 1:
						instance = new DualStreamPlayer(srv);
					        break;
					case 2:
						instance = new RegularStreamPlayer(srv);
						break;
					case 3:
						instance = new FilePlayer(srv);
						break;
					}
				}
			}
		}
		return instance;
	}

	static void resetBackend() {
		instance = null;
	}

}
