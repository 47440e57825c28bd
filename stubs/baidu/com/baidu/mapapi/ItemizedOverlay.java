/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Draws a marker at each item's point (the focused item last, on top). A tap on the map hits the
 * item whose point is nearest the tap among those within 24 dp of it or under their marker, and
 * calls onTap(index).
 */
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private static final float HIT_RADIUS_DP = 24f;

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private int mFocus = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Builds the items again through createItem(0 .. size() - 1). */
	protected final void populate() {
		mItems.clear();
		mFocus = -1;
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	public void setFocus(Item item) {
		mFocus = item == null ? -1 : mItems.indexOf(item);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (p == null || mapView == null) {
			return false;
		}
		Projection prj = mapView.getProjection();
		Point tap = prj.toPixels(p, null);
		Point at = new Point();
		int radius = Math.round(HIT_RADIUS_DP * mapView.getResources().getDisplayMetrics().density);
		int best = -1;
		long bestDist = Long.MAX_VALUE;
		for (int i = 0; i < mItems.size(); i++) {
			Item item = mItems.get(i);
			if (item == null || item.getPoint() == null) {
				continue;
			}
			prj.toPixels(item.getPoint(), at);
			int dx = tap.x - at.x;
			int dy = tap.y - at.y;
			long dist = (long) dx * dx + (long) dy * dy;
			Drawable marker = markerOf(item);
			boolean hit = dist <= (long) radius * radius
					|| (marker != null && marker.getBounds().contains(dx, dy));
			if (hit && dist <= bestDist) {
				best = i;
				bestDist = dist;
			}
		}
		if (best >= 0) {
			return onTap(best);
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection prj = mapView.getProjection();
		Point at = new Point();
		for (int i = 0; i < mItems.size(); i++) {
			if (i != mFocus) {
				drawItem(canvas, prj, mItems.get(i), at);
			}
		}
		if (mFocus >= 0 && mFocus < mItems.size()) {
			drawItem(canvas, prj, mItems.get(mFocus), at);
		}
	}

	/** Places the drawable's bounds so that its bottom centre is at (0, 0). */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		if (balloon != null) {
			int w = balloon.getIntrinsicWidth();
			int h = balloon.getIntrinsicHeight();
			balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return balloon;
	}

	private void drawItem(Canvas canvas, Projection prj, Item item, Point at) {
		if (item == null || item.getPoint() == null) {
			return;
		}
		Drawable marker = markerOf(item);
		if (marker == null) {
			return;
		}
		Rect bounds = marker.getBounds();
		if (bounds.isEmpty()) {
			boundCenterBottom(marker);
		}
		prj.toPixels(item.getPoint(), at);
		canvas.save();
		canvas.translate(at.x, at.y);
		marker.draw(canvas);
		canvas.restore();
	}

	private Drawable markerOf(Item item) {
		return item.mMarker != null ? item.mMarker : mDefaultMarker;
	}
}
