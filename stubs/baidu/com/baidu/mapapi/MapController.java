/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Moves and zooms its MapView at once (animateTo does not animate). Zoom levels run 3 to 18.
 */
package com.baidu.mapapi;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.moveTo(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point);
	}

	/** Returns the zoom level set, clamped to 3 .. 18. */
	public int setZoom(int zoomLevel) {
		return mMapView.zoomTo(zoomLevel);
	}

	/**
	 * Sets the largest zoom level at which the view holds the spans (in micro-degrees) around the
	 * map's centre; a span of 0 gives the largest level. Before the view has a size, the screen's
	 * size stands in for it.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
