/*
 * Tests the account screen CarUserInfo and the CarSetup screens it opens. A profile map saved on
 * account is shown in its rows and header, edits are saved and reloaded, the password and icon are
 * changed, and logout clears the token. Each test logs in, fills account.saved("setting"), opens
 * CarUserInfo from the home tile and waits for its progress dialog to close. infoScreen keeps the
 * controller so a test can pause and resume the screen around CarSetup.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvarex.etong.items.SetupUserLinear;
import com.zenvarex.etong.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class UserInfoTest extends AppTest {

	/**
	 * The home screen the account screen is opened from; reopen clicks its tile again.
	 */
	private MainActivity home;
	/**
	 * Controller of the latest account screen, kept to drive its pause and resume while CarSetup
	 * is in front.
	 */
	private ActivityController<CarUserInfo> infoScreen;

	@Before
	public void resetIconFlag() {
		// This static flag would otherwise carry an icon result from one test into the next.
		Constants.isIconSetupSuccessed = false;
	}

	/** Logs in, gives the account a profile on the stand-in, and opens the account screen from the home tile. */
	private CarUserInfo openWithProfile(String... fields) {
		home = homeLoggedIn();
		Map<String, String> profile = account.saved("setting");
		// Fields come as key, value pairs: ("nickname", "小王") stores nickname = 小王. An odd count
		// throws at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			profile.put(fields[i], fields[i + 1]);
		}
		return reopen();
	}

	private CarUserInfo reopen() {
		clickText(home.getWindow().getDecorView(), R.string.home_car_setup);
		// The tile only records the start intent; building the activity from it gives CarUserInfo
		// the same extras.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(CarUserInfo.class.getName(), intent.getComponent().getClassName());
		infoScreen = Robolectric.buildActivity(CarUserInfo.class, intent).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Rows are read only after the progress dialog closes, once the profile has been loaded.
		waitUntil(() -> !progress.isShowing());
		return infoScreen.get();
	}

	/**
	 * Returns Unix seconds of local midnight on the given date. Months are zero-based as in
	 * Calendar, so seconds(1990, 0, 1) is 1 January 1990. set leaves the milliseconds of
	 * getInstance in place, and the division by 1000 drops them.
	 */
	private static String seconds(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, 0, 0, 0);
		return String.valueOf(calendar.getTimeInMillis() / 1000);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String row(Activity activity, int id) {
		// getEditText returns the row's value as a String, so it is compared directly.
		return ((SetupUserLinear) activity.findViewById(id)).getEditText();
	}

	private static Bitmap icon(Activity activity) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgIcon)).getDrawable();
		// Null until an icon has been set, which lets tests poll for it.
		return drawable == null ? null : drawable.getBitmap();
	}

	/**
	 * Builds a solid blue image of the given size, encoded at quality 90, so a test can tell it
	 * apart by its width after decoding.
	 */
	private static byte[] picture(int width, int height, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** Starts CarSetup from an account screen row (edit mode) as CarUserInfo does. */
	private CarSetup openSetup(CarUserInfo info, int rowText, String type) {
		// The rows that open CarSetup are used in edit mode, so btnOption is pressed first.
		info.findViewById(R.id.btnOption).performClick();
		clickText(info.getWindow().getDecorView(), rowText);
		// The account screen is paused as it goes behind CarSetup; the icon test later resumes it.
		infoScreen.pause();
		Intent intent = shadowOf(info).getNextStartedActivity();
		// The type extra chooses the CarSetup panel: "password" shows rlPassword and "icon" shows
		// llIcon.
		assertEquals(type, intent.getStringExtra("type"));
		return Robolectric.buildActivity(CarSetup.class, intent).setup().get();
	}

	@Test
	public void profileFillsTheRowsAndHeaderWithItsIconAndSectionsFold() {
		// Served as a 40 x 30 JPEG, so an icon width of 40 proves this file was loaded.
		byte[] served = picture(40, 30, Bitmap.CompressFormat.JPEG);
		backend.file("/data/uploads/seed_icon.jpg", served);
		// Gender "2" must read 女, and the birthday in local-midnight seconds must come back as
		// 1990年01月01日.
		CarUserInfo info = openWithProfile("nickname", "小王", "name", "王五", "gender", "2", "district", "上海",
				"vehicleno", "沪A12345", "birthday", seconds(1990, 0, 1), "iconimg", "/data/uploads/seed_icon.jpg");

		assertEquals("小王", text(info, R.id.txtNickName));
		assertEquals("上海", text(info, R.id.txtDistrict));
		// The header shows the logged-in account's service number, not a profile field.
		assertEquals(account.serviceNumber, text(info, R.id.txtServiceNumber));
		assertEquals("王五", row(info, R.id.usrRealName));
		assertEquals("女", row(info, R.id.usrGender));
		assertEquals("沪A12345", row(info, R.id.carTspNo));
		assertEquals("1990年01月01日", text(info, R.id.txtBirthday));
		waitUntil(() -> icon(info) != null);
		assertEquals(40, icon(info).getWidth());

		View carRows = info.findViewById(R.id.llCarInfo);
		// The title toggles its rows: the first click hides them and the second shows them again.
		info.findViewById(R.id.llCarInfoTitle).performClick();
		assertEquals(View.GONE, carRows.getVisibility());
		info.findViewById(R.id.llCarInfoTitle).performClick();
		assertEquals(View.VISIBLE, carRows.getVisibility());
	}

	@Test
	public void editedProfileIsSavedAndKeepsTheDatesItShows() {
		String buytime = seconds(2020, 5, 1);
		// Month 5 is June, so the buy date must show as 2020年06月01日 after reload.
		CarUserInfo info = openWithProfile("nickname", "小王", "gender", "2", "birthday", seconds(1990, 0, 1), "buytime", buytime);
		Button option = (Button) info.findViewById(R.id.btnOption);
		// In edit mode the button reads save and the gender radio row becomes visible.
		option.performClick();
		assertEquals(info.getString(R.string.main_save), option.getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.llGender).getVisibility());

		((EditText) info.findViewById(R.id.usrNickName).findViewById(R.id.edtValue)).setText("老王");
		((EditText) info.findViewById(R.id.carColor).findViewById(R.id.edtValue)).setText("白色");
		info.findViewById(R.id.radioMale).performClick();
		info.findViewById(R.id.txtBirthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so (1991, 1, 2) is 2 February 1991, shown after
		// reload as 1991年02月02日.
		picker.updateDate(1991, 1, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the dialog's button posted before save is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		option.performClick();
		// After a save the button reads edit again and the gender row takes 男 from radioMale.
		waitForToast(R.string.userinfo_saveinfo_successed);
		assertEquals(info.getString(R.string.main_edit), option.getText().toString());
		assertEquals("男", row(info, R.id.usrGender));
		// the car's buy date was not picked again: the save still sends the date shown
		assertEquals(buytime, account.saved("setting").get("buytime"));

		// Reopening fetches the profile again, so these checks show the edits were stored and not
		// just kept in the views.
		CarUserInfo again = reopen();
		assertEquals("老王", row(again, R.id.usrNickName));
		assertEquals("白色", row(again, R.id.carColor));
		assertEquals("男", row(again, R.id.usrGender));
		assertEquals("1991年02月02日", text(again, R.id.txtBirthday));
		assertEquals("2020年06月01日", text(again, R.id.txtBuyTime));
	}

	@Test
	public void passwordChangeChecksItsFieldsAndThenOnlyTheNewPasswordLogsIn() {
		CarUserInfo info = openWithProfile("nickname", "小王");
		CarSetup setup = openSetup(info, R.string.setup_change_pass, "password");
		assertEquals(setup.getString(R.string.setup_title_pass), text(setup, R.id.txtTitle));
		assertEquals(View.VISIBLE, setup.findViewById(R.id.rlPassword).getVisibility());
		View root = setup.getWindow().getDecorView();

		// The presses walk the checks in order (all empty, confirm differing from new, wrong old
		// password, then the right one), and each must show its own toast.
		clickText(root, R.string.main_ok);
		waitForToast(R.string.setup_pass_isempty);
		((EditText) setup.findViewById(R.id.edtOldPass)).setText("wrong");
		((EditText) setup.findViewById(R.id.edtNewPass)).setText("newsecret");
		((EditText) setup.findViewById(R.id.edtConfirmPass)).setText("newsecre");
		clickText(root, R.string.main_ok);
		waitForToast(R.string.setup_pass_notequal);
		((EditText) setup.findViewById(R.id.edtConfirmPass)).setText("newsecret");
		clickText(root, R.string.main_ok);
		waitForToast(R.string.setup_change_pass_failed);
		((EditText) setup.findViewById(R.id.edtOldPass)).setText("secret");
		clickText(root, R.string.main_ok);
		waitForToast(R.string.setup_change_pass_successed);
		// A successful change closes the setup screen.
		waitUntil(setup::isFinishing);

		// With the token cleared, a new home screen starts logged out, so the login has to go
		// through submitLogin.
		Constants.token = "";
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitLogin(next, account.serviceNumber, "secret", false);
		// The old password must now be refused, while the new one must yield a non-empty token.
		waitForToast(R.string.login_failed);
		submitLogin(next, account.serviceNumber, "newsecret", false);
		waitUntil(() -> !Constants.token.isEmpty());
	}

	@Test
	public void pickedPictureIsScaledUploadedAndBecomesTheIcon() throws Exception {
		CarUserInfo info = openWithProfile("nickname", "小王");
		CarSetup setup = openSetup(info, R.string.setup_change_icon, "icon");
		assertEquals(View.VISIBLE, setup.findViewById(R.id.llIcon).getVisibility());
		// The picture to pick is a 120 x 80 PNG in the cache directory, later returned as a file
		// Uri.
		File photo = new File(context().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(picture(120, 80, Bitmap.CompressFormat.PNG));
		}

		clickText(setup.getWindow().getDecorView(), R.string.setup_picture_photo);
		// The photo button starts ACTION_PICK for a result; receiveResult hands back the file's
		// Uri as a picker would.
		IntentForResult pick = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(setup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		clickText(setup.getWindow().getDecorView(), R.string.setup_picture_upload);
		waitForToast(R.string.setup_set_icon_successed);
		// iconimg now names the uploaded file. Its decoded width of 50, down from 120, shows the
		// picture was scaled before upload.
		String stored = account.saved("setting").get("iconimg");
		assertTrue(stored.endsWith("up_icon.jpg"));
		byte[] uploaded = backend.file(stored);
		assertEquals(50, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());

		// back on the account screen, leaving edit mode reloads the profile and its new icon
		clickText(setup.getWindow().getDecorView(), R.string.main_back);
		// The paused account screen is resumed before back is pressed, and the wait asks for width
		// 50 so that only the newly uploaded icon satisfies it.
		infoScreen.resume();
		info.onBackPressed();
		waitUntil(() -> icon(info) != null && icon(info).getWidth() == 50);
	}

	@Test
	public void logoutClearsTheTokenAndHomeShowsLoggedOut() {
		CarUserInfo info = openWithProfile("nickname", "小王");
		// Logout must finish the screen and empty both Constants.token and account.token.
		clickText(info.getWindow().getDecorView(), R.string.setup_logout);
		waitUntil(info::isFinishing);
		assertEquals("", Constants.token);
		assertEquals("", account.token);
		// Pausing and resuming home runs its resume refresh, after which the service number is
		// hidden as for a logged-out user.
		home.onPause(); // the home screen comes back
		home.onResume();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.txtServiceNumber).getVisibility());
	}
}
