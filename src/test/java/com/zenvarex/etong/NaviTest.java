package com.zenvarex.etong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.PoiApi;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.zenvarex.etong.carnet.HFListItem;
import com.zenvarex.etong.carnet.NaviBaseActivity;
import com.zenvarex.etong.carnet.NaviSearchResultActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Navigation: the map, city picker, searches, long press, sending to the car, favourites, history, nearby. */
public class NaviTest extends AppTest {

	private ActivityController<CarNavi> navi;

	private CarNavi openNavi() {
		MainActivity home = homeLoggedIn();
		clickText(home.getWindow().getDecorView(), R.string.home_car_navi);
		navi = Robolectric.buildActivity(CarNavi.class, shadowOf(home).getNextStartedActivity()).setup();
		return navi.get();
	}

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
		navi.newIntent(i);
		idle();
		return navi.get();
	}

	/** The footer tab (1 favourites, 2 history, 3 nearby): the activity its tab shows. */
	private Activity footerTab(int tab) {
		navi.get().findViewById(R.id.llFooter).findViewById(tab).performClick();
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
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static void tapRow(Activity a, int listId, int pos) {
		AbsListView list = (AbsListView) a.findViewById(listId);
		list.performItemClick(row(a, listId, pos), pos, pos);
		idle();
	}

	private static int rows(Activity a, int listId) {
		return ((AbsListView) a.findViewById(listId)).getAdapter().getCount();
	}

	private static Point onMap(Activity a, double lat, double lon) {
		MapView map = (MapView) a.findViewById(R.id.mapView);
		return map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)), null);
	}

	private static void assertCentred(Activity a, double lat, double lon) {
		View map = a.findViewById(R.id.mapView);
		Point p = onMap(a, lat, lon);
		assertTrue(p + " not centred", Math.abs(p.x - map.getWidth() / 2.0) <= 1 && Math.abs(p.y - map.getHeight() / 2.0) <= 1);
	}

	private static View popup(Activity a) {
		return (View) a.findViewById(R.id.toast_name).getParent();
	}

	/** Presses the map at a place until the long press fires; returns what the popup first said. */
	private static String longPress(Activity a, double lat, double lon) {
		MapView map = (MapView) a.findViewById(R.id.mapView);
		Point p = onMap(a, lat, lon);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		for (int i = 0; i < 20 && popup(a).getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		String first = text(a, R.id.toast_name);
		map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
		return first;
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

	private static void setLastPlace(float lat, float lon) {
		context().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putFloat("lastLat", lat).putFloat("lastLon", lon).commit();
	}

	private CarNavi search(String key) {
		CarNavi map = navi.get();
		((EditText) map.findViewById(R.id.edtAddr)).setText(key);
		map.findViewById(R.id.btnSearch).performClick();
		return map;
	}

	@Test
	public void mapStartsAtLastPlaceAndFollowsTheDevice() {
		setLastPlace(31.229f, 121.453f);
		CarNavi map = openNavi();
		assertCentred(map, 31.229, 121.453);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.917);
		fix.setLongitude(116.418);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertCentred(map, 39.917, 116.418);
		assertEquals("北京市", text(map, R.id.btnCity));
		onMapPan(map);
		map.findViewById(R.id.btnCurrLocation).performClick();
		assertCentred(map, 39.917, 116.418);
	}

	private static void onMapPan(Activity a) {
		MapView map = (MapView) a.findViewById(R.id.mapView);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 180, 160, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 180, 160, 0));
		idle();
	}

	@Test
	public void cityPickerSetsTheSearchCity() {
		CarNavi map = openNavi();
		View citys = map.findViewById(R.id.rlCitys);
		View provinces = map.findViewById(R.id.gridProvince);
		View cities = map.findViewById(R.id.gridCity);
		map.findViewById(R.id.btnCity).performClick();
		assertEquals(View.VISIBLE, citys.getVisibility());
		assertEquals(34, rows(map, R.id.gridProvince));
		assertEquals("北京", text(row(map, R.id.gridProvince, 0), R.id.itemCity));
		tapRow(map, R.id.gridProvince, 0);
		assertEquals("北京市", text(map, R.id.btnCity));
		assertEquals(View.GONE, citys.getVisibility());

		map.findViewById(R.id.btnCity).performClick();
		assertEquals("广东", text(row(map, R.id.gridProvince, 7), R.id.itemCity));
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

		NaviSearchResultActivity found = next(search("加油站"), NaviSearchResultActivity.class);
		assertEquals(1, rows(found, R.id.navi_search_result_list));
		assertEquals("中国石油加油站(深南大道)", text(row(found, R.id.navi_search_result_list, 0), R.id.searchlist_item_name));
	}
}
