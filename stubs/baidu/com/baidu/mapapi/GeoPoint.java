/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * A point on the map in integer micro-degrees: 39915000 stands for 39.915 degrees.
 */
package com.baidu.mapapi;

public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) o;
		return other.mLatitudeE6 == mLatitudeE6 && other.mLongitudeE6 == mLongitudeE6;
	}

	@Override
	public int hashCode() {
		return mLatitudeE6 * 31 + mLongitudeE6;
	}

	@Override
	public String toString() {
		return "GeoPoint: Latitude: " + mLatitudeE6 + ", Longitude: " + mLongitudeE6;
	}
}
