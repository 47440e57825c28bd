/*
 * Tests the car-location screen: the marker on the latest fix, recentring, the trip list with
 * paging and date ranges, drawing a tapped trip, and the list, page and progress behaviour when a
 * fetch fails or is interrupted. open() swaps AsyncTask's executor for a PausedExecutorService, so
 * a task's background part runs only when waitForTask calls runAll; waitUntil then idles the main
 * looper until the progress dialog closes. Positions are checked on screen by projecting a
 * GeoPoint to pixels, and markers by rendering the map into a bitmap under native graphics and
 * reading the pixel inside the marker.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.TrackApi;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The car's position and its trips (home tile "车辆位置"). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest extends AppTest {

	/**
	 * ARGB values compared exactly with the pixel markerColour reads.
	 */
	private static final int POS = 0xFF1565C0, FROM = 0xFF2E7D32, TO = 0xFFEF6C00;

	/**
	 * Replaced on every open(); the screen's tasks queue on it.
	 */
	private PausedExecutorService background;
	private ActivityController<CarLocation> controller;
	private CarLocation location;
	private MapView map;
	private ListView list;

	@Test
	public void openingMarksTheCarsLatestPositionAndCentresThere() {
		MainActivity home = homeLoggedIn();
		long now = System.currentTimeMillis() / 1000;
		TrackApi.add(account, now - 900, 31.2304, 121.4737);
		// The later fix, at now − 600, is the latest, so the marker goes there: 31.2400 becomes
		// 31240000 in the GeoPoint's integer form.
		TrackApi.add(account, now - 600, 31.2400, 121.4800);
		open(home);

		GeoPoint car = new GeoPoint(31240000, 121480000);
		assertEquals(1, map.getOverlays().size());
		assertAtCentre(car);
		assertEquals(14, map.getZoomLevel());
		assertEquals(POS, markerColour(car));
	}

	@Test
	public void currPosReturnsToTheCar() {
		MainActivity home = homeLoggedIn();
		TrackApi.add(account, System.currentTimeMillis() / 1000 - 600, 31.2400, 121.4800);
		open(home);
		GeoPoint car = new GeoPoint(31240000, 121480000);
		// Moves the map 150 px right and 200 px down, so the car should end well away from the
		// centre.
		drag(100, 100, 250, 300);
		assertTrue(Math.abs(map.getProjection().toPixels(car, null).x - map.getWidth() / 2) > 100);

		location.findViewById(R.id.btnCurrPos).performClick();
		assertAtCentre(car);
		assertEquals(POS, markerColour(car));
	}

	@Test
	public void historyListsTripsNewestFirstAndMoreLoadsTheNextPage() {
		MainActivity home = homeLoggedIn();
		for (int day = 1; day <= 14; day++) {   // with the 3 seeded trips: 17, two pages
			addTrip(2025, day, 31.20, 121.40, 31.25, 121.50);
		}
		open(home);
		location.findViewById(R.id.btnHistory).performClick();
		waitForTask();

		assertEquals(View.VISIBLE, location.findViewById(R.id.llMain).getVisibility());
		assertEquals(View.INVISIBLE, location.findViewById(R.id.rlMain).getVisibility());
		// The first page holds 15 trips; rows() leaves out the footer row.
		assertEquals(15, rows());
		// Newest first: the 14 March trip is row 0 and 1 March is row 13.
		assertEquals("2025年03月14日  08:00 - 08:10", row(0));
		assertEquals("2025年03月01日  08:00 - 08:10", row(13));
		View more = footer().findViewById(R.id.btnGetMore);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		waitForTask();
		// The second page adds the last 2 of 17, and with nothing left the more button hides.
		assertEquals(17, rows());
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void selectListsOnlyTheTripsInTheRange() {
		MainActivity home = homeLoggedIn();
		addTrip(2025, 10, 31.20, 121.40, 31.25, 121.50);
		addTrip(2025, 12, 31.20, 121.40, 31.25, 121.50);
		addTrip(2025, 15, 31.20, 121.40, 31.25, 121.50);
		open(home);
		location.findViewById(R.id.btnHistory).performClick();
		waitForTask();
		// The 3 added trips plus the 3 seeded ones.
		assertEquals(6, rows());

		select(11, 13);
		// Of 10, 12 and 15 March only the 12th lies within 11–13.
		assertEquals(1, rows());
		assertEquals("2025年03月12日  08:00 - 08:10", row(0));
	}

	@Test
	public void noTripsInTheRangeSaysSo() {
		open(homeLoggedIn());
		location.findViewById(R.id.btnHistory).performClick();
		waitForTask();

		select(20, 21);
		waitForToast(R.string.location_gpslist_nodata);
		// Only the footer is left in the adapter.
		assertEquals(0, rows());
	}

	@Test
	public void tappingATripDrawsItAndCentresOnIt() {
		MainActivity home = homeLoggedIn();
		addTrip(2025, 14, 31.20, 121.40, 31.25, 121.50);
		open(home);
		location.findViewById(R.id.btnHistory).performClick();
		waitForTask();

		tapRow(0);
		assertEquals(View.VISIBLE, location.findViewById(R.id.rlMain).getVisibility());
		assertEquals(1, map.getOverlays().size());
		// The centre of the trip's bounds: (31.20 + 31.25) / 2 = 31.225 and (121.40 + 121.50) / 2
		// = 121.45.
		assertAtCentre(new GeoPoint(31225000, 121450000));
		assertEquals(FROM, markerColour(new GeoPoint(31200000, 121400000)));
		assertEquals(TO, markerColour(new GeoPoint(31250000, 121500000)));

		// Fault: a refused fetch kept the drawn trip's points but centred on its own empty bounds, 0,0.
		account.token = "";
		// The rows from the earlier load are still in the list, so row 0 can be tapped without
		// reloading.
		location.findViewById(R.id.btnHistory).performClick();
		tapRow(0);
		// The refused detail fetch must keep both the map centre and the drawn trip.
		waitForToast(R.string.location_gpsdetail_failed);
		assertAtCentre(new GeoPoint(31225000, 121450000));
		assertEquals(FROM, markerColour(new GeoPoint(31200000, 121400000)));
	}

	/** Fault: a trip without a usable point emptied the list the drawn trip's overlay still read. */
	@Test
	public void aTripWithoutFixesLeavesTheDrawnTripAsItWas() {
		MainActivity home = homeLoggedIn();
		addTrip(2025, 14, 31.20, 121.40, 31.25, 121.50);
		long t = at(2025, 15);
		// Fixes without coordinates; on 15 March this trip is newest, row 0, and the 14 March trip
		// is row 1.
		TrackApi.add(account, t, null, null);
		TrackApi.add(account, t + 300, null, null);
		open(home);
		location.findViewById(R.id.btnHistory).performClick();
		waitForTask();
		tapRow(1);
		assertEquals(FROM, markerColour(new GeoPoint(31200000, 121400000)));

		location.findViewById(R.id.btnHistory).performClick();
		tapRow(0);
		assertEquals(FROM, markerColour(new GeoPoint(31200000, 121400000)));
		assertEquals(TO, markerColour(new GeoPoint(31250000, 121500000)));
	}

	/** Fault: the task added rows to the list's data on its own thread, before the list was told. */
	@Test
	public void theTripListLaidOutBeforeTheTaskEndsKeepsItsRows() {
		open(homeLoggedIn());
		location.findViewById(R.id.btnHistory).performClick();
		// Measures the list before the background part runs and lays it out after, while
		// onPostExecute is still queued on the main looper.
		list.requestLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		background.runAll(); // between the list's measure and its layout; onPostExecute not yet
		list.layout(0, 0, 480, 800);
		waitForTask();
		assertEquals(3, rows());
	}

	/**
	 * Fault: a new range emptied the list's data but the list kept showing the old rows until the
	 * answer came; a tap on one of them (the progress cancelled) read past the list's end.
	 */
	@Test
	public void aNewRangeTakesTheOldRowsOffWhileItLoads() {
		open(homeLoggedIn());
		location.findViewById(R.id.btnHistory).performClick();
		waitForTask();
		// Before the new range the first child is a trip row.
		assertNotNull(list.getChildAt(0).findViewById(R.id.txtTime));
		location.findViewById(R.id.btnSelect).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// Only the main looper runs; the paused executor keeps the query pending, so the first
		// child must no longer be a trip row.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list.getChildAt(0).findViewById(R.id.txtTime));
		waitForTask();
		// The default range of the select dialog still covers the 3 seeded trips.
		assertEquals(3, rows());
	}

	/** Fault: a failed "more" still advanced the page number, so the next one skipped a page. */
	@Test
	public void moreAfterAFailedMoreLoadsTheNextPage() {
		MainActivity home = homeLoggedIn();
		for (int day = 1; day <= 14; day++) {   // with the 3 seeded trips: 17, two pages
			addTrip(2025, day, 31.20, 121.40, 31.25, 121.50);
		}
		open(home);
		location.findViewById(R.id.btnHistory).performClick();
		waitForTask();
		View more = footer().findViewById(R.id.btnGetMore);
		String token = account.token;
		account.token = ""; // refused
		more.performClick();
		waitForTask();
		waitForToast(R.string.location_gpslist_failed);
		// After a refused page the button stays, so the same page can be asked for again.
		assertEquals(View.VISIBLE, more.getVisibility());

		account.token = token;
		more.performClick();
		waitForTask();
		// The retry fetches the second page, giving all 17.
		assertEquals(17, rows());
	}

	/** Fault: the screen closed while a fetch ran left its progress window open. */
	@Test
	public void closingWhileLoadingClosesTheProgress() {
		open(homeLoggedIn());
		location.findViewById(R.id.btnHistory).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Tears the screen down while the fetch is still queued on the paused executor.
		controller.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}

	// ------------------------------------------------------------- helpers

	/**
	 * Presses the home tile and waits for the car's position. From here on a task's background work
	 * runs only when the test lets it (waitForTask).
	 */
	private void open(MainActivity home) {
		background = new PausedExecutorService();
		// From here on AsyncTask.execute queues onto this executor instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(background);
		clickText(home.getWindow().getDecorView(), R.string.home_car_location);
		Intent next = shadowOf(home).getNextStartedActivity();
		controller = Robolectric.buildActivity(CarLocation.class, next).setup();
		location = controller.get();
		map = location.findViewById(R.id.bmapsView);
		list = location.findViewById(R.id.listTime);
		// The first task fetches the car's position.
		waitForTask();
	}

	private void waitForTask() {
		// Runs the queued background parts on this thread; their results are handled when
		// waitUntil idles the main looper.
		background.runAll();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
	}

	/** A trip of three points ten minutes long, on that day of March at 08:00 local time. */
	private void addTrip(int year, int day, double lat1, double lng1, double lat2, double lng2) {
		long t = at(year, day);
		TrackApi.add(account, t, lat1, lng1);
		// Steps of 300 s give 08:00, 08:05 and 08:10, the span the row text shows, with the middle
		// fix halfway between.
		TrackApi.add(account, t + 300, (lat1 + lat2) / 2, (lng1 + lng2) / 2);
		TrackApi.add(account, t + 600, lat2, lng2);
	}

	private static long at(int year, int day) {
		Calendar c = Calendar.getInstance();
		// Clearing first zeroes the milliseconds, so the time is exactly 08:00:00 in the default
		// time zone, returned as seconds.
		c.clear();
		c.set(year, Calendar.MARCH, day, 8, 0, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** Queries March 2025 from fromDay to toDay through the select dialog. */
	private void select(int fromDay, int toDay) {
		location.findViewById(R.id.btnSelect).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		pickDate(dialog, R.id.btnStartTime, fromDay);
		pickDate(dialog, R.id.btnEndTime, toDay);
		// The button shows year/month/day with a 1-based month, e.g. "2025/3/11".
		assertEquals("2025/3/" + fromDay, ((TextView) dialog.findViewById(R.id.btnStartTime)).getText().toString());
		dialog.findViewById(R.id.positiveButton).performClick();
		waitForTask();
	}

	private static void pickDate(Dialog dialog, int buttonId, int day) {
		dialog.findViewById(buttonId).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are zero-based here, unlike the button text.
		picker.updateDate(2025, Calendar.MARCH, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int rows() {
		// The adapter counts the footer holding the more button as one extra item.
		return list.getAdapter().getCount() - 1;
	}

	private String row(int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtTime)).getText().toString();
	}

	private View footer() {
		// The footer is the last item, at index rows().
		return list.getAdapter().getView(rows(), null, list);
	}

	private void tapRow(int i) {
		ListAdapter adapter = list.getAdapter();
		// Passes the row's view, position and id as a tap on that row would.
		list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		waitForTask();
	}

	private void drag(float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		// All three events share one down time, 50 ms apart, forming a single drag gesture.
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private void assertAtCentre(GeoPoint point) {
		Point at = map.getProjection().toPixels(point, null);
		// Allows 1 px for rounding in the projection and in the integer halving of the size.
		assertTrue("at " + at, Math.abs(at.x - map.getWidth() / 2) <= 1 && Math.abs(at.y - map.getHeight() / 2) <= 1);
	}

	/** The colour the map shows in the middle of the marker standing on the point. */
	private int markerColour(GeoPoint point) {
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode renders the map and its overlays into the bitmap for real.
		map.draw(new Canvas(shot));
		Point at = map.getProjection().toPixels(point, null);
		// The offset from the projected point lands inside the marker, which stands on the point
		// rather than being centred on it.
		return shot.getPixel(at.x + 4, at.y - 23);
	}
}
