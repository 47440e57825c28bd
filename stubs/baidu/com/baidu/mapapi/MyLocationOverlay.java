/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * While enabled, follows the device's own fixes (as MKLocationManager does) and draws a blue dot
 * at the latest one. The compass is a flag only.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

/**
 * Fixes arrive through mRelay, which is registered with MKLocationManager only while the overlay
 * is enabled; each fix is kept in mFix and triggers a redraw. enableMyLocation first takes the
 * last known fix when there is none yet or it is newer than the kept one.
 */
public class MyLocationOverlay extends Overlay {
	private final Context mContext;
	private final MapView mMapView;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mMyLocationEnabled;
	private boolean mCompassEnabled;
	private Location mFix;

	private final android.location.LocationListener mRelay = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (mMyLocationEnabled && location != null) {
				mFix = location;
				mMapView.invalidate();
			}
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
		mMapView = mapView;
	}

	public boolean enableMyLocation() {
		if (!mMyLocationEnabled) {
			mMyLocationEnabled = true;
			MKLocationManager.register(mContext, mRelay);
			Location last = MKLocationManager.lastKnown(mContext);
			if (last != null && (mFix == null || last.getTime() > mFix.getTime())) {
				mFix = last;
			}
		}
		return true;
	}

	public void disableMyLocation() {
		if (mMyLocationEnabled) {
			mMyLocationEnabled = false;
			MKLocationManager.unregister(mContext, mRelay);
		}
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public boolean enableCompass() {
		mCompassEnabled = true;
		return mCompassEnabled;
	}

	public void disableCompass() {
		mCompassEnabled = false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || !mMyLocationEnabled || mFix == null) {
			return;
		}
		GeoPoint pt = new GeoPoint((int) Math.round(mFix.getLatitude() * 1e6),
				(int) Math.round(mFix.getLongitude() * 1e6));
		Point at = mapView.getProjection().toPixels(pt, null);
		float density = mapView.getResources().getDisplayMetrics().density;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xFF1E88E5);
		canvas.drawCircle(at.x, at.y, 6 * density, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * density);
		mPaint.setColor(0xFFFFFFFF);
		canvas.drawCircle(at.x, at.y, 6 * density, mPaint);
	}
}
