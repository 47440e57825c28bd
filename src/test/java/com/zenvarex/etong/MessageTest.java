/*
 * Drives the message screen end to end and checks that the list, the backend's message store and
 * the local content provider agree. open() logs in, taps the home tile and builds the started
 * CarMessage, which sets the screen and list fields that every other helper reads. stored() reads
 * titles from MessageApi for the account, shown() reads them from the ListView's cursor rows, and
 * inProvider() queries the provider for the current service number; all three lists run newest
 * first so they can be compared directly. Gestures such as pulling down, scrolling to the bottom,
 * tapping a row or pressing a delete icon start work in the background, and waitUntil polls until
 * the list has settled.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.CarBackend;
import backend.MessageApi;

import com.zenvarex.etong.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MessageTest extends AppTest {

	/**
	 * Set by open(); every helper below reads these two fields, so open() must run first in each
	 * test.
	 */
	private CarMessage screen;
	private ListView list;

	/** Logs in, presses the home tile and waits for the first (newest) page. */
	private void open() throws Exception {
		open(homeLoggedIn());
	}

	private void open(MainActivity home) throws Exception {
		clickText(home.getWindow().getDecorView(), R.string.home_car_message);
		// Robolectric does not launch the intent the home screen fired, so the activity is built
		// from that intent and taken through its lifecycle.
		screen = Robolectric.buildActivity(CarMessage.class, shadowOf(home).getNextStartedActivity()).setup().get();
		list = (ListView) screen.findViewById(R.id.listview);
		// The first load is complete once exactly one page of MessageApi.PAGE rows is showing;
		// that page must be the newest messages.
		waitUntil(() -> shown().size() == MessageApi.PAGE);
		assertEquals(stored(0, MessageApi.PAGE), shown());
	}

	/** Titles of the stand-in's messages, newest first, from the newest+from-th on, count of them. */
	private List<String> stored(int from, int count) throws Exception {
		List<JSONObject> all = MessageApi.messages(account);
		List<String> titles = new ArrayList<String>();
		// MessageApi keeps the newest message last, so the loop walks backwards from it; for
		// example, with 25 messages, from 3 and count 10 it reads indices 21 down to 12, and it
		// stops early at index 0.
		for (int i = all.size() - 1 - from; i >= 0 && titles.size() < count; i--) {
			titles.add(all.get(i).getString("title"));
		}
		return titles;
	}

	/** Titles the list shows, top to bottom. */
	private List<String> shown() {
		List<String> titles = new ArrayList<String>();
		// Item positions include header views such as the pull-down header, so counting starts
		// after them.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			// The adapter's item is the cursor moved to this row, so the title comes from that
			// row.
			Cursor c = (Cursor) list.getItemAtPosition(i);
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		return titles;
	}

	/** Titles the provider's message table holds for the account, newest first. */
	private List<String> inProvider() {
		List<String> titles = new ArrayList<String>();
		// Only rows for the logged-in number count, and ordering by id descending gives newest
		// first, as shown() does.
		Cursor c = context().getContentResolver().query(MessageItem.CONTENT_URI, null, "servnum=?",
				new String[] { Constants.serviceNumber }, "id DESC");
		while (c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		c.close();
		return titles;
	}

	private void pullDown() {
		long t = SystemClock.uptimeMillis();
		// A touch goes down near the top at y 10 and is dragged to y 400 before it is released,
		// which is far enough to trigger a refresh; x stays at 100.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } };
		for (int[] move : moves) {
			// Each event is stamped 50 ms after the one before, because the first argument takes t
			// before t += 50 moves it on.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, move[0], 100, move[1], 0));
		}
	}

	private void scrollToBottom() {
		// Selecting the last position brings the list to its end, and that asks for the next page
		// of older messages.
		list.setSelection(list.getCount() - 1);
	}

	/** The visible row of the list's n-th message. */
	private View row(int n) {
		// getChildAt counts only the visible children, so the first visible position is
		// subtracted; with one header, n = 2 and nothing scrolled, this is child 3.
		return list.getChildAt(list.getHeaderViewsCount() + n - list.getFirstVisiblePosition());
	}

	private void tapRow(int n) {
		// performItemClick needs the adapter position, which counts the headers, while row()
		// handles the offset for the visible child.
		int position = list.getHeaderViewsCount() + n;
		list.performItemClick(row(n), position, list.getItemIdAtPosition(position));
	}

	/**
	 * Checks that the newest dialog is the delete prompt, presses its positive button, and waits
	 * for the dialog to close so the delete has been handled.
	 */
	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(context().getString(R.string.message_message_delete),
				((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.positiveButton).performClick();
		waitUntil(() -> !dialog.isShowing());
	}

	@Test
	public void pullDownBringsNewerMessages() throws Exception {
		open();
		// Both are added after the first page has loaded, so only a refresh can bring them in; the
		// second one added is the newest and must end up at the top.
		MessageApi.add(account, "1", "到店提醒", "您预约的保养今天到店。", "");
		MessageApi.add(account, "2", "停车提醒", "您的车辆已停放超过24小时。", "");

		pullDown();
		waitUntil(() -> shown().size() > 0 && shown().get(0).equals("停车提醒"));
		// The refreshed rows must also have been written to the provider, not only shown.
		assertEquals(stored(0, 2), shown().subList(0, 2));
		assertEquals(stored(0, 2), inProvider().subList(0, 2));
	}

	@Test
	public void reachingBottomBringsOlderThenSaysNoData() throws Exception {
		open();
		// Counts every message, so this test covers both the paging and the state where nothing is
		// left to load.
		int total = MessageApi.messages(account).size();

		scrollToBottom();
		// The list grows from the bottom until every stored message is in it, in order and
		// mirrored in the provider.
		waitUntil(() -> shown().size() == total);
		assertEquals(stored(0, total), shown());
		assertEquals(shown(), inProvider());

		// Reaching the bottom again with nothing older left must give the no-data toast and add no
		// rows.
		scrollToBottom();
		waitForToast(R.string.message_msg_nodata);
		assertEquals(total, shown().size());
	}

	@Test
	public void rowTapShowsDetailWithFirstImage() throws Exception {
		open();
		List<JSONObject> all = MessageApi.messages(account);
		int n = 0;
		// Searches from the newest message for the first one whose images field contains '|',
		// meaning it holds at least two names; n is that message's row.
		while (all.get(all.size() - 1 - n).getString("images").indexOf('|') < 0) {
			n++;
		}
		JSONObject message = all.get(all.size() - 1 - n);

		tapRow(n);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llDetail).getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertEquals(message.getString("title"), ((TextView) screen.findViewById(R.id.txtMsgTitle)).getText().toString());
		// addtime is stored in seconds, so it is multiplied by 1000 for Date before being
		// formatted like the screen does.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(message.getLong("addtime") * 1000)),
				((TextView) screen.findViewById(R.id.txtMsgTime)).getText().toString());
		assertEquals(message.getString("contents"), ((TextView) screen.findViewById(R.id.txtMsgContent)).getText().toString());
		waitUntil(() -> screen.findViewById(R.id.imgMSgIcon).getVisibility() == View.VISIBLE);
		String[] images = message.getString("images").split("\\|");
		// Only the first of the '|'-separated image names may be fetched from the uploads path;
		// the second must not be requested.
		assertTrue(backend.requests().contains("/data/uploads/" + images[0]));
		assertFalse(backend.requests().contains("/data/uploads/" + images[1]));
	}

	@Test
	public void deleteFromDetailRemovesMessage() throws Exception {
		open();
		// The title is captured before the delete so the test can show that this row, and no
		// other, was removed.
		String title = shown().get(1);

		tapRow(1);
		screen.findViewById(R.id.btnOption).performClick();
		confirm();
		assertEquals(View.VISIBLE, list.getVisibility());
		// After a delete from the detail view the list comes back and the option button is hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnOption).getVisibility());
		assertEquals(MessageApi.PAGE - 1, shown().size());
		assertFalse(shown().contains(title));
		assertEquals(shown(), inProvider());
	}

	@Test
	public void rowDeleteIconRemovesMessage() throws Exception {
		open();
		String title = shown().get(2);

		row(2).findViewById(R.id.imgMessageDelete).performClick();
		// The confirmation dialog appears after a short delay, so the test waits until one is
		// showing before confirm() reads it.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		confirm();
		assertEquals(MessageApi.PAGE - 1, shown().size());
		assertFalse(shown().contains(title));
		assertEquals(shown(), inProvider());
	}

	/** A refresh once deleted every number's messages, so a number that came back found none. */
	@Test
	public void twoNumbersOnOnePhoneKeepTheirOwnMessages() throws Exception {
		// Each open() logs in through homeLoggedIn, which can replace the account field, so the
		// first account is kept aside and restored after a second number has been used.
		open();
		CarBackend.Account first = account;
		Constants.token = ""; // logged out
		open();
		Constants.token = "";
		account = first;
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Logs the first number back in on the same home screen and waits until Constants reflects
		// it before opening the messages again.
		submitLogin(home, first.serviceNumber, "secret", false);
		waitUntil(() -> first.serviceNumber.equals(Constants.serviceNumber));
		open(home);
		// The provider must still hold this number's rows and match what the list shows, so the
		// second number's refresh did not remove them.
		assertEquals(shown(), inProvider());
	}

	/** A refresh that replaces the stored list must page older from what the list now holds, leaving no gap. */
	@Test
	public void olderPageFollowsListAfterRefreshReplacedIt() throws Exception {
		// One new message is brought in by a refresh, so the list is one longer than a page before
		// paging starts.
		open();
		MessageApi.add(account, "1", "到店提醒", "您预约的保养今天到店。", "");
		pullDown();
		waitUntil(() -> shown().size() > 0 && shown().get(0).equals("到店提醒"));

		scrollToBottom();
		waitUntil(() -> shown().size() > 1);
		List<String> titles = shown();
		// The list must continue without a gap: the newest 1 + PAGE stored titles in order.
		// Math.min limits the comparison when fewer rows have loaded.
		assertEquals(stored(0, 1 + MessageApi.PAGE), titles.subList(0, Math.min(titles.size(), 1 + MessageApi.PAGE)));
	}
}
