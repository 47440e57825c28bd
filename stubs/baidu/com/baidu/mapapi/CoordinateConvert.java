/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * The stand-in map has no base map, so there is no offset datum to convert to: both calls return
 * a copy of the point they are given (WGS-84 in, the same numbers out).
 */
package com.baidu.mapapi;

public class CoordinateConvert {

	public static GeoPoint fromWgs84ToBaidu(GeoPoint point) {
		return copy(point);
	}

	public static GeoPoint bundleDecode(GeoPoint point) {
		return copy(point);
	}

	private static GeoPoint copy(GeoPoint point) {
		if (point == null) {
			return null;
		}
		return new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
	}
}
