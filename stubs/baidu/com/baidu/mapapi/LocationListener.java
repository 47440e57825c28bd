/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Receives the device's own fixes from MKLocationManager, on the main thread.
 */
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {

	void onLocationChanged(Location location);
}
