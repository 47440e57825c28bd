/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Something drawn on a MapView. The MapView draws its overlays in list order, and offers a tap to
 * them from last to first until one returns true.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
