/*
 * Robolectric tests that drive MainActivity, Splash and CarNotice against a CarBackend server,
 * which stores accounts and their saved notice fields and lists the request paths it receives. The
 * helpers open the home screen, submit the login dialog, follow the rotating notice bar through
 * text listeners, and wait for background AsyncTasks and the main looper to settle. The tests then
 * check static Constants, SharedPreferences, shown text, toasts and started intents. Notice fields
 * are seeded on the server as key-value pairs with times in epoch seconds, and inDays and
 * inspectionIn produce those times relative to now.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import backend.CarBackend;

import com.zenvarex.etong.items.Notice;
import com.zenvarex.etong.utils.Constants;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Login, register, auto-login, call center, home reminders and the notice list, against the stand-in. */
public class AccountTest extends AppTest {

	/** The stand-in's call-center number (what its init answers). */
	private static final String CALL_CENTER = "4008001234";
	/**
	 * One day in seconds. Being a long, it keeps days * DAY in long arithmetic; for example, 20
	 * days is 1,728,000.
	 */
	private static final long DAY = 24L * 3600;

	/**
	 * Private app preferences. The tests read "zenvarex_zone" for login data, and "zenvarex_zone_"
	 * plus the service number for one account's reminder settings.
	 */
	private static SharedPreferences prefs(String name) {
		return context().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** A fresh home screen with its login dialog filled in and sent. */
	private static MainActivity login(String number, String password, boolean remember) {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The bar watcher is attached before the login is sent, so notice text set after login is
		// captured.
		watchNoticeBar(home);
		submitLogin(home, number, password, remember);
		return home;
	}

	private static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text the home notice bar was last given (Robolectric's TextSwitcher puts each text in the same child, so its current view can't be read). */
	private static String bar;

	private static void watchNoticeBar(MainActivity home) {
		// Starts from the no-notice text, so waiting for bar to differ from it means a reminder
		// has been shown.
		bar = context().getString(R.string.notice_no);
		TextSwitcher switcher = (TextSwitcher) home.findViewById(R.id.switchNotice);
		// A listener on every child catches the text whichever child the switcher fills.
		for (int i = 0; i < switcher.getChildCount(); i++) {
			((TextView) switcher.getChildAt(i)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					bar = s.toString();
				}
			});
		}
	}

	private static ArrayList<Notice> notices(Activity activity) {
		return ((BMapApiApp) activity.getApplication()).noticeArrayList;
	}

	/** Seconds from now, as the app sends and reads times. */
	private static String inDays(int days) {
		// For example, days = -30 gives now minus 2,592,000 seconds.
		return String.valueOf(System.currentTimeMillis() / 1000 + days * DAY);
	}

	/** A purchase date whose inspection (2 years on) falls in the given number of days. */
	private static Calendar inspectionIn(int days) {
		Calendar c = Calendar.getInstance();
		// Going back two years and then forward by days means that adding two years to the result
		// lands that many days from today.
		c.add(Calendar.YEAR, -2);
		c.add(Calendar.DATE, days);
		return c;
	}

	/**
	 * A new account whose earlier service-screen save left these notice fields on the server and
	 * hasEntered on the phone; logged in from home, after its reminders are read.
	 */
	private MainActivity homeWithNotices(String... fields) {
		// fields alternate key and value. An odd count makes fields[i + 1] run past the end.
		account = backend.addAccount("secret");
		for (int i = 0; i < fields.length; i += 2) {
			account.saved("notice").put(fields[i], fields[i + 1]);
		}
		prefs("zenvarex_zone_" + account.serviceNumber).edit().putBoolean("hasEntered", true).commit();
		MainActivity home = login(account.serviceNumber, "secret", false);
		String none = context().getString(R.string.notice_no);
		// Waits both for the login to put this account's number in Constants and for the bar to
		// leave its no-notice text.
		waitUntil(() -> account.serviceNumber.equals(Constants.serviceNumber) && !bar.equals(none));
		return home;
	}

	/** The home screen opened again (the app restarted while logged in), after its reminders are read. */
	private static MainActivity reopenHome() {
		// The request count so far. The wait below needs a notice request at or after this index,
		// so one sent by an earlier home screen does not count.
		int asked = backend.requests().size();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// It also waits for no active AsyncTask and an idle main looper, so the notice list is
		// complete when read.
		waitUntil(() -> backend.requests().lastIndexOf("/api/mobile/notice") >= asked
				&& pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
		return home;
	}

	/** The notice list opened from the home notice bar, with the given row tapped. */
	private static CarNotice noticeListTapped(MainActivity home, int position) {
		home.findViewById(R.id.llNotice).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		CarNotice list = Robolectric.buildActivity(CarNotice.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = (ListView) list.findViewById(R.id.listNotice);
		// The operation bar stays hidden until a row is tapped; the two asserts check both sides
		// of the tap.
		assertEquals(View.GONE, list.findViewById(R.id.llNoticeOperater).getVisibility());
		listView.performItemClick(listView.getChildAt(position), position, position);
		assertEquals(View.VISIBLE, list.findViewById(R.id.llNoticeOperater).getVisibility());
		return list;
	}

	private static ArrayList<String> rows(CarNotice list) {
		// Runs the main-looper work due in the next 100 ms, so the list lays out its current rows
		// before they are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView listView = (ListView) list.findViewById(R.id.listNotice);
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			titles.add(((TextView) listView.getChildAt(i).findViewById(R.id.txtNoticeTitle)).getText().toString());
		}
		return titles;
	}

	// ------------------------------------------------------------- login, auto-login, register

	@Test
	public void loginShowsNumberRemembersAccountAndStoresCallCenter() {
		CarBackend.Account acc = backend.addAccount("pw1");
		MainActivity home = login(acc.serviceNumber, "pw1", true);
		// The call-center number arrives from the init request after login, so the check waits for
		// it to reach Constants.tel.
		waitUntil(() -> CALL_CENTER.equals(Constants.tel));
		assertEquals(context().getString(R.string.login_service_number) + acc.serviceNumber, shown(home, R.id.txtServiceNumber));
		assertEquals(View.VISIBLE, home.findViewById(R.id.txtServiceNumber).getVisibility());
		assertEquals(acc.token, Constants.token);
		SharedPreferences pref = prefs("zenvarex_zone");
		assertTrue(pref.getBoolean("is_pwd_remembered", false));
		assertEquals(acc.serviceNumber, pref.getString("service_number", ""));
		assertEquals("pw1", pref.getString("password", ""));
	}

	/** Fault: the password was kept on the phone though remember was left unchecked. */
	@Test
	public void loginWithoutRememberKeepsNoPassword() {
		CarBackend.Account acc = backend.addAccount("pw5");
		login(acc.serviceNumber, "pw5", false);
		SharedPreferences pref = prefs("zenvarex_zone");
		// Waits for the saved number, which shows the login result was stored, before checking
		// that the password is empty.
		waitUntil(() -> acc.serviceNumber.equals(pref.getString("service_number", "")));
		assertEquals("", pref.getString("password", ""));
	}

	@Test
	public void wrongPasswordShowsLoginFailed() {
		CarBackend.Account acc = backend.addAccount("pw1");
		MainActivity home = login(acc.serviceNumber, "other", false);
		// After a rejected login the token stays empty and the number label stays INVISIBLE.
		waitForToast(R.string.login_failed);
		assertEquals("", Constants.token);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.txtServiceNumber).getVisibility());
	}

	@Test
	public void splashLogsInRememberedAccountBeforeHome() {
		CarBackend.Account acc = backend.addAccount("pw2");
		prefs("zenvarex_zone").edit().putBoolean("is_pwd_remembered", true)
				.putString("service_number", acc.serviceNumber).putString("password", "pw2").commit();
		// The remembered credentials let Splash log in by itself. It finishes and starts
		// MainActivity with the token already set.
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitUntil(splash::isFinishing);
		assertEquals(acc.token, Constants.token);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(context().getString(R.string.login_service_number) + acc.serviceNumber, shown(home, R.id.txtServiceNumber));
	}

	@Test
	public void registerRefusesMismatchThenRegistersAndItsOkLogsIn() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickText(home.getWindow().getDecorView(), R.string.home_car_setup);
		// The neutral button of the dialog opened from the setup entry leads to the registration
		// dialog, which is then the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.neturalButton).performClick();
		Dialog register = ShadowDialog.getLatestDialog();
		((EditText) register.findViewById(R.id.edtPassword)).setText("pw3");
		((EditText) register.findViewById(R.id.edtConfirmPassword)).setText("pw4");
		register.findViewById(R.id.positiveButton).performClick();
		// Mismatched passwords give a toast and keep the registration dialog open.
		waitForToast(R.string.login_password_notequal);
		assertTrue(register.isShowing());

		((EditText) register.findViewById(R.id.edtConfirmPassword)).setText("pw3");
		register.findViewById(R.id.positiveButton).performClick();
		String success = context().getString(R.string.login_register_success);
		waitUntil(() -> ShadowDialog.getLatestDialog() != register && ShadowDialog.getLatestDialog() instanceof MyZoneAlert
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog done = ShadowDialog.getLatestDialog();
		String message = ((TextView) done.findViewById(R.id.message)).getText().toString();
		assertTrue(message.startsWith(success));
		// The success message is the success text followed by the new service number, so stripping
		// the prefix leaves the number the backend stored.
		String number = message.substring(success.length());
		assertEquals("pw3", backend.account(number).password);

		// OK on the success dialog logs in with the new account, which the label then shows.
		done.findViewById(R.id.positiveButton).performClick();
		waitUntil(() -> number.equals(Constants.serviceNumber));
		assertEquals(context().getString(R.string.login_service_number) + number, shown(home, R.id.txtServiceNumber));
	}

	// ------------------------------------------------------------- call center

	@Test
	public void callCenterOkDialsNumberFromInit() {
		MainActivity home = homeLoggedIn();
		waitUntil(() -> CALL_CENTER.equals(Constants.tel));
		clickText(home.getWindow().getDecorView(), R.string.home_car_callcenter);
		// The positive button of the confirm dialog starts ACTION_CALL with the number from init.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + CALL_CENTER, call.getDataString());
	}

	@Test
	public void callCenterWithoutNumberSaysEmpty() {
		// a token the stand-in no longer knows: init answers no number
		Constants.token = "expired";
		Constants.serviceNumber = "10000";
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickText(home.getWindow().getDecorView(), R.string.home_car_callcenter);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// With no number, the confirm gives the empty-number toast and starts no activity.
		waitForToast(R.string.callcenter_tel_is_empty);
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	// ------------------------------------------------------------- home reminders

	@Test
	public void oneDueReminderShowsOnce() {
		MainActivity home = homeWithNotices("insurance_tag", "1", "insurance_date", inDays(20),
				"maintain_tag", "1", "maintain_data", inDays(-30), "maintain_spacing", "6");
		// Insurance due in 20 days is listed; maintenance dated 30 days back with spacing 6 is
		// not, so there is one notice.
		assertEquals(1, notices(home).size());
		// The expected text is two resource strings around the due date, formatted as yyyy年MM月dd日
		// from the epoch seconds.
		String insurance = context().getString(R.string.notice_insurance_1)
				+ new SimpleDateFormat("yyyy年MM月dd日").format(new Date(Long.parseLong(inDays(20)) * 1000))
				+ context().getString(R.string.notice_insurance_2);
		assertEquals(insurance, bar);
		// Seven seconds later the bar still shows the same text, so a single reminder does not
		// rotate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(insurance, bar);
	}

	@Test
	public void severalDueRemindersRotate() {
		MainActivity home = homeWithNotices("insurance_tag", "1", "insurance_date", inDays(20),
				"maintain_tag", "1", "maintain_data", inDays(-175), "maintain_spacing", "6");
		ArrayList<Notice> list = notices(home);
		// Maintenance dated 175 days back with spacing 6 is now listed too. The bar switches
		// between the two every 3 s, starting with the first.
		assertEquals(2, list.size());
		assertEquals(list.get(0).getContent(), bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(list.get(1).getContent(), bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(list.get(0).getContent(), bar);
	}

	// ------------------------------------------------------------- notice list

	@Test
	public void knownTurnsReminderOffOnServer() {
		MainActivity home = homeWithNotices("insurance_tag", "1", "insurance_date", inDays(20));
		CarNotice list = noticeListTapped(home, 0);
		// "Known" hides the bar, sets insurance_tag to "2" on the server and insurance_enabled to
		// false locally, and empties the list.
		list.findViewById(R.id.btnNoticeKnown).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.llNoticeOperater).getVisibility());
		waitUntil(() -> "2".equals(account.saved("notice").get("insurance_tag")));
		waitUntil(() -> !prefs("zenvarex_zone_" + account.serviceNumber).getBoolean("insurance_enabled", true));
		assertTrue(rows(list).isEmpty());
	}

	@Test
	public void nextTimeShortensMaintenanceLead() {
		MainActivity home = homeWithNotices("maintain_tag", "1", "maintain_data", inDays(-175), "maintain_spacing", "6");
		CarNotice list = noticeListTapped(home, 0);
		list.findViewById(R.id.btnNoticeNextTime).performClick();
		// "Next time" stores a lead of 2 in maintian_first_space and hides the row, leaving
		// maintain_tag on the server unchanged.
		assertEquals(2, prefs("zenvarex_zone_" + account.serviceNumber).getInt("maintian_first_space", 0));
		assertTrue(rows(list).isEmpty());
		assertEquals("1", account.saved("notice").get("maintain_tag"));
	}

	@Test
	public void deleteRemovesRowFromList() {
		MainActivity home = homeWithNotices("insurance_tag", "1", "insurance_date", inDays(20),
				"maintain_tag", "1", "maintain_data", inDays(-175), "maintain_spacing", "6");
		CarNotice list = noticeListTapped(home, 0);
		list.findViewById(R.id.btnNoticeDelete).performClick();
		// the finger moves on over the list before the next frame: it lays out from its adapter at once
		ListView listView = (ListView) list.findViewById(R.id.listNotice);
		listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 60, 0));
		ArrayList<String> titles = rows(list);
		assertEquals(1, titles.size());
		// Deleting row 0 leaves only the insurance row, and the app-wide notice list shrinks to
		// one as well.
		assertEquals(context().getString(R.string.notice_insurance), titles.get(0));
		assertEquals(1, notices(home).size());
	}

	@Test
	public void cancelHidesBarAndKeepsList() {
		MainActivity home = homeWithNotices("insurance_tag", "1", "insurance_date", inDays(20));
		CarNotice list = noticeListTapped(home, 0);
		// Cancel hides the operation bar and keeps the row.
		list.findViewById(R.id.btnNoticeCancel).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.llNoticeOperater).getVisibility());
		assertEquals(1, rows(list).size());
	}

	// ------------------------------------------------------------- inspection reminder (MainActivity slips)

	@Test
	public void inspectionReminderNamesInspectionDayWithinItsLead() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy年MM月dd日");
		Calendar soon = inspectionIn(30);
		// The purchase date is sent as epoch seconds, and its inspection falls 30 days from today.
		MainActivity home = homeWithNotices("check_tag", "1", "check_date", String.valueOf(soon.getTimeInMillis() / 1000));
		assertEquals(1, notices(home).size());
		// Adding back the two years gives the inspection day that the bar must name.
		soon.add(Calendar.YEAR, 2);
		assertEquals(context().getString(R.string.notice_check_1) + day.format(soon.getTime())
				+ context().getString(R.string.notice_check_2), bar);

		// bought 100 days ago: the inspection is far off, only the insurance reminder shows
		account.saved("notice").put("check_date", inDays(-100));
		account.saved("notice").put("insurance_tag", "1");
		account.saved("notice").put("insurance_date", inDays(20));
		MainActivity again = reopenHome();
		assertEquals(1, notices(again).size());
		// Type 2 is insurance in Notice's type codes.
		assertEquals(2, notices(again).get(0).getType());
	}

	@Test
	public void nextTimeKeepsInspectionQuietUntilShorterLead() {
		MainActivity home = homeWithNotices("insurance_tag", "1", "insurance_date", inDays(10),
				"check_tag", "1", "check_date", String.valueOf(inspectionIn(30).getTimeInMillis() / 1000));
		assertEquals(2, notices(home).size());
		CarNotice list = noticeListTapped(home, 1);
		list.findViewById(R.id.btnNoticeNextTime).performClick();
		// "Next time" on the inspection row (row 1) stores a 15-day lead in check_first_space.
		assertEquals(15, prefs("zenvarex_zone_" + account.serviceNumber).getInt("check_first_space", 0));

		// 30 days ahead with a 15-day lead: quiet; 10 days ahead: shown again
		MainActivity again = reopenHome();
		assertEquals(1, notices(again).size());
		assertEquals(2, notices(again).get(0).getType());
		account.saved("notice").put("check_date", String.valueOf(inspectionIn(10).getTimeInMillis() / 1000));
		assertEquals(2, notices(reopenHome()).size());
	}
}
