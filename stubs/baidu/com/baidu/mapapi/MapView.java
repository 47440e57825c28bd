/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * A plain ViewGroup with no base map: it fills itself with a light colour and a grid of 256-pixel
 * tiles, draws its overlays in list order (overlay.draw(canvas, this, false)) under its children,
 * and lays out children whose MapView.LayoutParams give a point at that point's pixel (alignment
 * as android.view.Gravity bits against the point: 81 = BOTTOM | CENTER_HORIZONTAL puts the view's
 * bottom centre on the point; no point means the view's centre). Two plain empty views are its
 * first children.
 * Touch: a drag pans the map; a tap (up within the long-press timeout, no drag) is offered to the
 * overlays from last to first through onTap(GeoPoint, MapView) until one returns true. The view
 * takes every touch from the down on, so an OnTouchListener (a GestureDetector for long presses)
 * sees the whole gesture.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the centre (in degrees) and the zoom level in its own fields. MapController changes them
 * through moveTo, zoomTo and zoomToSpan, and touch drags change them through panBy; after each
 * change the view repositions its children (once it has a size) and redraws. Both directions of
 * point-to-pixel conversion use Web Mercator offsets from that centre, so overlays, child views
 * and taps all follow the same state. Unlike the Baidu SDK's map view, no base map is loaded or
 * shown.
 */
public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 18;
	private static final double TILE_SIZE = 256.0;
	private static final double MAX_LAT = 85.05112878;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController;
	private final Projection mProjection = new MercatorProjection();
	private final Paint mPaint = new Paint();
	private final int mTouchSlop;

	private double mCenterLat = 39.915;
	private double mCenterLon = 116.404;
	private int mZoom = 12;
	private boolean mBuiltInZoomControls;
	private boolean mDrawOverlayWhenZooming;

	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mController = new MapController(this);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, null, 0));
		addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, null, 0));
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void setBuiltInZoomControls(boolean on) {
		// Only stored: this stub shows no zoom buttons, unlike the Baidu SDK, where true adds
		// built-in zoom controls to the map view.
		mBuiltInZoomControls = on;
	}

	public void setDrawOverlayWhenZooming(boolean on) {
		// Only stored: the stub never animates a zoom, so overlays are drawn the same way whatever
		// this flag holds.
		mDrawOverlayWhenZooming = on;
	}

	// ---- map state, for MapController ----

	void moveTo(GeoPoint point) {
		if (point == null) {
			return;
		}
		mCenterLat = clampLat(point.getLatitudeE6() / 1e6);
		mCenterLon = point.getLongitudeE6() / 1e6;
		mapChanged();
	}

	int zoomTo(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapChanged();
		return mZoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			w = dm.widthPixels;
			h = dm.heightPixels;
		}
		double latSpan = Math.abs(latSpanE6) / 1e6;
		double lonSpan = Math.abs(lonSpanE6) / 1e6;
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM) {
			double spanX = lonToX(mCenterLon + lonSpan / 2, zoom) - lonToX(mCenterLon - lonSpan / 2, zoom);
			double spanY = latToY(clampLat(mCenterLat - latSpan / 2), zoom)
					- latToY(clampLat(mCenterLat + latSpan / 2), zoom);
			if (spanX <= w && spanY <= h) {
				break;
			}
			zoom--;
		}
		zoomTo(zoom);
	}

	private void mapChanged() {
		if (getWidth() > 0 || getHeight() > 0) {
			positionChildren();
		}
		invalidate();
	}

	// ---- drawing and layout ----

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.drawColor(0xFFF2EFE9);
		mPaint.setColor(0xFFDDD8CE);
		mPaint.setStrokeWidth(1);
		double ox = w / 2.0 - lonToX(mCenterLon, mZoom);
		double oy = h / 2.0 - latToY(mCenterLat, mZoom);
		double startX = ox - Math.floor(ox / TILE_SIZE) * TILE_SIZE;
		double startY = oy - Math.floor(oy / TILE_SIZE) * TILE_SIZE;
		for (double x = startX; x < w; x += TILE_SIZE) {
			canvas.drawLine((float) x, 0, (float) x, h, mPaint);
		}
		for (double y = startY; y < h; y += TILE_SIZE) {
			canvas.drawLine(0, (float) y, w, (float) y, mPaint);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			if (overlay != null) {
				overlay.draw(canvas, this, false);
			}
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		positionChildren();
	}

	private void positionChildren() {
		Point anchor = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			GeoPoint point = null;
			int alignment = 0;
			ViewGroup.LayoutParams p = child.getLayoutParams();
			if (p instanceof LayoutParams) {
				point = ((LayoutParams) p).point;
				alignment = ((LayoutParams) p).alignment;
			}
			if (point != null) {
				mProjection.toPixels(point, anchor);
			} else {
				anchor.set(getWidth() / 2, getHeight() / 2);
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int hg = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vg = alignment & Gravity.VERTICAL_GRAVITY_MASK;
			int left = hg == Gravity.LEFT ? anchor.x : hg == Gravity.RIGHT ? anchor.x - w : anchor.x - w / 2;
			int top = vg == Gravity.TOP ? anchor.y : vg == Gravity.BOTTOM ? anchor.y - h : anchor.y - h / 2;
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	// ---- touch ----

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
				mDragging = true;
			}
			if (mDragging) {
				panBy(x - mLastX, y - mLastY);
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging
					&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
				dispatchTap(x, y);
				performClick();
			}
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		default:
			break;
		}
		return true;
	}

	private void dispatchTap(float x, float y) {
		GeoPoint point = mProjection.fromPixels(Math.round(x), Math.round(y));
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			Overlay overlay = overlays.get(i);
			if (overlay != null && overlay.onTap(point, this)) {
				break;
			}
		}
	}

	private void panBy(float dx, float dy) {
		double size = worldSize(mZoom);
		double cx = lonToX(mCenterLon, mZoom) - dx;
		double cy = latToY(mCenterLat, mZoom) - dy;
		cy = Math.max(0, Math.min(size, cy));
		mCenterLon = xToLon(cx, mZoom);
		while (mCenterLon > 180) {
			mCenterLon -= 360;
		}
		while (mCenterLon < -180) {
			mCenterLon += 360;
		}
		mCenterLat = yToLat(cy, mZoom);
		mapChanged();
	}

	// ---- Web Mercator ----

	private static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	private static double clampLat(double lat) {
		return Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
	}

	private static double lonToX(double lon, int zoom) {
		return (lon + 180.0) / 360.0 * worldSize(zoom);
	}

	private static double latToY(double lat, int zoom) {
		double s = Math.sin(Math.toRadians(clampLat(lat)));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize(zoom);
	}

	private static double xToLon(double x, int zoom) {
		return x / worldSize(zoom) * 360.0 - 180.0;
	}

	private static double yToLat(double y, int zoom) {
		double n = Math.PI - 2 * Math.PI * y / worldSize(zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	private class MercatorProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			if (in == null) {
				return out;
			}
			double x = lonToX(in.getLongitudeE6() / 1e6, mZoom) - lonToX(mCenterLon, mZoom) + getWidth() / 2.0;
			double y = latToY(in.getLatitudeE6() / 1e6, mZoom) - latToY(mCenterLat, mZoom) + getHeight() / 2.0;
			out.set((int) Math.round(x), (int) Math.round(y));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double wx = lonToX(mCenterLon, mZoom) + x - getWidth() / 2.0;
			double wy = latToY(mCenterLat, mZoom) + y - getHeight() / 2.0;
			double lat = clampLat(yToLat(wy, mZoom));
			double lon = xToLon(wx, mZoom);
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}

		LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
