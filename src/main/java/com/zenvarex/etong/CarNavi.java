/*
 * Shows a map that centres on the device position and lets the user pick a city, run a keyword
 * search, long-press the map to look up an address, and send or store the chosen point. onCreate
 * sets up the shared map manager and a location listener, onStart builds the views once, onResume
 * creates the search object, starts location updates and applies any point passed in by the
 * launching intent, and onPause stops those updates. The location listener, the long-press gesture
 * and the reverse-geocode callback all fill the ToastView popup, and the send, favour and surround
 * buttons later read the point from it. The application object holds the current GeoPoint and the
 * keyword search list, which are shared with the search result screen.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeocoderAddressComponent;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.PoiOverlay;
import com.zenvarex.etong.carnet.CityGridAdapter;
import com.zenvarex.etong.carnet.HFListItem;
import com.zenvarex.etong.carnet.NaviBaseActivity;
import com.zenvarex.etong.carnet.NaviSearchResultActivity;
import com.zenvarex.etong.carnet.ToastView;
import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map touches are passed from onTouch into a GestureDetector that calls back into this class, so
 * one object handles the touch, gesture, lifecycle and button logic.
 */
public class CarNavi extends MapActivity implements OnGestureListener,
		OnTouchListener {
	private final String TAG = " === CarNavi ===";
	private Context mContext;
	private BMapApiApp mApp;
	private EditText edtAddr;
	private Button btnCity, btnSearchList, btnCurrLocation;
	private MapView mMapView;
	private MapController mMapController;
	private ProgressDialog mProgressDialog;

	private MyLocationOverlay mLocationOverlay;
	private MKLocationManager mLocationManager;
	private MKSearch mMKSearch;

	/**
	 * One listener instance is registered in onResume and removed in onPause, so both calls refer
	 * to the same object.
	 */
	private LocationListener mLocationListener;
	/**
	 * At most one POI overlay is on the map at a time; it is removed from the overlay list before
	 * a new one replaces it.
	 */
	private MyPoiOverlay mPoiOverlay;

	private ToastView mToastView;
	private GestureDetector mGestureDetector;

	private RelativeLayout rlCityList;
	private LinearLayout llFooter, llOperater, llSearch;
	/**
	 * Starts true so the first location fix recentres the map and reverse-geocodes. It is cleared
	 * after that fix, or when the intent supplies a point, so later fixes don't pull the map away
	 * from the point being shown.
	 */
	private boolean centerOnNextLocation;

	/**
	 * Codes that mHandler switches on; SendPoiTask posts MSG_NETWORK_ERROR from its worker thread
	 * when the HTTP post returns the network-error marker.
	 */
	private static final int MSG_SENDPOI_SUCCESSED = 100;
	private static final int MSG_SENDPOI_FAILED = 101;
	private static final int MSG_NETWORK_ERROR = 102;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() >>>>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_car_navi);

		centerOnNextLocation = true;
		mContext = this;
		mApp = (BMapApiApp) getApplication();
		// The map manager lives on the application object, so it is created and initialised only
		// the first time and reused when this activity is recreated; start is still called on
		// every create.
		if (mApp.mBMapMan == null) {
			mApp.mBMapMan = new BMapManager(getApplication());
			mApp.mBMapMan.init(mApp.mStrKey, new BMapApiApp.MyGeneralListener());
		}
		mApp.mBMapMan.start();

		// 如果使用地图sdk，请初始化地图Activity
		super.initMapActivity(mApp.mBMapMan);

		// Receives the events forwarded by onTouch; this activity is its listener.
		mGestureDetector = new GestureDetector(mContext, this);
		mLocationManager = mApp.mBMapMan.getLocationManager();
		mLocationManager.enableProvider(1);
		// Converts degrees to the map's integer micro-degrees, so a latitude of 31.2 becomes
		// 31200000; the int cast truncates toward zero. The result is stored on the application so
		// saveLocation and the current-location button see the latest fix. It relies on mMKSearch,
		// which exists by then because updates are only requested in onResume after mMKSearch is
		// created.
		mLocationListener = new LocationListener() {

			public void onLocationChanged(Location location) {
				Log.d(TAG, "onLocatoinChanged() >>>");
				if (location != null) {
					mApp.currLocationGeo = new GeoPoint(
							(int) (location.getLatitude() * 1E6),
							(int) (location.getLongitude() * 1E6));
					// Only the first fix while the flag is set animates and reverse-geocodes;
					// later fixes just update the stored position.
					if (centerOnNextLocation) {
						mMapController.animateTo(mApp.currLocationGeo);
						mMKSearch.reverseGeocode(mApp.currLocationGeo);
						centerOnNextLocation = false;
					}
				}
			}
		};
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.e(TAG, "onNewIntent() >>>>>");
		super.onNewIntent(intent);
		// onResume reads getIntent, so without this a relaunch with new extras would still apply
		// the old intent.
		setIntent(intent);
	}

	/**
	 * Keeps initViews to one run even though onStart is called on every return to the foreground,
	 * so views, overlays and listeners are not built twice.
	 */
	boolean isStarted = false;

	@Override
	protected void onStart() {
		Log.e(TAG, "onStart() >>>>>");
		super.onStart();

		if (!isStarted) {
			initViews();
		}
		isStarted = true;
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume() >>>>>");
		super.onResume();

		Intent intent = getIntent();

		// A fresh MKSearch is bound to a new listener on each resume; the location listener and
		// onLongPress use whichever instance is current.
		mMKSearch = new MKSearch();
		mMKSearch.init(mApp.mBMapMan, new MySearchListener());

		if (mApp.mBMapMan != null) {
			mApp.mBMapMan.start();
			// mLocationOverlay exists here because onStart, which calls initViews, always runs
			// before onResume.
			mLocationManager.requestLocationUpdates(mLocationListener);
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		}

		// Each resume starts with the operation bar and city panel closed.
		llOperater.setVisibility(View.GONE);
		if (rlCityList.getVisibility() == View.VISIBLE) {
			rlCityList.setVisibility(View.GONE);
			llSearch.setBackgroundResource(R.drawable.navi_search_linear_bg);
		}

		// An empty shared list hides the list button. The POI overlay is removed only when it
		// holds more than one item, so a single point pinned from favourites or history stays
		// visible.
		if (mApp.searchList.size() == 0) {
			btnSearchList.setVisibility(View.GONE);
			if (mPoiOverlay != null && mPoiOverlay.size() > 1) {
				mMapView.getOverlays().remove(mPoiOverlay);
			}
		} else {
			btnSearchList.setVisibility(View.VISIBLE);
		}

		// A point picked from the favour or history lists arrives as separate extras and is
		// rebuilt as one MKPoiInfo; missing coordinates default to 0.0.
		if (intent != null
				&& (intent.getIntExtra(NaviSearchResultActivity.SEARCH_TYPE, -1) == NaviSearchResultActivity.SEARCH_TYPE_FAVOUR || intent
						.getIntExtra(NaviSearchResultActivity.SEARCH_TYPE, -1) == NaviSearchResultActivity.SEARCH_TYPE_HISTORY)) {
			centerOnNextLocation = false;
			ArrayList<MKPoiInfo> list = new ArrayList<MKPoiInfo>();
			MKPoiInfo item = new MKPoiInfo();
			item.name = intent.getStringExtra("name");
			item.city = intent.getStringExtra("city");
			item.address = intent.getStringExtra("addr");
			item.pt = new GeoPoint((int) (intent.getDoubleExtra("lat", 0.0)
					* 1e6), (int) (intent.getDoubleExtra("lon", 0.0) * 1e6));
			list.add(item);

			if (mPoiOverlay != null) {
				mMapView.getOverlays().remove(mPoiOverlay);
			}
			// The overlay is built from a one-item list so the same overlay type serves single
			// points and search results.
			mPoiOverlay = new MyPoiOverlay((Activity) mContext, mMapView);
			mPoiOverlay.setData(list);
			mMapView.getOverlays().add(mPoiOverlay);
			mMapView.invalidate();
			mMapView.getController().animateTo(list.get(0).pt);

			// Filling the popup from the item is what makes the send and favour buttons act on
			// this point.
			mToastView.setMKInfo(item);
			mToastView.showPopView();

		} else if (intent != null // 在查询列表页面选择某个poi点
				&& intent.getIntExtra(NaviSearchResultActivity.SEARCH_TYPE, -1) == NaviSearchResultActivity.SEARCH_TYPE_KEYWORD) {
			// pos indexes mApp.searchList, which the search screen filled. The whole list is
			// drawn, but the map centres on the chosen entry and the popup shows it.
			centerOnNextLocation = false;
			int pos = intent.getIntExtra(NaviSearchResultActivity.SEARCH_CHOOSE_POS, -1);
			if (mApp.searchList.size() > 0) {
				if (mPoiOverlay != null) {
					mMapView.getOverlays().remove(mPoiOverlay);
				}
				mPoiOverlay = new MyPoiOverlay((Activity) mContext, mMapView);
				mPoiOverlay.setData(mApp.searchList);
				mMapView.getOverlays().add(mPoiOverlay);
				mMapView.invalidate();
				mMapView.getController().animateTo(mApp.searchList.get(pos).pt);

				mToastView.setMKInfo(mApp.searchList.get(pos));
				mToastView.showPopView();
				btnSearchList.setVisibility(View.VISIBLE);
			}
		}
		if (intent != null) { // applied once: a later resume does not apply it again
			intent.removeExtra(NaviSearchResultActivity.SEARCH_TYPE);
		}
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "onPause() >>>>>");
		super.onPause();

		// Mirrors onResume: the manager, location updates, the my-location dot and the compass all
		// stop while the screen is hidden.
		if (mApp.mBMapMan != null) {
			mApp.mBMapMan.stop();
			mLocationManager.removeUpdates(mLocationListener);
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		}
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy()>>>>>");
		super.onDestroy();

		// Search results are dropped with the activity so they don't carry over into a later map
		// screen.
		mApp.clearSearchList();
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onBtnBack(View v) {
		this.onBackPressed();
	}

	public void onBtnOption(View v) {
		if (llSearch.getVisibility() == View.VISIBLE) {
			llSearch.setVisibility(View.GONE);
		} else {
			llSearch.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes the innermost open panel first, the city list and then the operation bar.
		// Only when neither is open does it save the last position and leave.
		if (rlCityList.getVisibility() == View.VISIBLE) {
			rlCityList.setVisibility(View.GONE);
		} else if (llOperater.getVisibility() == View.VISIBLE) {
			llOperater.setVisibility(View.GONE);
		} else {
			saveLocation();
			super.onBackPressed();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected boolean isLocationDisplayed() {
		// Location counts as displayed only while the overlay is tracking it.
		return mLocationOverlay.isMyLocationEnabled();
	}

	/**
	 * Views must exist before the popup is attached to the map. loadLastLocation runs before
	 * setCenter so the map opens at the last saved point, or at the built-in defaults on first
	 * run, before any fix arrives.
	 */
	private void initViews() {
		mProgressDialog = new ProgressDialog(mContext);

		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		mMapView = (MapView) findViewById(R.id.mapView);
		mToastView = new ToastView(CarNavi.this, mMapView);
		mToastView.addToMapView();

		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		mMapView.setOnTouchListener(this);

		mMapController = mMapView.getController();
		// 加载我的位置覆盖物
		mLocationOverlay = new MyLocationOverlay(mContext, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);
		mMapController.setZoom(14);
		loadLastLocation();
		mMapController.setCenter(mApp.currLocationGeo);

		// The popup's send button swaps the popup for the operation bar holding send, favour and
		// cancel.
		mToastView.getSendButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llOperater.setVisibility(View.VISIBLE);
				mToastView.hidePopView();
			}
		});

		// Opens NaviBaseActivity at tab index 2 with the popup's point and name in a bundle,
		// together with a poi flag of 1.
		mToastView.getSurroundButton().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mToastView != null) {
							double lat = mToastView.getLatitude();
							double lon = mToastView.getLongitude();
							String name = mToastView.getName();
							Intent i = new Intent(mContext,
									NaviBaseActivity.class);
							i.putExtra("tabIndex", 2);
							Bundle b = new Bundle();
							b.putInt("poi", 1);
							b.putDouble("lat", lat);
							b.putDouble("lon", lon);
							b.putString("name", name);
							i.putExtras(b);
							mContext.startActivity(i);
						}
					}
				});

		edtAddr = (EditText) findViewById(R.id.edtAddr);

		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input is ignored. The shared list is cleared before the
				// search screen starts so it can fill it afresh, and the city button's text is
				// passed as the search city.
				if (!edtAddr.getText().toString().trim().equals("")) {

					mApp.clearSearchList();
					Intent i = new Intent(mContext,
							NaviSearchResultActivity.class);
					i.putExtra(NaviSearchResultActivity.SEARCH_CITY, btnCity.getText().toString()
							.trim()); // 当前城市
					i.putExtra(NaviSearchResultActivity.SEARCH_KEY, edtAddr.getText().toString().trim());
					i.putExtra(NaviSearchResultActivity.SEARCH_TYPE, NaviSearchResultActivity.SEARCH_TYPE_KEYWORD);
					mContext.startActivity(i);

					edtAddr.setText("");
				}
			}
		});

		btnCity = (Button) findViewById(R.id.btnCity);
		btnCity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the city panel and switches the search bar's background to match its
				// open or closed state.
				if (rlCityList.getVisibility() == View.VISIBLE) {
					rlCityList.setVisibility(View.GONE);
					llSearch.setBackgroundResource(R.drawable.navi_search_linear_bg);
				} else {
					rlCityList.setVisibility(View.VISIBLE);
					llSearch.setBackgroundResource(R.drawable.navi_search_linear_bg2);
				}

			}
		});

		btnSearchList = (Button) findViewById(R.id.btnSearchList);
		btnSearchList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes only the isView flag and no keyword, so the search screen is opened over
				// the existing shared list.
				Intent i = new Intent(mContext, NaviSearchResultActivity.class);
				i.putExtra("isView", true);
				mContext.startActivity(i);
			}
		});

		btnCurrLocation = (Button) findViewById(R.id.btnCurrLocation);
		btnCurrLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// currLocationGeo is also set by loadLastLocation, so this can move to the saved
				// point before any fix arrives.
				if (mApp.currLocationGeo != null) {
					mMapController.animateTo(mApp.currLocationGeo);
				}
			}
		});

		// These set rlCityList and llOperater, which onResume and onBackPressed use, so they must
		// run here before the first resume.
		initCityList();
		initFooter();
		initOperater();
	}

	/**
	 * Stores the position in degrees as floats in the "setting" preferences; 31200000 / 1e6 gives
	 * 31.2. A float keeps about seven significant digits, so the stored value is slightly coarser
	 * than the GeoPoint.
	 */
	private void saveLocation() {
		// 记住上次的经纬度
		SharedPreferences preference = getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		Editor settingsEdit = preference.edit();
		settingsEdit.putFloat("lastLat",
				(float) (mApp.currLocationGeo.getLatitudeE6() / 1e6));
		settingsEdit.putFloat("lastLon",
				(float) (mApp.currLocationGeo.getLongitudeE6() / 1e6));
		// commit writes synchronously, so the values are saved before super.onBackPressed finishes
		// the activity.
		settingsEdit.commit();
	}

	/**
	 * Reverses saveLocation; the default coordinates are used when the keys have never been
	 * written.
	 */
	private void loadLastLocation() {
		// 读取上次的经纬度
		SharedPreferences presets = getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		mApp.currLocationGeo = new GeoPoint(
				(int) (presets.getFloat("lastLat", 39.915f) * 1e6),
				(int) (presets.getFloat("lastLon", 116.404f) * 1e6));
	}

	/**
	 * Builds three footer tabs from the same layout. Child 0 must be the ImageView and child 1 the
	 * TextView, and weight 1 on a shared LayoutParams gives each tab an equal width.
	 */
	private void initFooter() {

		llFooter = (LinearLayout) findViewById(R.id.llFooter);

		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;

		LinearLayout tabIndicator1 = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_key, llFooter, false);
		LinearLayout tabIndicator2 = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_key, llFooter, false);
		LinearLayout tabIndicator3 = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.tab_key, llFooter, false);

		// These ids are assigned in code rather than taken from resources; the click listener maps
		// id n to tabIndex n - 1.
		tabIndicator1.setId(1);
		tabIndicator2.setId(2);
		tabIndicator3.setId(3);

		tabIndicator1.setLayoutParams(lp);
		tabIndicator2.setLayoutParams(lp);
		tabIndicator3.setLayoutParams(lp);

		llFooter.addView(tabIndicator1);
		llFooter.addView(tabIndicator2);
		llFooter.addView(tabIndicator3);

		final TextView tvTab1 = (TextView) tabIndicator1.getChildAt(1);
		final ImageView tabImg1 = (ImageView) tabIndicator1.getChildAt(0);
		final TextView tvTab2 = (TextView) tabIndicator2.getChildAt(1);
		final ImageView tabImg2 = (ImageView) tabIndicator2.getChildAt(0);
		final TextView tvTab3 = (TextView) tabIndicator3.getChildAt(1);
		final ImageView tabImg3 = (ImageView) tabIndicator3.getChildAt(0);

		tabImg1.setImageResource(R.drawable.favour_off);
		tvTab1.setText(getString(R.string.favour));
		tabImg2.setImageResource(R.drawable.history_off);
		tvTab2.setText(getString(R.string.history));
		tabImg3.setImageResource(R.drawable.surround_off);
		tvTab3.setText(getString(R.string.surround));

		// One class is instantiated once per tab and dispatches on the clicked view's id.
		class MyOnClickListener implements OnClickListener {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, NaviBaseActivity.class);

				if (v.getId() == 1) {
					i.putExtra("tabIndex", 0);
				} else if (v.getId() == 2) {
					i.putExtra("tabIndex", 1);
				} else if (v.getId() == 3) {
					i.putExtra("tabIndex", 2);
				}

				mContext.startActivity(i);
			}
		}

		tabIndicator1.setOnClickListener(new MyOnClickListener());
		tabIndicator2.setOnClickListener(new MyOnClickListener());
		tabIndicator3.setOnClickListener(new MyOnClickListener());
	}

	private void initOperater() {
		llOperater = (LinearLayout) findViewById(R.id.llOperater);

		Button btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (mToastView != null) {
					// The POI string is posted in the background while the point is recorded as a
					// type 1 item right away. That record is written whatever the send outcome,
					// because execute doesn't wait for the post. A record with the same name,
					// address and type is not inserted twice.
					String strPoi = mToastView.getSendPoiStr();
					new SendPoiTask().execute(strPoi);

					if (!HFListItem.isExistFHItem(mContext,
							mToastView.getName(), mToastView.getAddress(),
							1)) {
						ContentValues values = new ContentValues();
						values.put("name", mToastView.getName());
						values.put("addr",
								mToastView.getAddress());
						values.put("city", mToastView.getCity());
						values.put("lat",
								mToastView.getLatitude());
						values.put("lon",
								mToastView.getLongitude());
						values.put("type",
								1);
						HFListItem.insertFHItem(mContext, values);
					}
				}
			}
		});

		Button btnFavour = (Button) findViewById(R.id.btnFavor);
		btnFavour.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (mToastView != null) {
					// Same duplicate check as sending but with type 0; the user gets a success
					// toast on insert and an error toast when the point is already stored.
					if (!HFListItem.isExistFHItem(mContext,
							mToastView.getName(), mToastView.getAddress(),
							0)) {
						ContentValues values = new ContentValues();
						values.put("name", mToastView.getName());
						values.put("addr",
								mToastView.getAddress());
						values.put("city", mToastView.getCity());
						values.put("lat",
								mToastView.getLatitude());
						values.put("lon",
								mToastView.getLongitude());
						values.put("type",
								0);
						HFListItem.insertFHItem(mContext, values);
						Toast.makeText(mContext, R.string.operater_favour_success,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.operater_favour_error,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				llOperater.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The province grid shows provinces_option. A click reads the parallel provinces array at the
	 * same index, appends "_option" and looks up that array by name, so an entry "xyz" loads
	 * xyz_option. Both arrays must therefore line up by index, and every provinces entry needs a
	 * matching _option array.
	 */
	private void initCityList() {
		rlCityList = (RelativeLayout) findViewById(R.id.rlCitys);
		final GridView provinceGrid = (GridView) findViewById(R.id.gridProvince);
		final GridView cityGrid = (GridView) findViewById(R.id.gridCity);

		CityGridAdapter provGridAdapter = new CityGridAdapter(mContext);
		final CityGridAdapter cityGridAdapter = new CityGridAdapter(mContext);

		// The adapter holds this list, so clearing and refilling it in place followed by
		// notifyDataSetChanged shows the new cities.
		final ArrayList<String> provList = new ArrayList<String>();
		final ArrayList<String> cityList = new ArrayList<String>();

		String[] provinceNames = getResources().getStringArray(
				R.array.provinces_option);

		for (int i = 0; i < provinceNames.length; i++) {
			provList.add(provinceNames[i]);
		}
		provGridAdapter.setListItems(provList);
		provinceGrid.setAdapter(provGridAdapter);

		cityGridAdapter.setListItems(cityList);
		cityGrid.setAdapter(cityGridAdapter);

		// Returns from the city grid to the province grid without closing the panel.
		final Button back = (Button) findViewById(R.id.btnGridBack);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				provinceGrid.setVisibility(View.VISIBLE);
				cityGrid.setVisibility(View.GONE);
				back.setVisibility(View.GONE);
			}
		});

		provinceGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						cityList.clear();
						String proPinyinName = getResources()
								.getStringArray(R.array.provinces)[position];

						int cityArrayId = getResources().getIdentifier(
								proPinyinName + "_option", "array",
								mContext.getPackageName());
						String[] citys = getResources()
								.getStringArray(cityArrayId);
						for (int i = 0; i < citys.length; i++) {
							cityList.add(citys[i]);
						}

						if (cityList.size() == 1) { // 如果只有一个城市（一般就是直辖市）点击省份时就直接选中改城市
							// The single city's name is used as is, unlike the city grid, which
							// appends the navi_city_city string.
							btnCity.setText(cityList.get(0));
							llSearch.setBackgroundResource(R.drawable.navi_search_linear_bg);
							rlCityList.setVisibility(View.GONE);
						} else {
							cityGridAdapter.notifyDataSetChanged();
							provinceGrid.setVisibility(View.GONE);
							cityGrid.setVisibility(View.VISIBLE);
							back.setVisibility(View.VISIBLE);
						}
					}
				});

		cityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The suffix string is appended to the chosen city, and the panel is reset to the
				// province view for the next time it opens.
				btnCity.setText(cityList.get(position) + getString(R.string.navi_city_city));
				provinceGrid.setVisibility(View.VISIBLE);
				cityGrid.setVisibility(View.GONE);
				back.setVisibility(View.GONE);
				rlCityList.setVisibility(View.GONE);
				llSearch.setBackgroundResource(R.drawable.navi_search_linear_bg);
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.e("OnTouchListener", "onTouch() >>>");
		// Every gesture callback here returns false, so the detector reports the event as not
		// consumed and the map keeps its own panning and zooming.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.d("GestureListener", "onDown() >>>");
		// Any touch on the map hides the popup; a long press then shows it again.
		if (mToastView.isPopViewVisible()) {
			mToastView.hidePopView();
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.d("GestureListener", "onShowPress() >>>");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d("GestureListener", "onSingleTapUp() >>>");
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.d("GestureListener", "onScroll() >>>");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.d("GestureListener", "onLongPress() >>>");

		float x = e.getX();
		float y = e.getY();
		// Converts the touch's pixel position to a map point. The popup shows a searching
		// placeholder until onGetAddrResult replaces the name with the geocoded address.
		GeoPoint geoPoint = mMapView.getProjection().fromPixels((int) x, (int) y);
		mMKSearch.reverseGeocode(geoPoint);
		mToastView.setGeoPoint(geoPoint);
		mToastView.setName(getString(R.string.navi_searching));
		mToastView.showPopView();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.d("GestureListener", "onFling() >>>");
		return false;
	}

	/**
	 * Taps on a search result focus the item, close the operation bar and show the popup with the
	 * item's title and point, passing empty city and address.
	 */
	class MyPoiOverlay extends PoiOverlay {
		private static final String TAG = "MyPoiOverlay";

		public MyPoiOverlay(Activity activity, MapView mapView) {
			super(activity, mapView);
		}

		@Override
		protected boolean onTap(int index) {
			setFocus(getItem(index));
			llOperater.setVisibility(View.GONE);

			Log.i(TAG, "pos = " + index);
			OverlayItem item = getItem(index);
			Log.i(TAG, "item = " + item.getTitle() + " " + item.getSnippet()
					+ " " + item.getPoint());

			mToastView.setMKInfo(getItem(index).getTitle(), "", "",
					getItem(index).getPoint());
			mToastView.showPopView();

			// Returning true marks the tap as handled by this item.
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			return super.onTap(pt, mapView);
		}
	}

	/**
	 * Only the address result is acted on; the other search callbacks just log.
	 */
	private class MySearchListener implements MKSearchListener {
		private static final String TAG = "MySearchListener";

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			Log.i(TAG, "onGetAddrResult() >>>");
			int netError = 0;
			// A non-zero error code or a missing result leaves the popup showing the no-result
			// text.
			if (iError != 0 | result == null) {
				netError = 1;
			} 
			
			if (netError != 0) {
				mToastView.setNameText(getString(R.string.navi_noresult));
			} else {
				Log.d(TAG, "type = " + result.type);
				Log.d(TAG, "geoPt = " + result.geoPt);
				Log.d(TAG, "strAddr = " + result.strAddr);
				Log.d(TAG, "strBusiness = " + result.strBusiness);
				Log.d(TAG, "poiList = " + result.poiList);
				Log.i(TAG, "----------------------------------------------------");
				MKGeocoderAddressComponent addressComponent = result.addressComponents;
				Log.d(TAG, "province = " + addressComponent.province);
				Log.d(TAG, "city = " + addressComponent.city);
				Log.d(TAG, "district = " + addressComponent.district);
				Log.d(TAG, "street = " + addressComponent.street);
				Log.d(TAG, "streetNumer = " + addressComponent.streetNumber);
				
				// Joins city, district and street, skipping any that are null, so "A", "B" and
				// null give "AB".
				String name = "";
				if(addressComponent.city != null){
					name += addressComponent.city;
				}
				
				if(addressComponent.district != null){
					name += addressComponent.district;
				}
				
				if(addressComponent.street != null){
					name += addressComponent.street;
				}
				
				
				// The city button follows the geocoded city, so after the first fix or a long
				// press, keyword searches use the city of that point.
				btnCity.setText(addressComponent.city);
				mToastView.setMKInfo(name, addressComponent.city, result.strAddr, result.geoPt); 
				mToastView.setNameText(name);
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			Log.i(TAG, "onGetBusDetailResult() >>>");
			
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result,
				int iError) {
			Log.i(TAG, "onGetDrivingRouteResult() >>>");
			
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {
			Log.i(TAG, "onGetPoiDetailSearchResult() >>>");
			
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
			Log.i(TAG, "onGetPoiResult() >>>");
			
		}

		@Override
		public void onGetRGCShareUrlResult(String url, int iError) {
			Log.i(TAG, "onGetRGCShareUrlResult() >>>");
			
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
			Log.i(TAG, "onGetSuggestionResult() >>>");
			
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int iError) {
			Log.i(TAG, "onGetTransitRouteResult() >>>");
			
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int iError) {
			Log.i(TAG, "onGetWalkingRouteResult() >>>");
			
		}

	}

	/**
	 * The HTTP post runs on a worker thread, with the progress dialog shown before it and the
	 * outcome toast after it on the UI thread. isSuccessed stays false unless the reply parses as
	 * JSON with success true, so on a network error the user sees both the network-error toast and
	 * the failed toast.
	 */
	private class SendPoiTask extends AsyncTask<String, Void, Void> {

		private boolean isSuccessed = false;

		@Override
		protected Void doInBackground(String... params) {
			HashMap<String, String> hash = new HashMap<String, String>();
			// The form carries the stored token and the POI string from the popup.
			hash.put("token", Constants.token);
			hash.put("poi", params[0]);
			String result = HttpImpl.httpPost(Constants.SENDPOI_URL, hash);
			Log.d(TAG, "result = " + result);

			if (result.equals(Constants.RET_NETWORK_ERROR)) {
				mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
			} else {

				JSONObject jo;
				try {
					jo = new JSONObject(result);
					// A missing success key, or a reply that fails to parse, leaves isSuccessed
					// false.
					isSuccessed = jo.optBoolean("success", false);
				} catch (JSONException e) {
					Log.d(TAG, "JSONException() >>>>>");
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The custom layout with the sending message is set after show and takes the place of
			// the dialog's default content.
			mProgressDialog.show();
			View v = LayoutInflater.from(mContext).inflate(
					R.layout.layout_my_progress, null);
			TextView tv = (TextView) v.findViewById(R.id.message);
			tv.setText(R.string.navi_sending_poi);
			mProgressDialog.setContentView(v);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (isSuccessed) {
				Utils.showShortToast(mContext, R.string.navi_sendpoi_successed);
			} else {
				Utils.showShortToast(mContext, R.string.navi_sendpoi_failed);
			}
		}

	}

	/**
	 * Created with the activity, so on the main thread; messages sent from doInBackground are
	 * handled there, where toasts can be shown.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SENDPOI_SUCCESSED:
				Utils.showShortToast(mContext, R.string.service_getnotice_failed);
				break;

			case MSG_SENDPOI_FAILED:
				Utils.showShortToast(mContext, R.string.service_setnotice_failed);
				break;

			case MSG_NETWORK_ERROR:
				Utils.showShortToast(mContext, R.string.app_network_error);
				break;

			default:
				break;
			}
		}
	};
}
