/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * The stand-in checks no key and needs no network, so it never calls these.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
