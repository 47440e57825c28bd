package com.zenvarex.etong;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import backend.CarBackend;

import com.zenvarex.etong.utils.Constants;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: the backend stand-in behind the JVM's proxy settings, the head unit at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static CarBackend backend;
	/** The account of homeLoggedIn(). */
	protected CarBackend.Account account;

	@Before
	public void setUpApp() throws Exception {
		if (backend == null) {
			backend = new CarBackend(0);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(backend.tlsProxyPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(CarBackend.tls().getSocketFactory());
		Constants.token = "";
		Constants.serviceNumber = "";
		Constants.tel = "";
		context().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1").commit();
	}

	/**
	 * Lets the background work a test started end inside that test, so none of it reaches the next;
	 * then checks that none of the test's car-service API requests (token, passwords) went in cleartext.
	 */
	@After
	public void settleBackgroundWork() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		ArrayList<String> cleartext = new ArrayList<String>(backend.cleartext());
		backend.cleartext().clear();
		for (String path : cleartext) {
			assertFalse(path + " over plain HTTP", path.startsWith("/api/"));
		}
	}

	/** A new account on the stand-in, logged in through the home screen's login dialog; returns the home screen. */
	protected MainActivity homeLoggedIn() {
		account = backend.addAccount("secret");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitLogin(home, account.serviceNumber, "secret", false);
		waitUntil(() -> account.serviceNumber.equals(Constants.serviceNumber)
				&& home.findViewById(R.id.txtServiceNumber).getVisibility() == View.VISIBLE);
		return home;
	}

	/** Opens the login dialog from a home tile (logged out), fills it in and presses login. */
	protected static void submitLogin(MainActivity home, String number, String password, boolean remember) {
		clickText(home.getWindow().getDecorView(), R.string.home_car_setup);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.edtServiceNumber)).setText(number);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
		if (remember) {
			login.findViewById(R.id.chkRemember).performClick();
		}
		login.findViewById(R.id.positiveButton).performClick();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the latest toast says the given string. */
	protected static void waitForToast(int stringId) {
		String text = context().getString(stringId);
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Presses the view that shows the given string, as a user would. */
	protected static void clickText(View root, int stringId) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, context().getString(stringId), View.FIND_VIEWS_WITH_TEXT);
		if (found.isEmpty()) {
			throw new AssertionError("no view shows " + context().getString(stringId));
		}
		found.get(0).performClick();
	}

	protected static Toast latestToast() {
		return ShadowToast.getLatestToast();
	}
}
