/*
 * Application subclass that holds mutable state shared by every screen: the car-unit connection
 * objects and known server addresses, the home-screen notices and a counter, the map manager and
 * current location, and the inputs and results of the latest place search. The fields are public
 * and unsynchronized, so activities read and write them directly through getApplication(). The
 * nested listener only logs the map SDK's network and permission callbacks.
 */
package com.zenvarex.etong;

import android.app.Application;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKPoiInfo;
import com.zenvarex.etong.carnet.Command;
import com.zenvarex.etong.carnet.MobileClient;
import com.zenvarex.etong.items.Notice;

import java.util.ArrayList;

public class BMapApiApp extends Application {

	private static final String TAG = "=== BMapApiApp ===";

	// 车机连接
	public MobileClient mClient;
	public Command command;
	public String ip;
	public ArrayList<String> mServerIPs = new ArrayList<String>();

	// 首页提醒
	public ArrayList<Notice> noticeArrayList = new ArrayList<Notice>();
	public int mNoticeCounter = 0;

	// 地图
	public BMapManager mBMapMan = null;
	public String mStrKey = "YOUR_MAP_KEY";
	public GeoPoint currLocationGeo;

	// 最近一次搜索
	public ArrayList<MKPoiInfo> searchList = new ArrayList<MKPoiInfo>();
	/**
	 * The last* fields keep the inputs of the latest search beside its results; clearSearchList
	 * empties only searchList and leaves these unchanged.
	 */
	public int lastSearchType;
	public String lastKey;
	public String lastCity;
	public GeoPoint lastGeo;
	public String lastName;
	public int lastPageIndex;

	public void clearSearchList() {
		searchList.clear();
	}

	/**
	 * Static, so it keeps no reference to the application instance; each callback only logs the
	 * error code it receives.
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			Log.d(TAG, "onGetNetworkState() >>>>> " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.d(TAG, "onGetPermissionState() >>>>> " + iError);
		}
	}
}
