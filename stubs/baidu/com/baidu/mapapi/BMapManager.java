/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Checks no key and reaches no server: init, start and stop always succeed. It hands out one
 * MKLocationManager, which relays the device's own fixes.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context mContext;
	private MKLocationManager mLocationManager;

	public BMapManager(Context context) {
		mContext = context;
	}

	public boolean init(String strKey, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public MKLocationManager getLocationManager() {
		if (mLocationManager == null) {
			mLocationManager = new MKLocationManager(mContext);
		}
		return mLocationManager;
	}
}
