/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * A plain Activity: the stand-in MapView works in any Activity, initMapActivity only checks that
 * a manager is given.
 */
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	public boolean initMapActivity(BMapManager manager) {
		return manager != null;
	}

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
