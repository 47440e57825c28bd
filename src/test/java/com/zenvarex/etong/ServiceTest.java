/*
 * Tests the car service screen from its home tile: the maintenance dialog on a first visit, the
 * insurance, inspection and speed panels, and how saved values come back on a later load. Each
 * save is checked through its toast, the fields the account recorded under "notice", and the
 * per-user preferences named from Constants.serviceNumber. Helpers open the screen and wait for
 * its first load, set dates through the picker dialog, and press save buttons while waiting for a
 * fresh toast.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvarex.etong.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends AppTest {

	/** The service screen as the home tile opens it, once its first load has ended. */
	private CarService openService(MainActivity home) {
		clickText(home.getWindow().getDecorView(), R.string.home_car_service);
		// Asserts that the tile started CarService, then builds it from that intent.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(CarService.class.getName(), intent.getComponent().getClassName());
		CarService service = Robolectric.buildActivity(CarService.class, intent).setup().get();
		waitUntil(() -> !((TextView) service.findViewById(R.id.txtMaintainCurrMileage)).getText().toString().isEmpty());
		return service;
	}

	private static void pickDate(View field, int year, int month, int day) {
		field.performClick();
		// Months are zero-based as in DatePickerDialog, so (2024, 0, 15) is 15 January.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the date-set callback writes the field before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a save button and waits for its toast, which must say it saved. */
	private static void submit(View button) {
		// Counting toasts first means an older toast with the same text cannot satisfy the wait.
		int toasts = ShadowToast.shownToastCount();
		button.performClick();
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(context().getString(R.string.service_saving_successed), ShadowToast.getTextOfLatestToast());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstVisitAsksForMaintenanceAndTheSavedPlanFillsThePanel() {
		CarService service = openService(homeLoggedIn());
		waitForToast(R.string.service_getnotice_nodata);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MyZoneAlert && dialog.isShowing());

		((EditText) dialog.findViewById(R.id.edtCurrMileage)).setText("12000");
		((EditText) dialog.findViewById(R.id.edtInterMileage)).setText("5000");
		pickDate(dialog.findViewById(R.id.txtCurrTime), 2024, 0, 15);
		((Spinner) dialog.findViewById(R.id.spinInterTime)).setSelection(1); // 6个月
		// Saves 12000 km, a 5000 km interval, 15 January 2024, and the spinner's second item.
		dialog.findViewById(R.id.positiveButton).performClick();

		waitForToast(R.string.service_saving_successed);
		// The spinner's second item is sent as "6" under maintain_spacing.
		assertEquals("6", account.saved("notice").get("maintain_spacing"));
		waitUntil(() -> text(service, R.id.txtMaintainCurrMileage).equals("12000"));
		// The next mileage is 12000 + 5000 = 17000. The next time is 15 January 2024 plus 180
		// days; counting through a leap-year February of 29 days gives 13 July.
		assertEquals("17000 km", text(service, R.id.txtMaintainNextMileage));
		assertEquals("2024年07月13日", text(service, R.id.txtMaintainNextTime)); // 6 × 30 days on
		SharedPreferences user = context().getSharedPreferences("zenvarex_zone_" + Constants.serviceNumber, 0);
		// hasEntered records that the plan was saved, and the next mileage is stored as a long.
		assertTrue(user.getBoolean("hasEntered", false));
		assertEquals(17000L, user.getLong("maintain_next_mileage", 0));

		// saved once: a later visit opens no dialog by itself
		CarService again = Robolectric.buildActivity(CarService.class).setup().get();
		waitUntil(() -> text(again, R.id.txtMaintainCurrMileage).equals("12000"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof MyZoneAlert);
	}

	@Test
	public void insuranceInspectionAndSpeedAreSavedAndShownOnReload() {
		MainActivity home = homeLoggedIn();
		CarService service = openService(home);
		// Declines the maintenance dialog so the panels can be reached.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();

		service.findViewById(R.id.btnInsurance).performClick();
		assertEquals(View.VISIBLE, service.findViewById(R.id.rlInsurance).getVisibility());
		// Panels switch by visibility: insurance shows, and maintenance becomes INVISIBLE rather
		// than GONE.
		assertEquals(View.INVISIBLE, service.findViewById(R.id.llMaintain).getVisibility());
		((CheckBox) service.findViewById(R.id.chkInsuranceEnable)).setChecked(true);
		service.findViewById(R.id.btnInsuranceCompany).performClick();
		// Picks the second insurer in the list; after reload the company field must hold that
		// entry's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pickDate(service.findViewById(R.id.txtInsuranceTime), 2025, 2, 1);
		submit(service.findViewById(R.id.btnInsuranceSubmit));

		service.findViewById(R.id.btnCheck).performClick();
		assertEquals(View.VISIBLE, service.findViewById(R.id.rlCheck).getVisibility());
		pickDate(service.findViewById(R.id.txtCheckBuytime), 2023, 4, 20);
		submit(service.findViewById(R.id.btnCheckSubmit));

		service.findViewById(R.id.btnSpeed).performClick();
		assertEquals(View.INVISIBLE, service.findViewById(R.id.rlCheck).getVisibility());
		((CheckBox) service.findViewById(R.id.chkSpeedEnable)).setChecked(true);
		((EditText) service.findViewById(R.id.edtSpeed)).setText("100");
		submit(service.findViewById(R.id.btnSpeedSubmit));

		// Opens a new screen from the same home, so the values shown come from what was saved, not
		// from the first screen's fields.
		CarService again = openService(home);
		assertEquals("中国平安", text(again, R.id.edtCompany));
		// The picked month 2 shows as 03 because the picker's months are zero-based; month 4 below
		// shows as 05.
		assertEquals("2025年03月01日", text(again, R.id.txtInsuranceTime));
		assertTrue(((CheckBox) again.findViewById(R.id.chkInsuranceEnable)).isChecked());
		assertEquals("2023年05月20日", text(again, R.id.txtCheckBuytime));
		assertEquals("100", text(again, R.id.edtSpeed));
		assertTrue(((CheckBox) again.findViewById(R.id.chkSpeedEnable)).isChecked());
	}

	/** Fault: the saved speed limit was the one loaded, not the one typed and sent. */
	@Test
	public void savedSpeedLimitIsTheTypedOne() {
		CarService service = openService(homeLoggedIn());
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		service.findViewById(R.id.btnSpeed).performClick();
		((EditText) service.findViewById(R.id.edtSpeed)).setText("90");
		submit(service.findViewById(R.id.btnSpeedSubmit));
		// Both the value sent under "hypervelocity" and the "speed_speed" preference must be the
		// typed "90".
		assertEquals("90", account.saved("notice").get("hypervelocity"));
		SharedPreferences user = context().getSharedPreferences("zenvarex_zone_" + Constants.serviceNumber, 0);
		assertEquals("90", user.getString("speed_speed", ""));
	}

	@Test
	public void aFailedMaintenanceSaveKeepsAskingOnTheNextLoad() {
		MainActivity home = homeLoggedIn();
		openService(home);
		account.token = ""; // the session ended on the server
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtCurrMileage)).setText("12000");
		// Only the mileage is filled before saving, and the save must fail.
		dialog.findViewById(R.id.positiveButton).performClick();
		waitForToast(R.string.service_saving_failed);
		SharedPreferences user = context().getSharedPreferences("zenvarex_zone_" + Constants.serviceNumber, 0);
		// hasEntered stays false after a failed save, so the next load must ask again.
		assertFalse(user.getBoolean("hasEntered", false));

		openService(home);
		// With the token still empty the reload also fails, giving the getnotice_failed toast, and
		// the maintenance dialog shows again.
		waitForToast(R.string.service_getnotice_failed);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyZoneAlert && ShadowDialog.getLatestDialog().isShowing());
	}
}
