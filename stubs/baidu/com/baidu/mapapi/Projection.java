/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Maps points to the MapView's pixels and back: Web Mercator with 256 << zoom pixels around the
 * world, the map's centre at the middle of the view. fromPixels inverts toPixels.
 */
package com.baidu.mapapi;

import android.graphics.Point;

public interface Projection {

	/** Fills out (a new Point when out is null) with the point's pixel in the view, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
