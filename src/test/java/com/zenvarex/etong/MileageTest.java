/*
 * Checks the driving-record screen against a fixed set of trips: open() builds CarMileage from the
 * home screen's intent, and tab() presses a period button and waits for llMain to fill. In llMain
 * the first child is the totals panel and each child after it is one trip, day or month depending
 * on the period; value() and time() read the figures those panels display. Expected dates come
 * from day(), which counts back from the current clock the same way the seed's relative days do.
 * hold() moves AsyncTask background work onto a paused executor so a test decides when each load
 * finishes, which lets it overlap two period loads or close the screen while a load is pending.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.MileageApi;

import com.zenvarex.etong.items.MileageListLinear;
import com.zenvarex.etong.items.MileageTotalLinear;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Driving records; the figures are those of the stand-in's seed, stubs/server/backend/trips.txt. */
public class MileageTest extends AppTest {

	/**
	 * Kept so a test can take this same activity through pause, stop and destroy.
	 */
	private ActivityController<CarMileage> controller;
	private CarMileage mileage;
	/**
	 * llMain holds the panel rows; its child count is what each test checks per period.
	 */
	private LinearLayout llMain;

	private void open() {
		MainActivity home = homeLoggedIn();
		clickText(home.getWindow().getDecorView(), R.string.home_car_mileage);
		controller = Robolectric.buildActivity(CarMileage.class, shadowOf(home).getNextStartedActivity()).setup();
		mileage = controller.get();
		llMain = mileage.findViewById(R.id.llMain);
	}

	/** Presses a tab (or nothing) and waits for the panel and its rows. */
	private void tab(int buttonId) {
		// 0 presses nothing and only waits for the first load that open() started.
		if (buttonId != 0) {
			mileage.findViewById(buttonId).performClick();
		}
		// Returns only once at least one row is present, so tabs expected to show nothing are
		// pressed directly instead.
		waitUntil(() -> llMain.getChildCount() > 0);
	}

	/** From here on a task's background work runs only when the test lets it (runAll). */
	private static PausedExecutorService hold() {
		PausedExecutorService background = new PausedExecutorService();
		// Replaces the executor for every AsyncTask from now on; queued work stays put until
		// runNext or runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	private static String value(View item, int rowId) {
		// Each figure lives in a sub-layout with the given id, and its EditText edtValue holds the
		// text that is displayed.
		return ((EditText) item.findViewById(rowId).findViewById(R.id.edtValue)).getText().toString();
	}

	private static String time(View item) {
		return ((TextView) item.findViewById(R.id.txtTime)).getText().toString();
	}

	/**
	 * Counts back whole calendar days from now; for example, day(1, "yyyy-MM-dd") gives
	 * yesterday's date as the screen writes it.
	 */
	private static String day(int daysBack, String pattern) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -daysBack);
		return new SimpleDateFormat(pattern).format(day.getTime());
	}

	@Test
	public void openingShowsTodaysTotalsAndTrips() {
		open();
		tab(0);
		// Today has two trips, so there are three children: the totals panel and two trip rows.
		assertEquals(3, llMain.getChildCount());
		MileageTotalLinear total = (MileageTotalLinear) llMain.getChildAt(0);
		assertEquals(day(0, "yyyy-MM-dd"), time(total));
		assertEquals("42.5 Km", value(total, R.id.mileage));
		assertEquals("86 Km/h", value(total, R.id.maxSpeed));
		assertEquals("30.0 Km/h", value(total, R.id.avgSpeed));
		assertEquals("9.2 L/100Km", value(total, R.id.avgOilwear));
		assertEquals("3.9 L", value(total, R.id.oilwear));
		assertEquals("1小时25分钟0秒", value(total, R.id.duration));
		// The acceleration figure is hidden on the daily totals.
		assertEquals(View.GONE, total.findViewById(R.id.accelerate).getVisibility());

		MileageListLinear first = (MileageListLinear) llMain.getChildAt(1);
		assertEquals("08:10-08:45", time(first));
		assertEquals("17:40-18:30", time(llMain.getChildAt(2)));
		// A trip's details stay collapsed until its title is clicked.
		assertEquals(View.GONE, first.findViewById(R.id.llList).getVisibility());
		first.findViewById(R.id.llTitle).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.llList).getVisibility());
		assertEquals("18.4 Km", value(first, R.id.mileage));
		// The 08:10-08:45 trip lasts 35 minutes, which is displayed as zero hours, 35 minutes and
		// 0 seconds.
		assertEquals("0小时35分钟0秒", value(first, R.id.duration));
	}

	@Test
	public void eachTabShowsItsOwnPeriod() {
		open();
		tab(0);

		tab(R.id.btnYesterday);
		assertEquals(2, llMain.getChildCount());
		assertEquals(day(1, "yyyy-MM-dd"), time(llMain.getChildAt(0)));
		assertEquals("21.7 Km", value(llMain.getChildAt(0), R.id.mileage));
		assertEquals("09:05-09:47", time(llMain.getChildAt(1)));

		tab(R.id.btnWeek);
		// The week has one totals panel and four day rows, oldest first: the first row is 5 days
		// back and the last is today.
		assertEquals(1 + 4, llMain.getChildCount());
		assertEquals("172.2 Km", value(llMain.getChildAt(0), R.id.mileage));
		assertEquals("6 次", value(llMain.getChildAt(0), R.id.accelerate));
		assertEquals(day(5, "yyyy-MM-dd"), time(llMain.getChildAt(1)));
		assertEquals("95.7 Km", value(llMain.getChildAt(1), R.id.mileage));
		assertEquals(day(0, "yyyy-MM-dd"), time(llMain.getChildAt(4)));

		tab(R.id.btnMonth);
		assertEquals(1 + 6, llMain.getChildCount());
		assertEquals("285.8 Km", value(llMain.getChildAt(0), R.id.mileage));
		assertEquals(day(21, "yyyy-MM-dd"), time(llMain.getChildAt(1)));

		tab(R.id.btnTotal);
		// The total tab has one row per calendar month that holds a trip; the TreeSet removes
		// duplicates and sorts the months, so offsets that fall in the same month count once.
		TreeSet<String> months = new TreeSet<String>();
		for (int back : new int[] {0, 1, 3, 5, 12, 21, 40, 75}) {
			months.add(day(back, "yyyy-MM"));
		}
		assertEquals(1 + months.size(), llMain.getChildCount());
		assertEquals("491.8 Km", value(llMain.getChildAt(0), R.id.mileage));
		assertEquals(months.first(), time(llMain.getChildAt(1)));
		assertEquals(months.last(), time(llMain.getChildAt(months.size())));
	}

	@Test
	public void periodWithoutTripsShowsNodata() {
		open();
		tab(0);
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		// Today's midnight in epoch seconds, the unit trip.stime uses; removing every earlier trip
		// leaves yesterday empty and today unchanged.
		long midnight = today.getTimeInMillis() / 1000;
		MileageApi.trips(account).removeIf(trip -> trip.stime < midnight);
		mileage.findViewById(R.id.btnYesterday).performClick();
		waitForToast(R.string.mileage_getmile_nodata);
		assertEquals(0, llMain.getChildCount());

		tab(R.id.btnToady);
		assertEquals(3, llMain.getChildCount());
	}

	@Test
	public void refusedTokenAndLostNetworkAreReported() throws Exception {
		open();
		tab(0);
		// An empty token makes the request fail, which must give the failed toast and leave the
		// panel empty.
		account.token = "";
		mileage.findViewById(R.id.btnWeek).performClick();
		waitForToast(R.string.mileage_getmile_failed);
		assertEquals(0, llMain.getChildCount());

		// Port 0 picks a free port, and the try-with-resources closes the socket again, so the
		// https proxy port now points at a port where nothing listens and the request cannot
		// connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		mileage.findViewById(R.id.btnMonth).performClick();
		waitForToast(R.string.app_network_error);
		assertEquals(0, llMain.getChildCount());
	}

	/** Fault: a period pressed before the last one's answer came showed both answers, the first in the second's format. */
	@Test
	public void onlyTheLastPressedPeriodIsShown() {
		open();
		tab(0);
		// From here both presses queue their background work instead of running it.
		PausedExecutorService background = hold();
		mileage.findViewById(R.id.btnWeek).performClick();
		mileage.findViewById(R.id.btnTotal).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The week's work finishes first, and idling the main looper delivers its result after
		// Total was already pressed; only the Total result may then appear.
		background.runNext(); // the week's answer comes after the total was pressed
		shadowOf(Looper.getMainLooper()).idle();
		background.runNext();
		waitUntil(() -> !progress.isShowing());
		assertEquals("491.8 Km", value(llMain.getChildAt(0), R.id.mileage));
	}

	/** Fault: the screen closed while a period loaded left its progress window open. */
	@Test
	public void closingWhileLoadingClosesTheProgress() {
		open();
		tab(0);
		PausedExecutorService background = hold();
		mileage.findViewById(R.id.btnWeek).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Destroying the activity while its task is still queued must dismiss the progress dialog.
		controller.pause().stop().destroy();
		assertFalse(progress.isShowing());
		// Lets the queued work run after the screen is gone.
		background.runAll();
	}
}
