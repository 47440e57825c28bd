/*
 * Checks app start under Robolectric: the launcher intent resolves to Splash, which later hands
 * off to MainActivity, and a logged-out home screen opens a login dialog that rejects empty input.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

	@Test
	public void launcherOpensSplashThenHome() throws Exception {
		// Limiting the intent to this package means only this app's manifest is searched, so the
		// assertion checks which of its activities takes the launcher category.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
		ResolveInfo info = context().getPackageManager().resolveActivity(launch, 0);
		assertEquals(Splash.class.getName(), info.activityInfo.name);

		Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		// A null here shows that the hand-off does not happen during setup but is left on the main
		// looper.
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Advancing the paused main looper by three seconds runs whatever was posted with a delay
		// up to that long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// A hidden service number is how the home screen shows that no one is logged in.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.txtServiceNumber).getVisibility());
		assertNotNull(home.findViewById(R.id.switchNotice));
	}

	@Test
	public void loggedOutTileOpensLoginThatRefusesEmptyFields() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickText(home.getWindow().getDecorView(), R.string.home_car_service);
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertNotNull(login.findViewById(R.id.edtServiceNumber));

		// With both fields empty, the positive button must show the empty-password toast and leave
		// the dialog open.
		login.findViewById(R.id.positiveButton).performClick();
		waitForToast(R.string.login_password_empty);
		assertTrue(login.isShowing());
	}
}
