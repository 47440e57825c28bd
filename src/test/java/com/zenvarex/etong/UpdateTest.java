/*
 * Drives the in-app update flow. A version is published on backend through UpdateApi, and the
 * account screen's check-version button answers with a MyZoneAlert. Pressing "update now" starts
 * CarDownloadService, which must end in an install intent for a file under the temporary external
 * storage. Each test logs in once and reuses its CarUserInfo across checks, while one storage
 * folder serves the whole run.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.UpdateApi;

import com.zenvarex.etong.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {

	/** One external storage for the run: the store's download folder is fixed when its class loads. */
	private static Path sdcard;
	/**
	 * Created on the first checkVersion call and reused for later ones; JUnit builds a new
	 * instance per test, so each test logs in once.
	 */
	private CarUserInfo info;

	@Before
	public void setUpStorage() throws IOException {
		// Later tests must point at the same directory as the first, so it is created only when
		// still null.
		if (sdcard == null) {
			sdcard = Files.createTempDirectory("etong-sdcard");
		}
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		// This static flag outlives each test, so it is cleared here to keep one test's unfinished
		// download from carrying into the next.
		Constants.isDownloading = false;
	}

	/** Presses "check version" on the account screen and returns the dialog that answers. */
	private Dialog checkVersion() {
		// Only on the first call: log in, open the account screen from its tile, and wait for its
		// loading dialog to close before pressing anything.
		if (info == null) {
			MainActivity home = homeLoggedIn();
			clickText(home.getWindow().getDecorView(), R.string.home_car_setup);
			info = Robolectric.buildActivity(CarUserInfo.class, shadowOf(home).getNextStartedActivity()).setup().get();
			Dialog loading = ShadowDialog.getLatestDialog();
			waitUntil(() -> !loading.isShowing());
		}
		clickText(info.getWindow().getDecorView(), R.string.setup_check_version);
		Dialog checking = ShadowDialog.getLatestDialog();
		// A change of latest dialog alone could catch some other dialog, so the wait also requires
		// a MyZoneAlert.
		waitUntil(() -> ShadowDialog.getLatestDialog() != checking && ShadowDialog.getLatestDialog() instanceof MyZoneAlert);
		return ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/** Presses "update now" and runs the service it starts. */
	private void updateNow(Dialog dialog) {
		dialog.findViewById(R.id.positiveButton).performClick();
		// The click only records a startService intent on the activity, so the service is built
		// from it and started by hand with start id 1.
		Intent start = shadowOf(info).getNextStartedService();
		assertEquals(CarDownloadService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(CarDownloadService.class, start).create().startCommand(0, 1);
	}

	/** Waits for the install intent and checks it names a file holding the served apk. */
	private void assertInstalls(String path) throws IOException {
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda hand the intent out. The application's shadow is
		// polled because the install start is recorded there, not on the activity.
		waitUntil(() -> (install[0] = shadowOf((Application) context()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The apk must sit under ZenvarexETong on external storage, keeping the served file's
		// name: a path ending in /x/app.apk lands at sdcard/ZenvarexETong/app.apk.
		assertEquals(new File(sdcard.toFile(), "ZenvarexETong/" + new File(path).getName()), apk);
		// Byte-for-byte equality shows the parts were joined in order, with nothing missing or
		// repeated.
		assertArrayEquals(backend.file(path), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void newerVersionIsDownloadedInPartsAndOfferedForInstall() throws Exception {
		String path = UpdateApi.publish(backend, "com.zenvarex.etong", "1.1",
				UpdateApi.class.getResourceAsStream("update.apk").readAllBytes());
		// Requests already made for this path are counted first, so only the download's own
		// requests are compared below.
		int asked = Collections.frequency(backend.requests(), path);
		Dialog dialog = checkVersion();
		// A newer version shows the have-new-version text followed by " V" and the published
		// version, here " V1.1".
		assertEquals(context().getString(R.string.setup_have_new_version) + " V1.1", message(dialog));

		updateNow(dialog);
		assertInstalls(path);
		assertEquals(1 + 4, Collections.frequency(backend.requests(), path) - asked); // its length, then 4 ranges
	}

	@Test
	public void currentVersionHasNoUpdate() {
		// Publishing 1.0 must produce the no-new-version text and a hidden update button.
		UpdateApi.publish(backend, "com.zenvarex.etong", "1.0", null);
		Dialog dialog = checkVersion();
		assertEquals(context().getString(R.string.setup_no_new_version), message(dialog));
		assertEquals(View.GONE, dialog.findViewById(R.id.positiveButton).getVisibility());
	}

	@Test
	public void failedDownloadToastsAndTheNextOneStillWorks() throws Exception {
		UpdateApi.publish(backend, "com.zenvarex.etong", "1.9", null); // its apk answers 404
		updateNow(checkVersion());
		// The failure toast must appear, and the second update below must still reach the install
		// step afterwards.
		waitForToast(R.string.notify_download_failed);

		// A new path with different content makes sure the install checked below is the second
		// file.
		String path = UpdateApi.publish(backend, "com.zenvarex.etong", "2.0", "second try".repeat(100).getBytes());
		updateNow(checkVersion());
		assertInstalls(path);
	}

	/** Fault: a download history of another file once kept every later download from starting. */
	@Test
	public void downloadThatFailedPartwayLeavesTheNextVersionToDownload() throws Exception {
		String broken = UpdateApi.publish(backend, "com.zenvarex.etong", "1.3",
				UpdateApi.class.getResourceAsStream("update.apk").readAllBytes());
		UpdateApi.failRanges(broken);
		Dialog offer = checkVersion();
		// The count is taken before the click, so the wait below looks for exactly four new
		// toasts.
		int toasts = ShadowToast.shownToastCount();
		updateNow(offer);
		waitUntil(() -> ShadowToast.shownToastCount() == toasts + 4); // each of its 4 parts failed
		assertEquals(context().getString(R.string.notify_download_failed), ShadowToast.getTextOfLatestToast());

		// A different version and path follow the failed one; its install shows the failure left
		// nothing that stops the next download.
		String path = UpdateApi.publish(backend, "com.zenvarex.etong", "1.4", "third try".repeat(100).getBytes());
		updateNow(checkVersion());
		assertInstalls(path);
	}

	/** Fault: a retry asked again for the finished last part, past the file's end, and failed each time. */
	@Test
	public void retryAfterOneFailedPartResumesAndInstalls() throws Exception {
		String path = UpdateApi.publish(backend, "com.zenvarex.etong", "1.5",
				UpdateApi.class.getResourceAsStream("update.apk").readAllBytes());
		// With one part made to fail once, the first attempt must end in the failure toast and the
		// retry must finish the file.
		UpdateApi.failFirstRangeOnce(path);
		int asked = Collections.frequency(backend.requests(), path);
		updateNow(checkVersion());
		long end = System.currentTimeMillis() + 10000; // the other parts finish before the service hears of the failure
		// Waits up to ten seconds until five requests for the path are seen (its length and four
		// ranges) and no Downloader$DownloadThread is alive, so the retry starts only after the
		// first attempt has stopped.
		while ((Collections.frequency(backend.requests(), path) < asked + 5 || Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getClass().getName().endsWith("Downloader$DownloadThread"))) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		waitForToast(R.string.notify_download_failed);

		// assertInstalls compares the whole file, so a part fetched again past the end or skipped
		// would fail the retry here.
		updateNow(checkVersion());
		assertInstalls(path);
	}
}
