/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * One point of interest. MKSearch hands out new objects on every answer, so callers may change them.
 */
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public String address;
	public String city;
	public GeoPoint pt;
}
