/*
 * Exercises the navigation screens: the map, the city picker, keyword and nearby searches, long
 * press on the map, sending a place to the car, and the favourite and history lists. openNavi()
 * builds CarNavi from the home screen and keeps its controller in navi. next() builds whichever
 * activity a screen started after checking its class, and backToMap() hands the map's next intent
 * to that same instance, as singleTask launching would. Footer tabs open NaviBaseActivity, whose
 * tab content comes from the TabContent shadow. Map touches go through the map projection to find
 * pixels, and save()/saved() write and read stored places through HFListItem, where type 0 is
 * favourites and type 1 is history.
 */
package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import backend.PoiApi;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapView;
import com.zenvarex.etong.carnet.HFListItem;
import com.zenvarex.etong.carnet.NaviBaseActivity;
import com.zenvarex.etong.carnet.NaviSearchResultActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/** Navigation: the map, city picker, searches, long press, sending to the car, favourites, history, nearby. */
@Config(shadows = { NaviTest.RealTabActivity.class, NaviTest.RealTabHost.class, NaviTest.RealTabSpec.class,
		NaviTest.TabContent.class })
public class NaviTest extends AppTest {

	// Robolectric fakes TabActivity and TabHost and cannot launch a LocalActivityManager's activities:
	// the real tab classes run, and each tab's activity is built by Robolectric and shown in its tab.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	// Has no @Implementation methods, so every TabHost call reaches the framework code.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Has no body, so tab specs also behave as the framework defines them.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Replaces only these two methods of LocalActivityManager; the started map reuses the activity
	// of a tab id that was already shown.
	@Implements(LocalActivityManager.class)
	public static class TabContent {
		private final Map<String, Activity> started = new HashMap<String, Activity>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			// A tab that was started before gets its existing activity back instead of a new one.
			current = started.get(id);
			if (current == null) {
				// The activity class is taken from the intent's component, so any tab activity can
				// be built.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// The activity is taken through create to resume so its views and data are ready
				// when the tab shows it.
				current = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
				started.put(id, current);
			}
			// The tab displays the returned window, which belongs to the activity now recorded as
			// current.
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}

	// Held for the whole test so backToMap can drive the same map instance.
	private ActivityController<CarNavi> navi;

	private CarNavi openNavi() {
		MainActivity home = homeLoggedIn();
		clickText(home.getWindow().getDecorView(), R.string.home_car_navi);
		navi = Robolectric.buildActivity(CarNavi.class, shadowOf(home).getNextStartedActivity()).setup();
		return navi.get();
	}

	// Asserts that the started intent targets cls, builds that activity, and idles the main looper
	// so work it posted has run before the test reads it.
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return a;
	}

	/** CarNavi is singleTask: the running map gets the intent. */
	private CarNavi backToMap(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(CarNavi.class.getName(), i.getComponent().getClassName());
		// Delivers the intent to the existing map through onNewIntent and a restart, as singleTask
		// launching does, instead of building a second map.
		navi.pause().stop().newIntent(i).restart().resume();
		idle();
		return navi.get();
	}

	/** The footer tab (1 favourites, 2 history, 3 nearby): the activity its tab shows. */
	private Activity footerTab(int tab) {
		navi.get().findViewById(R.id.llFooter).findViewById(tab).performClick();
		// Clicking a footer tab starts NaviBaseActivity, and the activity inside its tab is read
		// through the TabContent shadow.
		return next(navi.get(), NaviBaseActivity.class).getLocalActivityManager().getCurrentActivity();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static View row(Activity a, int listId, int pos) {
		AbsListView list = (AbsListView) a.findViewById(listId);
		idle();
		// getChildAt is indexed among the visible children, so the first visible position is
		// subtracted from the adapter position.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static void tapRow(Activity a, int listId, int pos) {
		AbsListView list = (AbsListView) a.findViewById(listId);
		// pos is passed as both position and id.
		list.performItemClick(row(a, listId, pos), pos, pos);
		idle();
	}

	private static int rows(Activity a, int listId) {
		return ((AbsListView) a.findViewById(listId)).getAdapter().getCount();
	}

	private static Point onMap(Activity a, double lat, double lon) {
		MapView map = (MapView) a.findViewById(R.id.mapView);
		// GeoPoint takes microdegrees, so 39.917 becomes 39917000 after the cast drops the
		// fraction; the projection turns that into a pixel on the map view.
		return map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)), null);
	}

	private static void assertCentred(Activity a, double lat, double lon) {
		View map = a.findViewById(R.id.mapView);
		Point p = onMap(a, lat, lon);
		// The point must lie within 1 px of the centre; on a 480 x 800 map that is around (240,
		// 400).
		assertTrue(p + " not centred", Math.abs(p.x - map.getWidth() / 2.0) <= 1 && Math.abs(p.y - map.getHeight() / 2.0) <= 1);
	}

	private static View popup(Activity a) {
		// The popup is the view that contains the toast_name text.
		return (View) a.findViewById(R.id.toast_name).getParent();
	}

	/** Presses the map at a place until the long press fires; returns what the popup first said. */
	private static String longPress(Activity a, double lat, double lon) {
		MapView map = (MapView) a.findViewById(R.id.mapView);
		Point p = onMap(a, lat, lon);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// Main looper tasks are run one at a time, at most 20, until the popup shows, so the text
		// read next is the first one shown, before the address lookup replaces it.
		for (int i = 0; i < 20 && popup(a).getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		String first = text(a, R.id.toast_name);
		// The release and the idle that follows let the lookup finish, so the caller then sees the
		// final address.
		map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
		return first;
	}

	/** Taps the map at a place. */
	private static void tap(Activity a, double lat, double lon) {
		MapView map = (MapView) a.findViewById(R.id.mapView);
		Point p = onMap(a, lat, lon);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// A release 50 ms after the press is a tap, not a long press.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
	}

	/** Drags the map a little. */
	private static void pan(Activity a) {
		MapView map = (MapView) a.findViewById(R.id.mapView);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Moves the map 80 px right and 60 px down so it is no longer centred on the current
		// location.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 180, 160, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 180, 160, 0));
		idle();
	}

	private static List<String> saved(int type) {
		List<String> names = new ArrayList<String>();
		for (HFListItem item : HFListItem.getFHList(context(), type)) {
			names.add(item.name);
		}
		return names;
	}

	private static void save(String name, String city, String addr, double lat, double lon, int type) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("city", city);
		v.put("addr", addr);
		v.put("lat", lat);
		v.put("lon", lon);
		v.put("type", type);
		HFListItem.insertFHItem(context(), v);
	}

	private CarNavi search(String key) {
		CarNavi map = navi.get();
		((EditText) map.findViewById(R.id.edtAddr)).setText(key);
		map.findViewById(R.id.btnSearch).performClick();
		return map;
	}

	@Test
	public void mapStartsAtLastPlaceAndFollowsTheDevice() {
		// The map should open at the place saved under lastLat and lastLon in the "setting"
		// preferences.
		SharedPreferences setting = context().getSharedPreferences("setting", Context.MODE_PRIVATE);
		setting.edit().putFloat("lastLat", 31.229f).putFloat("lastLon", 121.453f).commit();
		CarNavi map = openNavi();
		assertCentred(map, 31.229, 121.453);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.917);
		fix.setLongitude(116.418);
		fix.setTime(System.currentTimeMillis());
		// A simulated GPS location must recentre the map and set the city button to that
		// location's city.
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertCentred(map, 39.917, 116.418);
		assertEquals("北京市", text(map, R.id.btnCity));
		// After the map is dragged, the current-location button brings the centre back to the
		// device position.
		pan(map);
		map.findViewById(R.id.btnCurrLocation).performClick();
		assertCentred(map, 39.917, 116.418);
		// Leaving the map saves the last location as floats, so the comparison allows 1e-4 of
		// difference.
		map.onBackPressed();
		assertEquals(39.917f, setting.getFloat("lastLat", 0), 1e-4);
		assertEquals(116.418f, setting.getFloat("lastLon", 0), 1e-4);
	}

	@Test
	public void cityPickerSetsTheSearchCity() {
		CarNavi map = openNavi();
		View citys = map.findViewById(R.id.rlCitys);
		View provinces = map.findViewById(R.id.gridProvince);
		View cities = map.findViewById(R.id.gridCity);
		map.findViewById(R.id.btnCity).performClick();
		assertEquals(View.VISIBLE, citys.getVisibility());
		// The picker lists 34 provinces; tapping one that has a single city sets it at once and
		// closes the picker.
		assertEquals(34, rows(map, R.id.gridProvince));
		assertEquals("北京", text(row(map, R.id.gridProvince, 0), R.id.itemCity));
		tapRow(map, R.id.gridProvince, 0);
		assertEquals("北京市", text(map, R.id.btnCity));
		assertEquals(View.GONE, citys.getVisibility());

		map.findViewById(R.id.btnCity).performClick();
		assertEquals("广东", text(row(map, R.id.gridProvince, 7), R.id.itemCity));
		// A province with several cities swaps the province grid for its city grid; btnGridBack
		// swaps them back.
		tapRow(map, R.id.gridProvince, 7);
		assertEquals(View.VISIBLE, cities.getVisibility());
		assertEquals(View.GONE, provinces.getVisibility());
		assertEquals("深圳", text(row(map, R.id.gridCity, 1), R.id.itemCity));
		map.findViewById(R.id.btnGridBack).performClick();
		assertEquals(View.VISIBLE, provinces.getVisibility());
		assertEquals(View.GONE, cities.getVisibility());
		tapRow(map, R.id.gridProvince, 7);
		tapRow(map, R.id.gridCity, 1);
		assertEquals("深圳市", text(map, R.id.btnCity));
		assertEquals(View.GONE, citys.getVisibility());

		// The search is run in the picked city and finds its one result there.
		NaviSearchResultActivity found = next(search("加油站"), NaviSearchResultActivity.class);
		assertEquals(1, rows(found, R.id.navi_search_result_list));
		assertEquals("中国石油加油站(深南大道)", text(row(found, R.id.navi_search_result_list, 0), R.id.searchlist_item_name));

		for (int p = 0; p < 34; p++) { // every province sets its one city or lists its cities
			// Reopens the picker whenever the previous pick closed it.
			if (citys.getVisibility() != View.VISIBLE) {
				map.findViewById(R.id.btnCity).performClick();
			}
			tapRow(map, R.id.gridProvince, p);
			// Each province either sets a city and closes the picker or lists more than one city.
			assertTrue(citys.getVisibility() == View.GONE || rows(map, R.id.gridCity) > 1);
			map.findViewById(R.id.btnGridBack).performClick();
		}
	}

	@Test
	public void keywordSearchPagesAndShowsThePickedPlaceOnTheMap() {
		openNavi();
		NaviSearchResultActivity found = next(search("加油站"), NaviSearchResultActivity.class);
		assertEquals("在 北京 找 加油站", text(found, R.id.navi_search_title));
		// Page one shows 10 results and page two shows the remaining 3; pgup goes to the next page
		// and pgdn back.
		assertEquals(10, rows(found, R.id.navi_search_result_list));
		View first = row(found, R.id.navi_search_result_list, 0);
		assertEquals("中国石化加油站(东单)", text(first, R.id.searchlist_item_name));
		assertEquals("东城区东单北大街18号", text(first, R.id.searchlist_item_addr));
		assertEquals(R.drawable.poi1, shadowOf(((ImageView) first.findViewById(R.id.searchlist_item_id)).getDrawable()).getCreatedFromResId());
		// The favourite button on a row stores that place as a type 0 favourite.
		first.findViewById(R.id.searchlist_item_favour).performClick();
		assertEquals(found.getString(R.string.operater_favour_success), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("中国石化加油站(东单)"), saved(0));
		assertEquals(View.VISIBLE, found.findViewById(R.id.search_result_footer).getVisibility());
		found.findViewById(R.id.searchlist_footer_pgup).performClick();
		idle();
		assertEquals(3, rows(found, R.id.navi_search_result_list));
		assertEquals("2", text(found, R.id.searchlist_footer_page));
		found.findViewById(R.id.searchlist_footer_pgdn).performClick();
		idle();
		assertEquals("1", text(found, R.id.searchlist_footer_page));
		assertEquals(10, rows(found, R.id.navi_search_result_list));

		// Choosing a result returns to the map with the popup open on it, centres the map there
		// and adds the place to history (type 1).
		tapRow(found, R.id.navi_search_result_list, 1);
		CarNavi map = backToMap(found);
		assertEquals("中国石油加油站(西单)", text(map, R.id.toast_name));
		assertEquals(View.VISIBLE, popup(map).getVisibility());
		assertCentred(map, 39.915, 116.3735);
		assertTrue(saved(1).contains("中国石油加油站(西单)"));

		// The search list button reopens the last results with the same title and rows.
		map.findViewById(R.id.btnSearchList).performClick();
		NaviSearchResultActivity again = next(map, NaviSearchResultActivity.class);
		assertEquals("在 北京 找 加油站", text(again, R.id.navi_search_title));
		assertEquals("中国石油加油站(西单)", text(row(again, R.id.navi_search_result_list, 1), R.id.searchlist_item_name));

		// A key with no match still opens the results screen and gives a no-result toast.
		next(search("火星"), NaviSearchResultActivity.class);
		assertEquals("抱歉，未找到结果,未找到搜索结果！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressShowsSearchingThenTheAddress() {
		CarNavi map = openNavi();
		// The popup first shows the searching text and then the address that the lookup returns,
		// and the city button follows that place.
		assertEquals(map.getString(R.string.navi_searching), longPress(map, 39.9155, 116.411));
		assertEquals("北京市东城区王府井大街", text(map, R.id.toast_name));
		assertEquals(View.VISIBLE, popup(map).getVisibility());
		assertEquals("北京市", text(map, R.id.btnCity));
	}

	@Test
	public void sendFromTheMapKeepsHistoryAndFavourites() throws Exception {
		CarNavi map = openNavi();
		longPress(map, 39.9155, 116.411);
		// The popup's send button hides the popup and shows the operator bar that holds send,
		// favourite and cancel.
		map.findViewById(R.id.toast_send).performClick();
		View bar = map.findViewById(R.id.llOperater);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertFalse(popup(map).getVisibility() == View.VISIBLE);

		map.findViewById(R.id.btnSend).performClick();
		waitForToast(R.string.navi_sendpoi_successed);
		// PoiApi.sent records what reached the backend; the first entry carries the city, name,
		// full address and coordinates of the pressed place.
		JSONObject sent = PoiApi.sent(account).get(0);
		assertEquals("北京市", sent.getString("city"));
		assertEquals("北京市东城区王府井大街", sent.getString("name"));
		assertEquals("北京市东城区王府井大街198号", sent.getString("address"));
		assertEquals(116.411, sent.getDouble("lon"), 0.001);
		assertEquals(39.9155, sent.getDouble("lat"), 0.001);
		// Sending also adds the place to history.
		assertEquals(List.of("北京市东城区王府井大街"), saved(1));

		map.findViewById(R.id.btnFavor).performClick();
		assertEquals(map.getString(R.string.operater_favour_success), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("北京市东城区王府井大街"), saved(0));
		// A second favourite of the same place gives the error toast and adds no duplicate.
		map.findViewById(R.id.btnFavor).performClick();
		assertEquals(map.getString(R.string.operater_favour_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, saved(0).size());
		map.findViewById(R.id.btnCancel).performClick();
		assertEquals(View.GONE, bar.getVisibility());
	}

	/** The map's popup once sent lat,lon where the lists send lon,lat. */
	@Test
	public void mapAndListSendAPlaceAlike() throws Exception {
		openNavi();
		NaviSearchResultActivity found = next(search("加油站"), NaviSearchResultActivity.class);
		row(found, R.id.navi_search_result_list, 0).findViewById(R.id.searchlist_item_send).performClick();
		waitUntil(() -> PoiApi.sent(account).size() == 1);
		tapRow(found, R.id.navi_search_result_list, 0);
		CarNavi map = backToMap(found);
		map.findViewById(R.id.toast_send).performClick();
		map.findViewById(R.id.btnSend).performClick();
		// The wait counts entries because the list's own success toast may come after the map's.
		waitUntil(() -> PoiApi.sent(account).size() == 2); // the list's own toast may come late
		List<JSONObject> sent = PoiApi.sent(account);
		assertEquals(2, sent.size());
		// Both entries must hold the longitude in lon, and their JSON must match exactly.
		assertEquals(116.418, sent.get(1).getDouble("lon"), 1e-6);
		assertEquals(sent.get(0).toString(), sent.get(1).toString());
	}

	@Test
	public void favouritesAndHistorySendDeleteAndOpen() throws Exception {
		// Two favourites and one history entry are stored before the map opens.
		save("北京王府井大酒店", "北京市", "东城区王府井大街57号", 39.913, 116.411, 0);
		save("前门宾馆", "北京市", "西城区虎坊路1号", 39.887, 116.386, 0);
		save("人民广场地铁站", "上海市", "黄浦区人民大道", 31.232, 121.475, 1);
		openNavi();
		Activity favour = footerTab(1);
		assertEquals(2, rows(favour, R.id.listFavor));
		View top = row(favour, R.id.listFavor, 0);
		// The favourite saved last is listed first.
		assertEquals("前门宾馆", text(top, R.id.hflist_item_name));
		// A row's send button shows the favourite operator bar, and btnFavorNavi sends that row.
		top.findViewById(R.id.hflist_item_send).performClick();
		idle();
		assertEquals(View.VISIBLE, favour.findViewById(R.id.llFavorOperator).getVisibility());
		favour.findViewById(R.id.btnFavorNavi).performClick();
		waitForToast(R.string.navi_sendpoi_successed);
		JSONObject sent = PoiApi.sent(account).get(0);
		assertEquals("前门宾馆", sent.getString("name"));
		assertEquals(116.386, sent.getDouble("lon"), 1e-6);
		assertEquals(39.887, sent.getDouble("lat"), 1e-6);

		// Deleting a row removes it from storage and from the list and shows the delete toast.
		row(favour, R.id.listFavor, 0).findViewById(R.id.hflist_item_delete).performClick();
		idle();
		assertEquals(favour.getString(R.string.operater_favour_delete), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("北京王府井大酒店"), saved(0));
		assertEquals(1, rows(favour, R.id.listFavor));
		// Tapping a favourite returns to the map, centred on it and with its name in the popup.
		tapRow(favour, R.id.listFavor, 0);
		CarNavi map = backToMap(favour);
		assertEquals("北京王府井大酒店", text(map, R.id.toast_name));
		assertCentred(map, 39.913, 116.411);

		Activity history = footerTab(2);
		assertEquals("人民广场地铁站", text(row(history, R.id.listHistory, 0), R.id.hflist_item_name));
		tapRow(history, R.id.listHistory, 0);
		assertCentred(backToMap(history), 31.232, 121.475);
	}

	@Test
	public void nearbyCategoriesAndKeysSearchAroundMeOrThePopup() {
		openNavi();
		Activity nearby = footerTab(3);
		// With no place chosen, nearby searches run around the device location.
		assertEquals("在 我的位置 附近找", text(nearby, R.id.surround_title));
		// The nearby screen lists 7 categories; row 1 has its own text and icon.
		assertEquals(7, rows(nearby, R.id.navi_surround_list));
		View traffic = row(nearby, R.id.navi_surround_list, 1);
		assertEquals("交通", text(traffic, R.id.surround_item_text));
		assertEquals(R.drawable.navi_jiaotong, shadowOf(((ImageView) traffic.findViewById(R.id.surround_item_icon)).getDrawable()).getCreatedFromResId());
		// Tapping a category opens a dialog of its kinds, and picking one starts a search around
		// the current location.
		tapRow(nearby, R.id.navi_surround_list, 1);
		AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("加油站", kinds.getListView().getAdapter().getItem(0));
		shadowOf(kinds).clickOnItem(0);
		NaviSearchResultActivity found = next(nearby, NaviSearchResultActivity.class);
		assertEquals("在 我的位置 附近找 加油站", text(found, R.id.navi_search_title));
		assertEquals("中国石化加油站(东单)", text(row(found, R.id.navi_search_result_list, 0), R.id.searchlist_item_name));
		assertEquals(View.VISIBLE, found.findViewById(R.id.search_result_footer).getVisibility());

		// Searching with an empty key gives a toast instead of starting a search.
		nearby.findViewById(R.id.navi_surround_search).performClick();
		assertEquals(nearby.getString(R.string.surround_searchkey_empty), ShadowToast.getTextOfLatestToast());

		longPress(navi.get(), 39.91, 116.41);
		// The popup's nearby button opens the nearby screen around the pressed place, and a typed
		// key is searched there.
		navi.get().findViewById(R.id.toast_surround).performClick();
		Activity aroundPlace = next(navi.get(), NaviBaseActivity.class).getLocalActivityManager().getCurrentActivity();
		assertEquals("在 北京市东城区王府井大街 附近找", text(aroundPlace, R.id.surround_title));
		((EditText) aroundPlace.findViewById(R.id.navi_surround_searchkey)).setText("银行");
		aroundPlace.findViewById(R.id.navi_surround_search).performClick();
		found = next(aroundPlace, NaviSearchResultActivity.class);
		assertEquals("在 北京市东城区王府井大街 附近找 银行", text(found, R.id.navi_search_title));
		assertEquals("中国工商银行(王府井支行)", text(row(found, R.id.navi_search_result_list, 0), R.id.searchlist_item_name));
	}

	/** Row 7 of the second page of 东城区 in 北京, chosen on the results screen; returns the map. */
	private CarNavi chooseWangfujingHotel() {
		openNavi();
		NaviSearchResultActivity found = next(search("东城区"), NaviSearchResultActivity.class);
		found.findViewById(R.id.searchlist_footer_pgup).performClick();
		idle();
		tapRow(found, R.id.navi_search_result_list, 6);
		CarNavi map = backToMap(found);
		assertEquals("北京王府井大酒店", text(map, R.id.toast_name));
		return map;
	}

	/** A chosen search result was applied again on every later resume of the map. */
	@Test
	public void backFromALaterSearchKeepsTheMap() {
		CarNavi map = chooseWangfujingHotel();
		NaviSearchResultActivity ktv = next(search("ktv"), NaviSearchResultActivity.class);
		assertEquals(1, rows(ktv, R.id.navi_search_result_list));
		// A plain restart and resume, with no new intent, must leave the chosen place in the
		// popup.
		navi.pause().stop().restart().resume();
		idle();
		assertEquals("北京王府井大酒店", text(map, R.id.toast_name));
	}

	/** The popup once wrote a tapped marker's or a long press's place into the chosen search result. */
	@Test
	public void thePopupLeavesTheSearchResults() {
		CarNavi map = chooseWangfujingHotel();
		// Tapping another marker changes the popup but must not change the stored search result.
		tap(map, 39.899, 116.4175);
		assertEquals("家乐福超市(崇文门店)", text(map, R.id.toast_name));
		// searchList on the application object holds the current search results; entry 6 is the
		// chosen row.
		MKPoiInfo chosen = ((BMapApiApp) map.getApplication()).searchList.get(6);
		assertEquals("北京王府井大酒店|北京市", chosen.name + "|" + chosen.city);

		map.findViewById(R.id.btnSearchList).performClick();
		NaviSearchResultActivity again = next(map, NaviSearchResultActivity.class);
		tapRow(again, R.id.navi_search_result_list, 6);
		backToMap(again);
		// A long press must not write its looked-up address into the chosen result either.
		longPress(map, 39.91, 116.41);
		assertEquals("北京市东城区王府井大街", text(map, R.id.toast_name));
		chosen = ((BMapApiApp) map.getApplication()).searchList.get(6);
		assertEquals("北京王府井大酒店|东城区王府井大街57号", chosen.name + "|" + chosen.address);
	}

	/** A delete once kept the chosen row number, so the send sent the row that moved there. */
	@Test
	public void deleteClearsTheChosenFavourite() throws Exception {
		// Newest first, the list reads 前门宾馆, 如家快捷酒店(前门店), 北京王府井大酒店.
		save("北京王府井大酒店", "北京市", "东城区王府井大街57号", 39.913, 116.411, 0);
		save("如家快捷酒店(前门店)", "北京市", "东城区前门东大街5号", 39.8995, 116.403, 0);
		save("前门宾馆", "北京市", "西城区虎坊路1号", 39.887, 116.386, 0);
		openNavi();
		Activity favour = footerTab(1);
		// 如家 is chosen at row 1, and then 前门宾馆 at row 0 is deleted, which moves 如家 up to row 0.
		row(favour, R.id.listFavor, 1).findViewById(R.id.hflist_item_send).performClick();
		row(favour, R.id.listFavor, 0).findViewById(R.id.hflist_item_delete).performClick();
		idle();
		// The delete must clear the choice, so this press sends nothing; only the press after
		// choosing row 0 again sends 如家, one entry in all.
		favour.findViewById(R.id.btnFavorNavi).performClick();
		row(favour, R.id.listFavor, 0).findViewById(R.id.hflist_item_send).performClick();
		idle();
		favour.findViewById(R.id.btnFavorNavi).performClick();
		waitForToast(R.string.navi_sendpoi_successed);
		List<JSONObject> sent = PoiApi.sent(account);
		assertEquals(1, sent.size());
		assertEquals("如家快捷酒店(前门店)", sent.get(0).getString("name"));
	}
}
