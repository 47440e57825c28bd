/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Marks search results: a plain red circle numbered 1, 2, ... in list order at each POI's point.
 * A tap on a marker calls onTap(index); the default focuses that item and centres the map on it.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * setData copies the given list into mData, calls populate and redraws the map. createItem turns
 * the POI at an index into an item with its own marker numbered index + 1, so item 0 shows 1,
 * while the superclass gets an unnumbered circle as its default marker. onTap always returns true,
 * so a tap on a marker is never offered to overlays below this one.
 */
public class PoiOverlay extends ItemizedOverlay<OverlayItem> {
	private final MapView mMapView;
	private final float mDensity;
	private final ArrayList<MKPoiInfo> mData = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		super(boundCenterBottom(new CircleMarker(activity.getResources().getDisplayMetrics().density, null)));
		mMapView = mapView;
		mDensity = activity.getResources().getDisplayMetrics().density;
	}

	public void setData(ArrayList<MKPoiInfo> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
		populate();
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	@Override
	protected OverlayItem createItem(int i) {
		MKPoiInfo info = mData.get(i);
		OverlayItem item = new OverlayItem(info.pt, info.name, info.address);
		item.mMarker = boundCenterBottom(new CircleMarker(mDensity, String.valueOf(i + 1)));
		return item;
	}

	@Override
	public int size() {
		return mData.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = getItem(index);
		setFocus(item);
		if (mMapView != null && item.getPoint() != null) {
			mMapView.getController().animateTo(item.getPoint());
		}
		return true;
	}

	/** A red disc with a white rim and an optional white label. */
	private static class CircleMarker extends Drawable {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final String mLabel;
		private final int mSize;
		private final float mDensity;

		CircleMarker(float density, String label) {
			mDensity = density;
			mLabel = label;
			mSize = Math.round(24 * density);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float cx = b.exactCenterX();
			float cy = b.exactCenterY();
			float r = Math.min(b.width(), b.height()) / 2f;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xFFE53935);
			canvas.drawCircle(cx, cy, r, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * mDensity);
			mPaint.setColor(0xFFFFFFFF);
			canvas.drawCircle(cx, cy, r - mDensity, mPaint);
			if (mLabel != null) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setTextAlign(Paint.Align.CENTER);
				mPaint.setTextSize(12 * mDensity);
				canvas.drawText(mLabel, cx, cy - (mPaint.ascent() + mPaint.descent()) / 2f, mPaint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			return mSize;
		}

		@Override
		public int getIntrinsicHeight() {
			return mSize;
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			mPaint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
