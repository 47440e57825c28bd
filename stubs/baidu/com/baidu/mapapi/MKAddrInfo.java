/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * The answer of MKSearch.reverseGeocode: type 1 (reverse geocoding), geoPt the point asked,
 * strAddr city + district + street + number of the nearest known place, strBusiness empty,
 * poiList the known places within 1000 m (nearest first).
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKAddrInfo {
	public int type;
	public GeoPoint geoPt;
	public String strAddr;
	public String strBusiness;
	public ArrayList<MKPoiInfo> poiList;
	public MKGeocoderAddressComponent addressComponents;
}
