/*
 * Tests the useful-numbers screen against the backend from AppTest: loading on open and on
 * refresh, saving a changed number after a confirmation, dialling, and the toasts for a refused
 * token or an unreachable network. Each test gets a fresh instance, so home starts null; a test
 * that logs in first keeps that home and account, and open() reuses them. open() waits on a rise
 * in the backend's request count, not on an absolute number, because the static backend keeps its
 * request log across tests.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Useful numbers; tel1..tel3 are the stand-in's seed, stubs/server/backend/usefultel.txt. */
public class ContactTest extends AppTest {

	private MainActivity home;

	/** Opens the screen from the home tile and waits until its numbers are read. */
	private CarContact open() {
		if (home == null) {
			home = homeLoggedIn();
		}
		// Counted before the click, so the wait below ends only after this opening's own fetch; on
		// a reopen the count from the first opening would otherwise satisfy it at once.
		int before = usefultelRequests();
		clickText(home.getWindow().getDecorView(), R.string.home_car_contact);
		// Robolectric records the intent the tile fired but starts nothing, so the screen is built
		// from that intent here.
		CarContact contact = Robolectric.buildActivity(CarContact.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Also requires the latest dialog to be closed, so the fetch's answer has been handled on
		// the main looper before fields are read.
		waitUntil(() -> usefultelRequests() > before && !ShadowDialog.getLatestDialog().isShowing());
		return contact;
	}

	private static int usefultelRequests() {
		// Counts every request to this exact path the backend has seen since it was created,
		// including earlier tests'.
		return (int) backend.requests().stream().filter(path -> path.equals("/api/mobile/usefultel")).count();
	}

	private static String tel(CarContact contact, int id) {
		return ((EditText) contact.findViewById(id)).getText().toString();
	}

	@Test
	public void numbersLoadOnOpenAndOnRefresh() {
		home = homeLoggedIn();
		// Saved before the first opening, so that load must carry tel5; tel4 is still unset, hence
		// the empty edt4.
		account.saved("usefultel").put("tel5", "13912345678");
		CarContact contact = open();
		assertEquals("4008801234", tel(contact, R.id.edt1));
		assertEquals("95518", tel(contact, R.id.edt2));
		assertEquals("4008105050", tel(contact, R.id.edt3));
		assertEquals("", tel(contact, R.id.edt4));
		assertEquals("13912345678", tel(contact, R.id.edt5));

		// Added after the screen has loaded, so only the refresh can bring it in.
		account.saved("usefultel").put("tel4", "02188886666");
		// Clears earlier toasts so the wait below can only be met by the refresh's own toast.
		ShadowToast.reset();
		clickText(contact.getWindow().getDecorView(), R.string.contact_refresh);
		waitForToast(R.string.contact_refresh_successed);
		assertEquals("02188886666", tel(contact, R.id.edt4));
	}

	@Test
	public void changedNumberSavesAndComesBackOnReopening() {
		CarContact contact = open();
		((EditText) contact.findViewById(R.id.edt6)).setText("13800138000");
		contact.findViewById(R.id.btnSave).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(context().getString(R.string.contact_save_confirm),
				((TextView) confirm.findViewById(R.id.message)).getText().toString());
		confirm.findViewById(R.id.positiveButton).performClick();
		waitForToast(R.string.contact_save_successed);
		// The save sends every field, so an untouched seed number such as tel2 must come back
		// unchanged.
		assertEquals("13800138000", account.saved("usefultel").get("tel6"));
		assertEquals("95518", account.saved("usefultel").get("tel2"));

		// The value now matches what was saved, so no confirmation is shown and only the
		// not-changed toast appears.
		contact.findViewById(R.id.btnSave).performClick();
		waitForToast(R.string.contact_not_changed);

		assertEquals("13800138000", tel(open(), R.id.edt6));
	}

	@Test
	public void buttonDialsItsNumber() {
		CarContact contact = open();
		contact.findViewById(R.id.btn2).performClick();
		Intent call = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:95518", call.getDataString());
	}

	@Test
	public void saveWithoutChangeSaysNotChanged() {
		CarContact contact = open();
		int before = usefultelRequests();
		contact.findViewById(R.id.btnSave).performClick();
		waitForToast(R.string.contact_not_changed);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// An unchanged save sends nothing: the request count stays the same.
		assertEquals(before, usefultelRequests());
	}

	@Test
	public void refusedTokenAndLostNetworkAreReported() throws Exception {
		home = homeLoggedIn();
		// An empty token makes the backend refuse the account, so the load fails and the fields
		// stay empty.
		account.token = "";
		CarContact contact = open();
		waitForToast(R.string.contact_refresh_failed);
		assertEquals("", tel(contact, R.id.edt1));

		((EditText) contact.findViewById(R.id.edt1)).setText("4008801234");
		contact.findViewById(R.id.btnSave).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		waitForToast(R.string.contact_save_failed);

		// Binding port 0 yields a free port that is closed at the end of the try block, so HTTPS
		// through the proxy is refused; AppTest resets the proxy port before the next test.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		contact.findViewById(R.id.btnSave).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.positiveButton).performClick();
		waitForToast(R.string.app_network_error);
	}
}
