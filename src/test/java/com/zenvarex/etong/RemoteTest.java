/*
 * Drives the app's car-remote screens end to end through Robolectric. Each test opens screens from
 * the home activity and links the app's client to the HeadUnit on 127.0.0.1. It then checks what
 * that head unit received as frames, files and folders. MediaStoreStandIn answers the song list's
 * media queries from files the test writes, and wav makes those files real audio. The head unit
 * and the app's client outlive a single test, so setUpHeadUnit resets the head unit before each
 * test and dropLink stops the client after it. Most checks use waitUntil because sending runs off
 * the main thread.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.etong.carnet.ByteOperation;
import com.zenvarex.etong.carnet.Command;
import com.zenvarex.etong.carnet.FileUtil;
import com.zenvarex.etong.carnet.MobileClient;
import com.zenvarex.etong.carnet.RemoteControlActivity;
import com.zenvarex.etong.carnet.RemoteMusicActivity;
import com.zenvarex.etong.carnet.SearchServerDialog;

import headunit.HeadUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The head unit remote: connect, keys, music to the car; against the head-unit stand-in. */
public class RemoteTest extends AppTest {

	/**
	 * Holds phone-side song files outside external storage; JUnit deletes the folder after each
	 * test.
	 */
	@Rule
	public TemporaryFolder phone = new TemporaryFolder();

	/**
	 * Shared instance from HeadUnit.get(); reset() before each test clears the frames, files and
	 * links of earlier tests.
	 */
	private HeadUnit headUnit;
	/**
	 * Registered fresh before each test, so its audio list starts empty.
	 */
	private MediaStoreStandIn mediaStore;

	/** The device's media store as the by-song list asks it: the audio files it indexed. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Rows come out in this order, so tests add songs before the music screen opens and expect
		 * the list in insertion order.
		 */
		final List<File> audio = new ArrayList<File>();

		/**
		 * Ignores the uri, projection, selection and sort it is given and returns the columns
		 * DATA, DISPLAY_NAME and SIZE, one row per file. For "rain.wav" of 400 samples the row is
		 * its path, its name and 444, which is the 44-byte header plus one byte per sample.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE });
			for (File f : audio) {
				cursor.addRow(new Object[] { f.getPath(), f.getName(), f.length() });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The tests only query, so insert, delete and update change nothing and report null or
		 * zero.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUpHeadUnit() throws IOException {
		headUnit = HeadUnit.get();
		headUnit.reset();
		// Registers the provider under MediaStore.AUTHORITY, so content queries under that
		// authority reach this list instead of the system's media store.
		mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@After
	public void dropLink() {
		// Stops the client only if one was created, so no link carries into the next test.
		if (app().mClient != null) {
			app().mClient.stop();
		}
	}

	@Test
	public void connectDialogChecksTheIpSavesItAndLinks() {
		openRemote();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SearchServerDialog && dialog.isShowing());
		EditText ip = (EditText) dialog.findViewById(R.id.txt_search_ip);
		assertEquals("127.0.0.1", ip.getText().toString());
		View connect = dialog.findViewById(R.id.btn_search_connect);

		ip.setText("");
		connect.performClick();
		waitForToast(R.string.error);
		for (String bad : new String[] { "127.0.0.256", "127.0.1", "car" }) {
			ip.setText(bad);
			connect.performClick();
			assertEquals(bad, context().getString(R.string.error2), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(dialog.isShowing());
		assertEquals(0, headUnit.links());

		// The saved ip is removed first, so the later read proves that this click stored it.
		setting().edit().remove("ip").commit();
		ip.setText("127.0.0.1");
		connect.performClick();
		waitForToast(R.string.succ);
		assertFalse(dialog.isShowing());
		assertEquals("127.0.0.1", setting().getString("ip", null));
		// The link comes after the toast, so the test waits for both one accepted connection and
		// LINK_SUCCESS.
		waitUntil(() -> headUnit.links() == 1 && app().mClient.linkStatus == MobileClient.LINK_SUCCESS);
	}

	/**
	 * Each pair is a button id and the key code it must send. A key goes as frame 02 with a
	 * two-byte payload, so home (102) is expected as "02 00000002 0066" and back (158) as "02
	 * 00000002 009e". The state button sends 05 with no payload. Home is pressed again after it to
	 * show that frames keep click order across frame kinds. All twenty-one frames must arrive over
	 * one link.
	 */
	@Test
	public void controlButtonsSendTheirKeyFramesInOrder() {
		Activity control = open(R.string.remote_control, RemoteControlActivity.class);
		int[][] keys = { { R.id.control_home, 102 }, { R.id.control_back, 158 }, { R.id.control_menu, 229 },
				{ R.id.control_mode, 202 }, { R.id.control_mute, 201 }, { R.id.control_media_play, 85 },
				{ R.id.control_media_pre, 88 }, { R.id.control_media_next, 87 }, { R.id.control_voluem_dec, 114 },
				{ R.id.control_voluem_inc, 115 }, { R.id.control_dpad_up, 103 }, { R.id.control_dpad_down, 108 },
				{ R.id.control_dpad_left, 105 }, { R.id.control_dpad_right, 106 }, { R.id.control_dpad_center, 232 },
				{ R.id.control_music, 121 }, { R.id.control_radio, 118 }, { R.id.control_navi, 117 },
				{ R.id.control_dvd, 119 } };
		List<String> expected = new ArrayList<String>();
		for (int[] key : keys) {
			control.findViewById(key[0]).performClick();
			expected.add(String.format("02 00000002 %04x", key[1]));
		}
		control.findViewById(R.id.control_state).performClick();
		expected.add("05 00000000");
		control.findViewById(R.id.control_home).performClick();
		expected.add("02 00000002 0066");

		// Waits only for the count; order and content are compared afterwards, so a mismatch
		// reports the whole list.
		waitUntil(() -> headUnit.frames().size() == expected.size());
		assertEquals(expected, frameTexts());
		assertEquals(1, headUnit.links());
	}

	/**
	 * Rows keep the provider's order, rain.wav then Blue-Road.WAV, so row 1 is the mixed-case
	 * song.
	 */
	@Test
	public void songFromTheMediaStoreGoesToTheCarAndPlays() throws IOException {
		File song = wav(new File(phone.getRoot(), "Blue-Road.WAV"), 800);
		mediaStore.audio.add(wav(new File(phone.getRoot(), "rain.wav"), 400));
		mediaStore.audio.add(song);
		Activity music = openMusicLinked();
		ListView songs = (ListView) music.findViewById(R.id.music_lv_allMusic);
		waitUntil(() -> songs.getCount() == 2);
		assertEquals(Arrays.asList("rain.wav", "Blue-Road.WAV"), rowNames(songs));

		clickRow(songs, 1);
		music.findViewById(R.id.music_bt_send).performClick();
		waitUntil(() -> headUnit.frames().size() == 1);

		// Frame 3 carries the file name, expected as lowercase "blue-road.wav" although the phone
		// file is "Blue-Road.WAV". The uploaded file under /sdcard/mobilecontrol has that same
		// lowercase name, bytes equal to the source, and no other file beside it.
		HeadUnit.Frame play = headUnit.frames().get(0);
		assertEquals(3, play.id);
		assertEquals("blue-road.wav", play.text());
		assertArrayEquals(Files.readAllBytes(song.toPath()), headUnit.file("/sdcard/mobilecontrol/blue-road.wav"));
		assertEquals(Arrays.asList("blue-road.wav"), headUnit.folder("/sdcard/mobilecontrol"));
	}

	/**
	 * Builds Music under external storage with two songs and a text file, plus an empty folder.
	 * The root list must show only Music, and Music must list only the two songs.
	 */
	@Test
	public void folderOfSongsGoesToTheCarAsOneFolder() throws IOException {
		File storage = Environment.getExternalStorageDirectory();
		File album = new File(storage, "Music");
		album.mkdirs();
		File a = wav(new File(album, "a.wav"), 300);
		File b = wav(new File(album, "b.wav"), 500);
		Files.write(new File(album, "notes.txt").toPath(), new byte[] { 1 });
		new File(storage, "Empty").mkdirs();
		Activity music = openMusicLinked();

		music.findViewById(R.id.music_bt_by_dir).performClick();
		ListView files = (ListView) music.findViewById(R.id.music_lv_fileList);
		assertEquals(View.VISIBLE, files.getVisibility());
		assertEquals(View.VISIBLE, music.findViewById(R.id.music_path).getVisibility());
		waitUntil(() -> files.getCount() == 1);
		assertEquals(Arrays.asList("Music"), rowNames(files));

		clickRow(files, 0);
		TextView path = (TextView) music.findViewById(R.id.music_tv_path);
		waitUntil(() -> files.getCount() == 2 && album.getPath().equals(path.getText().toString()));
		List<String> names = rowNames(files);
		// Sorted because the test does not rely on directory listing order.
		names.sort(null);
		assertEquals(Arrays.asList("a.wav", "b.wav"), names);

		music.findViewById(R.id.music_bt_selectall).performClick();
		// Select all takes effect through the main looper, which is idled here so the selection
		// exists before send is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		music.findViewById(R.id.music_bt_send).performClick();
		waitUntil(() -> headUnit.frames().size() == 1);

		// A folder send plays as frame 4, whose text is a path: /sdcard/mobilecontrol/, then
		// digits, then a slash. Both songs sit under that path with their own names and bytes, so
		// each file path is the frame text with the name appended.
		HeadUnit.Frame play = headUnit.frames().get(0);
		assertEquals(4, play.id);
		assertTrue(play.text(), play.text().matches("/sdcard/mobilecontrol/\\d+/"));
		assertEquals(Arrays.asList("a.wav", "b.wav"), headUnit.folder(play.text()));
		assertArrayEquals(Files.readAllBytes(a.toPath()), headUnit.file(play.text() + "a.wav"));
		assertArrayEquals(Files.readAllBytes(b.toPath()), headUnit.file(play.text() + "b.wav"));
	}

	/**
	 * The button starts with the SD picture. The store list offers sd, usb and local in that
	 * order. Row 1 picks usb, hides the list, switches the picture and saves 1 under "stroe".
	 */
	@Test
	public void storageChoiceIsKeptAndTheNextUploadGoesThere() throws IOException {
		mediaStore.audio.add(wav(new File(phone.getRoot(), "song.wav"), 200));
		Activity music = openMusicLinked();
		ImageView set = (ImageView) music.findViewById(R.id.music_bt_set);
		assertEquals(R.drawable.music_setting_sd, shadowOf(set.getDrawable()).getCreatedFromResId());

		set.performClick();
		View frame = music.findViewById(R.id.music_set_frame);
		assertEquals(View.VISIBLE, frame.getVisibility());
		ListView stores = (ListView) music.findViewById(R.id.music_set_frame_list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < stores.getCount(); i++) {
			titles.add(((TextView) stores.getAdapter().getView(i, null, stores).findViewById(R.id.music_set_item_title)).getText().toString());
		}
		assertEquals(Arrays.asList(context().getString(R.string.sd), context().getString(R.string.usb),
				context().getString(R.string.local)), titles);
		clickRow(stores, 1);
		assertEquals(View.GONE, frame.getVisibility());
		assertEquals(R.drawable.music_setting_usb, shadowOf(set.getDrawable()).getCreatedFromResId());
		assertEquals(1, setting().getInt("stroe", -1));

		ListView songs = (ListView) music.findViewById(R.id.music_lv_allMusic);
		waitUntil(() -> songs.getCount() == 1);
		clickRow(songs, 0);
		music.findViewById(R.id.music_bt_send).performClick();
		waitUntil(() -> headUnit.frames().size() == 1);
		// With usb chosen, the upload lands under /udisk/mobilecontrol and nothing is made under
		// /sdcard/mobilecontrol.
		assertEquals(Arrays.asList("song.wav"), headUnit.folder("/udisk/mobilecontrol"));
		assertNull(headUnit.folder("/sdcard/mobilecontrol"));

		// A new activity built without the remote's intent still shows usb, so the choice is read
		// back from the saved setting.
		Activity again = Robolectric.buildActivity(RemoteMusicActivity.class).setup().get();
		ImageView setAgain = (ImageView) again.findViewById(R.id.music_bt_set);
		assertEquals(R.drawable.music_setting_usb, shadowOf(setAgain.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The checks run in order. With nothing selected, send only toasts music_select_null. With a
	 * song selected but the head unit hung up and the client at NO_LINK, it toasts
	 * main_connect_no. Neither send reaches the car: there are no frames and no upload folder.
	 */
	@Test
	public void sendWantsASelectionAndALink() throws IOException {
		mediaStore.audio.add(wav(new File(phone.getRoot(), "song.wav"), 200));
		Activity music = openMusicLinked();
		ListView songs = (ListView) music.findViewById(R.id.music_lv_allMusic);
		waitUntil(() -> songs.getCount() == 1);
		View send = music.findViewById(R.id.music_bt_send);

		send.performClick();
		waitForToast(R.string.music_select_null);

		clickRow(songs, 0);
		headUnit.hangUp();
		waitUntil(() -> app().mClient.linkStatus == MobileClient.NO_LINK);
		send.performClick();
		waitForToast(R.string.main_connect_no);
		assertEquals(0, headUnit.frames().size());
		assertNull(headUnit.folder("/sdcard/mobilecontrol"));
	}

	/**
	 * Where hangUp in the send test ends at NO_LINK, links closed by dropLinks must leave the
	 * client at LINK_FAILURE.
	 */
	@Test
	public void linkClosedByTheCarIsSeenAsLost() throws IOException {
		openMusicLinked();
		headUnit.dropLinks();
		waitUntil(() -> app().mClient.linkStatus == MobileClient.LINK_FAILURE);
	}

	/**
	 * Expected frame 01 has length 0x0e, 14 bytes. These are the longitude 116404000 as 06f02f20
	 * and the latitude 39915000 as 02610df8, each four big-endian bytes, then the six ASCII bytes
	 * of "Gate 1".
	 */
	@Test
	public void placeWithADescriptionGoesAsOneFrame() {
		open(R.string.remote_control, RemoteControlActivity.class);
		Command.NaviCommand place = app().command.new NaviCommand();
		place.lonE6 = 116404000;
		place.latE6 = 39915000;
		place.description = "Gate 1";
		app().command.sendNaviPoi(place);
		waitUntil(() -> headUnit.frames().size() == 1);
		assertEquals(Arrays.asList("01 0000000e 06f02f2002610df8476174652031"), frameTexts());
	}

	/**
	 * The non-ASCII name must arrive unchanged, both as the frame text and as the file name under
	 * /sdcard/mobilecontrol.
	 */
	@Test
	public void songWithAChineseNameReachesTheCarUnderItsName() throws IOException {
		File song = wav(new File(phone.getRoot(), "蓝色.wav"), 300);
		mediaStore.audio.add(song);
		Activity music = openMusicLinked();
		ListView songs = (ListView) music.findViewById(R.id.music_lv_allMusic);
		waitUntil(() -> songs.getCount() == 1);
		clickRow(songs, 0);
		music.findViewById(R.id.music_bt_send).performClick();
		waitUntil(() -> headUnit.frames().size() == 1);

		assertEquals("蓝色.wav", headUnit.frames().get(0).text());
		assertArrayEquals(Files.readAllBytes(song.toPath()), headUnit.file("/sdcard/mobilecontrol/蓝色.wav"));
	}

	/**
	 * Each frame is id 3, then the length 1 << 20 = 1048576 as four big-endian bytes at offset 1
	 * (ByteBuffer's default order), then that many 'a' bytes. Eight frames, 8 × 1048581 bytes, go
	 * in one sendCommand while the head unit holds. After 200 ms it releases, and each of the
	 * eight frames must arrive with its full payload, so a message cut short or frames run
	 * together fail the comparison.
	 */
	@Test
	public void largeMessageReachesABusyCarWhole() throws InterruptedException {
		openMusicLinked();
		headUnit.hold();
		byte[] frame = new byte[5 + (1 << 20)];
		Arrays.fill(frame, (byte) 'a');
		frame[0] = 3;
		ByteBuffer.wrap(frame).putInt(1, 1 << 20);
		ByteBuffer message = ByteBuffer.allocate(8 * frame.length);
		for (int i = 0; i < 8; i++) {
			message.put(frame);
		}
		app().mClient.sendCommand(message.array());
		Thread.sleep(200);
		headUnit.release();
		waitUntil(() -> headUnit.frames().size() == 8);
		for (HeadUnit.Frame received : headUnit.frames()) {
			assertArrayEquals(Arrays.copyOfRange(frame, 5, frame.length), received.payload);
		}
	}

	@Test
	public void songRefusedByAFullCarIsNoUpload() throws IOException {
		ArrayList<String> song = new ArrayList<String>(Arrays.asList(wav(new File(phone.getRoot(), "song.wav"), 200).getPath()));
		headUnit.fill();
		assertNull(new Command(new MobileClient("127.0.0.1", 6000)).ftpUploadKeepingNames("127.0.0.1", "/sdcard", song));
	}

	/**
	 * Same setup for ftpUpload, which must also return null.
	 */
	@Test
	public void storeRefusedByAFullCarIsNoUpload() throws IOException {
		ArrayList<String> song = new ArrayList<String>(Arrays.asList(wav(new File(phone.getRoot(), "song.wav"), 200).getPath()));
		headUnit.fill();
		assertNull(new Command(new MobileClient("127.0.0.1", 6000)).ftpUpload("127.0.0.1", "/sdcard", song));
	}

	/**
	 * The head unit is filled after the link is up, so linking still works but the folder upload
	 * is refused. The screen must toast its transfer error text, and no play frame may follow.
	 */
	@Test
	public void folderRefusedByAFullCarShowsTheErrorAndPlaysNothing() throws IOException {
		File album = new File(Environment.getExternalStorageDirectory(), "Music");
		album.mkdirs();
		wav(new File(album, "a.wav"), 300);
		wav(new File(album, "b.wav"), 500);
		Activity music = openMusicLinked();
		headUnit.fill();
		music.findViewById(R.id.music_bt_by_dir).performClick();
		ListView files = (ListView) music.findViewById(R.id.music_lv_fileList);
		waitUntil(() -> files.getCount() == 1);
		clickRow(files, 0);
		waitUntil(() -> files.getCount() == 2);
		music.findViewById(R.id.music_bt_selectall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		music.findViewById(R.id.music_bt_send).performClick();
		waitUntil(() -> "传输出错".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, headUnit.frames().size());
	}

	/**
	 * The activity is built directly rather than through the remote screen, and sending a selected
	 * song must toast main_connect_no.
	 */
	@Test
	public void sendWithNoClientSaysNotLinked() throws IOException {
		mediaStore.audio.add(wav(new File(phone.getRoot(), "song.wav"), 200));
		Activity music = Robolectric.buildActivity(RemoteMusicActivity.class).setup().get();
		ListView songs = (ListView) music.findViewById(R.id.music_lv_allMusic);
		waitUntil(() -> songs.getCount() == 1);
		clickRow(songs, 0);
		music.findViewById(R.id.music_bt_send).performClick();
		waitForToast(R.string.main_connect_no);
	}

	/**
	 * Counts finished tasks of AsyncTask's shared pool to see when the folder listing has run in
	 * the background. The pool is first waited idle and its completed count noted, so the next
	 * completed task after the click is the listing.
	 */
	@Test
	public void openedFolderChangesTheListOnlyOnTheMainThread() throws IOException {
		File album = new File(Environment.getExternalStorageDirectory(), "Music");
		album.mkdirs();
		wav(new File(album, "a.wav"), 300);
		wav(new File(album, "b.wav"), 500);
		Activity music = openMusicLinked();
		music.findViewById(R.id.music_bt_by_dir).performClick();
		ListView files = (ListView) music.findViewById(R.id.music_lv_fileList);
		waitUntil(() -> files.getCount() == 1);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		long done = pool.getCompletedTaskCount();

		clickRow(files, 0);
		// Spins for at most ten seconds, so the test cannot hang if no task finishes.
		long end = System.currentTimeMillis() + 10000;
		while (pool.getCompletedTaskCount() == done && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		// the folder is listed, but the list is the old one until the main thread shows the new
		assertEquals(1, files.getAdapter().getCount());
		waitUntil(() -> files.getCount() == 2);
	}

	/**
	 * A 520×400 PNG must yield a thumbnail 65 wide, which is one eighth of 520, and not recycled.
	 */
	@Test
	public void thumbnailOfAnImageAlreadyThumbnailSizedIsUsable() throws IOException {
		File image = new File(phone.getRoot(), "cover.png");
		Bitmap big = Bitmap.createBitmap(520, 400, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(image)) {
			big.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap thumbnail = FileUtil.getImage(image.getPath());
		assertEquals(65, thumbnail.getWidth());
		assertFalse(thumbnail.isRecycled());
	}

	/**
	 * The bytes 0, 5 claim a length of five at offset 0 while only one byte follows, so parsing
	 * must give null rather than throw.
	 */
	@Test
	public void lengthPastTheEndParsesToNull() {
		assertNull(ByteOperation.parserByteTobyte(new byte[] { 0, 5, 0x41 }, 0));
	}

	/** Home screen -> the remote tile: CarRemote, its server dialog open. */
	private CarRemote openRemote() {
		// The tile starts CarRemote through an intent, and next builds it from that intent.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickText(home.getWindow().getDecorView(), R.string.home_car_remote);
		return next(home, CarRemote.class);
	}

	/** CarRemote with its dialog closed, then one of its panels. */
	private <T extends Activity> T open(int panel, Class<T> type) {
		CarRemote remote = openRemote();
		// Cancelling the server dialog leaves the panels reachable; the panel is then found by its
		// text label, not by id.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_search).performClick();
		clickText(remote.getWindow().getDecorView(), panel);
		return next(remote, type);
	}

	private Activity openMusicLinked() {
		Activity music = open(R.string.remote_music, RemoteMusicActivity.class);
		// Waits for LINK_SUCCESS so that later sends run over a live link rather than the
		// not-linked path.
		waitUntil(() -> app().mClient.linkStatus == MobileClient.LINK_SUCCESS);
		return music;
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Asserts that the started intent names the wanted class, then builds that class with the
		// same intent so its extras reach it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void clickRow(ListView list, int position) {
		// Builds a fresh row view and passes the position as the row id too, which fits adapters
		// whose ids are positions.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static List<String> rowNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Reads tv_fileName from freshly built row views, so it reflects the adapter's data
			// rather than what is laid out on screen.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_fileName)).getText().toString());
		}
		return names;
	}

	private List<String> frameTexts() {
		List<String> texts = new ArrayList<String>();
		for (HeadUnit.Frame frame : headUnit.frames()) {
			// Each text comes from Frame.toString, in the form the expected strings above use: id,
			// eight-digit hex length, hex payload.
			texts.add(frame.toString());
		}
		return texts;
	}

	private static BMapApiApp app() {
		// The application context is a BMapApiApp, whose mClient and command every screen reaches
		// through it.
		return (BMapApiApp) context();
	}

	private static SharedPreferences setting() {
		// Holds the saved ip and the store choice that the tests read back.
		return context().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	/** A small real audio file: 8 kHz mono 8-bit PCM in a RIFF/WAVE container. */
	private static File wav(File file, int samples) throws IOException {
		// 44 header bytes plus one byte per sample, little-endian as RIFF requires. For 800
		// samples the file is 844 bytes with a RIFF size of 836.
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
		// The fmt chunk is 16 bytes: format 1 (PCM), one channel, 8000 samples a second, 8000
		// bytes a second, block align 1, 8 bits.
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
				.putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes()).putInt(samples);
		for (int i = 0; i < samples; i++) {
			// A 440 Hz sine as unsigned 8-bit, centred on 128 with amplitude 100, so values stay
			// within 28..228 and never wrap.
			b.put((byte) (128 + 100 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
		}
		Files.write(file.toPath(), b.array());
		return file;
	}
}
