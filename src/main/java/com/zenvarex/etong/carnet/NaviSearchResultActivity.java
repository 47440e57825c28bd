/*
 * Runs a point-of-interest search through the map SDK's MKSearch and shows the current page of
 * results in a list with previous and next page buttons. The search is either a nearby search
 * around a point or a keyword search in a city. onCreate either starts a fresh search from the
 * intent extras or, when the isView extra is set, replays the last search kept on the BMapApiApp
 * object, whose last-search fields (type, key, city, point, name, page index, result list) are
 * shared across activities. Results arrive asynchronously in MySearchListener, which rebuilds the
 * adapter and footer and dismisses the searching dialog through mHandler. Tapping a result stores
 * it in history and opens CarNavi, while handler message 3 instead uploads the POI with
 * SendPoiTask and stores it in history.
 */
package com.zenvarex.etong.carnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.zenvarex.etong.BMapApiApp;
import com.zenvarex.etong.CarNavi;
import com.zenvarex.etong.R;
import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NaviSearchResultActivity extends Activity {

    private static final String TAG = "SearchResultActivity";
    /**
     * Application object holding the map manager and the last-search state that this activity both
     * reads and writes.
     */
    BMapApiApp app;
    ListView search_result;
    SearchResultListAdapter adapter;
    /**
     * Search engine bound to app.mBMapMan in onCreate; every search and page change in this
     * activity goes through it.
     */
    MKSearch mMKSearch;
    LinearLayout searchResultFooter;
    TextView navi_search_title;
    TextView footerPage;

    /**
     * Values of the SEARCH_TYPE extra; only KEYWORD and SURROUND start a search here, so any other
     * value leaves the list empty.
     */
    public static final int SEARCH_TYPE_KEYWORD = 0;
    public static final int SEARCH_TYPE_FAVOUR = 1;
    public static final int SEARCH_TYPE_HISTORY = 2;
    public static final int SEARCH_TYPE_SURROUND = 3;

    /**
     * Intent extra keys; SEARCH_CHOOSE_POS carries the tapped list position to CarNavi.
     */
    public static final String SEARCH_TYPE = "search_type";
    public static final String SEARCH_KEY = "search_key";
    public static final String SEARCH_CITY = "search_city";
    public static final String SEARCH_CHOOSE_POS = "search_choose_pos";

    /**
     * Latest result that had POIs on its page; the page buttons read its page index and page count
     * and do nothing while it is null.
     */
    MKPoiResult mRes;

    private Context mContext = null;
    private ProgressDialog mProgressDialog;
    // 1: show searching dialog, 2: dismiss dialog, 3: send the POI at arg1 and store it in history
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 is sent only after the dialog is created at the end of onCreate;
                    // the dialog content is replaced with the shared progress layout showing the
                    // searching text.
                    mProgressDialog.show();
                    View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
                    ((TextView) view.findViewById(R.id.message)).setText(R.string.navi_searching_poi);
                    mProgressDialog.setContentView(view);
                    break;
                case 2:
                    // Guarded because the delayed 20-second message can arrive after the result
                    // listener has already dismissed the dialog.
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 3:
                    // arg1 is a position within the adapter of the page currently shown.
                    final int pos = msg.arg1;
                    MKPoiInfo poi = adapter.getItem(pos);
                    // Builds city|name|lon,lat|1|address with degrees taken from E6 integers, e.g.
                    // longitude 116400000 becomes 116.4; longitude comes before latitude in this
                    // string.
                    String strPoi = poi.city + "|" + poi.name + "|" + (poi.pt.getLongitudeE6() / 1e6)
                            + "," + (poi.pt.getLatitudeE6() / 1e6) + "|1|" + poi.address;
                    Log.d(TAG, "strPoi = " + strPoi);
                    new SendPoiTask().execute(strPoi);
                    // The insert is skipped when isExistFHItem reports a matching name and address
                    // of type 1.
                    if (!HFListItem.isExistFHItem(mContext, poi.name, poi.address, 1)) {
                        ContentValues cv = new ContentValues();
                        cv.put("name", poi.name);
                        cv.put("addr", poi.address);
                        cv.put("city", poi.city);
                        cv.put("lat", poi.pt.getLatitudeE6() / 1e6);
                        cv.put("lon", poi.pt.getLongitudeE6() / 1e6);
                        cv.put("type", 1);
                        HFListItem.insertFHItem(mContext, cv);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_navi_search_result);
        mContext = this;
        app = (BMapApiApp) this.getApplication();
        // The map manager is created on first use and kept on the application, so later activities
        // reuse the same instance and key.
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplication());
            app.mBMapMan.init(app.mStrKey, new BMapApiApp.MyGeneralListener());
        }
        // Started here unconditionally; onPause stops it and onResume starts it again.
        app.mBMapMan.start();
        mMKSearch = new MKSearch();
        // Results come back asynchronously to MySearchListener, not as return values of the search
        // calls below.
        mMKSearch.init(app.mBMapMan, new MySearchListener());
        initViews();
        Intent i = getIntent();
        if (i == null) {
            finish();
        }
        // isView replays the previous search from app state instead of reading new search extras,
        // and does nothing when app.searchList is empty.
        boolean isView = i.getBooleanExtra("isView", false);
        if (isView) {
            if (app.searchList.size() > 0) {
                if (app.lastSearchType == SEARCH_TYPE_SURROUND) {
                    mMKSearch.poiSearchNearBy(app.lastKey, app.lastGeo, 6000);
                    navi_search_title.setText("在 " + app.lastName + " 附近找 " + app.lastKey);
                } else if (app.lastSearchType == SEARCH_TYPE_KEYWORD) {
                    mMKSearch.poiSearchInCity(app.lastCity, app.lastKey);
                    navi_search_title.setText("在 " + app.lastCity + " 找 " + app.lastKey);
                }
                // lastPageIndex is zero-based, so a stored index of 2 displays page 3.
                footerPage.setText(String.valueOf(app.lastPageIndex + 1));
                if (app.lastPageIndex != 0) {
                    // Requests the saved page right after issuing the first-page search, so the
                    // user returns to the page they left.
                    mMKSearch.goToPoiPage(app.lastPageIndex);
                }
            }

        } else {
            int searchType = getIntent().getIntExtra(SEARCH_TYPE, -1);
            String searchKey = getIntent().getStringExtra(SEARCH_KEY);
            // Saved before searching so that a later isView launch can replay this search.
            app.lastSearchType = searchType;
            app.lastKey = searchKey;
            if (searchType == SEARCH_TYPE_SURROUND) {
                Bundle b = getIntent().getExtras();
                // A poi extra of 1 means the caller supplied a centre point; otherwise the current
                // location is used with a fixed label.
                if (b != null && b.getInt("poi") == 1) {
                    // Degrees are scaled to E6 and truncated by the int cast, e.g. latitude 39.9
                    // gives 39900000.
                    app.lastGeo = new GeoPoint(
                            (int) (b.getDouble("lat") * 1e6),
                            (int) (b.getDouble("lon") * 1e6));
                    app.lastName = b.getString("name");
                    // A name equal to this fixed string is blanked, so the title shows no place
                    // name.
                    if (app.lastName != null && app.lastName.equals("正在搜索")) {
                        app.lastName = "";
                    }
                } else {
                    app.lastGeo = app.currLocationGeo;
                    app.lastName = "我的位置";
                }
                navi_search_title.setText("在 " +app.lastName + " 附近找 " + app.lastKey);
                // The radius of 6000 matches the one used in the replay path.
                mMKSearch.poiSearchNearBy(searchKey, app.lastGeo, 6000);
            } else if (searchType == SEARCH_TYPE_KEYWORD) {
                String searchCity = getIntent().getStringExtra(SEARCH_CITY);
                app.lastCity = searchCity;
                mMKSearch.poiSearchInCity(searchCity, searchKey);
                navi_search_title.setText("在 " +app.lastCity + " 找 " + app.lastKey);
            }
        }
        // The dialog is created only after the search calls. Message 1 shows it, and message 2,
        // delayed by 20 000 ms, closes it even if no result callback ever arrives.
        mProgressDialog = new ProgressDialog(mContext);
        mHandler.sendEmptyMessage(1);
        mHandler.sendEmptyMessageDelayed(2, 20 * 1000);
        Log.d(TAG, "oncreate");
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The shared map manager is stopped while the activity is paused and restarted in
        // onResume.
        if (app.mBMapMan != null) {
            app.mBMapMan.stop();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (app.mBMapMan != null) {
            app.mBMapMan.start();
        }

        super.onResume();
    }

    /**
     * Looks up the title, footer and list views and wires the page buttons and item clicks; it
     * must run before the search code in onCreate, which writes to navi_search_title and
     * footerPage.
     */
    private void initViews() {

        navi_search_title = (TextView) findViewById(R.id.navi_search_title);
        searchResultFooter = (LinearLayout) findViewById(R.id.search_result_footer);
        footerPage = (TextView) findViewById(R.id.searchlist_footer_page);
        findViewById(R.id.searchlist_footer_pgdn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pgdn button steps to the previous page and does nothing on page 0.
                if (mRes != null && mRes.getPageIndex() > 0) {
                    mMKSearch.goToPoiPage(mRes.getPageIndex() - 1);
                }
            }
        });
        findViewById(R.id.searchlist_footer_pgup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pgup button steps to the next page and stops at getNumPages() - 1; the
                // listener then redraws the list for the new page.
                if (mRes != null && mRes.getPageIndex() < mRes.getNumPages() - 1) {
                    mMKSearch.goToPoiPage(mRes.getPageIndex() + 1);
                }
            }
        });
        search_result = (ListView) findViewById(R.id.navi_search_result_list);
        search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {

                // Same history check and insert as handler message 3, but without uploading the
                // POI.
                if (!HFListItem.isExistFHItem(mContext, adapter.getItem(pos).name, adapter.getItem(pos).address, 1)) {
                    ContentValues cv = new ContentValues();
                    cv.put("name", adapter.getItem(pos).name);
                    cv.put("city", adapter.getItem(pos).city);
                    cv.put("addr", adapter.getItem(pos).address);
                    cv.put("lat", adapter.getItem(pos).pt.getLatitudeE6() / 1e6);
                    cv.put("lon", adapter.getItem(pos).pt.getLongitudeE6() / 1e6);
                    cv.put("type", 1);
                    HFListItem.insertFHItem(mContext, cv);
                }
                // CarNavi receives only the search type and the tapped position, not the POI
                // itself.
                Intent i = new Intent(mContext, CarNavi.class);
                i.putExtra(SEARCH_TYPE, SEARCH_TYPE_KEYWORD);
                i.putExtra(SEARCH_CHOOSE_POS, pos);
                mContext.startActivity(i);

            }
        });
    }

    /**
     * Maps an error code from a search callback to a message, e.g. 100 means no results were
     * found; any code not listed gets the unknown-error text.
     */
    private String getErrorInfo(int error) {
        String errorInfo = null;
        switch (error) {
            case 2:
                errorInfo = "网络连接错误！";
                break;
            case 3:
                errorInfo = "网络数据错误！";
                break;
            case 4:
                errorInfo = "路线搜索起点或终点有歧义！";
                break;
            case 100:
                errorInfo = "未找到搜索结果！";
                break;
            case 200:
                errorInfo = "定位失败！";
                break;
            case 300:
                errorInfo = "授权验证失败！";
                break;
            default:
                errorInfo = "未知错误！";
                break;
        }
        return errorInfo;
    }

    /**
     * Receives MKSearch callbacks; only POI results and address errors are handled, and the other
     * callbacks are empty.
     */
    class MySearchListener implements MKSearchListener {

        @Override
        public void onGetPoiResult(MKPoiResult res, int type,
                int error) {
            Log.e(TAG, "---------onGetPoiResult");
            // Error 0 with a non-null result counts as success; both branches send message 2 to
            // close the dialog.
            if (error == 0 && res != null) {
                if (res.getCurrentNumPois() > 0) {
                    // Stores the page's POIs on the app, so that a later isView launch sees a
                    // non-empty list and replays this search.
                    app.searchList = res.getAllPoi();
                    mRes = res;
                    app.lastPageIndex = res.getPageIndex();
                    footerPage.setText(String.valueOf(app.lastPageIndex + 1));
                    // The footer with the page buttons is shown only when there is more than one
                    // page, and hidden otherwise.
                    if (res.getNumPages() > 1) {
                        if (search_result.getFooterViewsCount() < 1) {
                            searchResultFooter.setVisibility(View.VISIBLE);
                            footerPage.setText(String.valueOf(app.lastPageIndex + 1));
                        }
                    } else {
                        if (searchResultFooter.getVisibility() != View.GONE) {
                            searchResultFooter.setVisibility(View.GONE);
                        }
                    }
                    // A new adapter is built for each page, with mHandler passed in.
                    adapter = new SearchResultListAdapter(mContext,
                            res.getAllPoi(), mHandler);
                    search_result.setAdapter(adapter);
                    search_result.invalidate();
                } else if (res.getCityListNum() > 0) {
                    String strInfo = "在";
                    for (int i = 0; i < res.getCityListNum(); i++) {
                        strInfo += res.getCityListInfo(i).city;
                        strInfo += "(" + res.getCityListInfo(i).num + ")";
                    }
                    strInfo += "找到结果.请输入更加详细的地址！";
                    Toast.makeText(mContext, strInfo, Toast.LENGTH_LONG)
                            .show();

                }
                mHandler.sendEmptyMessage(2);
            } else {
                Toast.makeText(
                        mContext,
                        "抱歉，未找到结果," + getErrorInfo(error),
                        Toast.LENGTH_LONG).show();
                mHandler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onGetAddrResult(MKAddrInfo res, int error) {

            // Address results are used here only to report errors.
            if (error != 0) {
                Toast.makeText(mContext,
                        getErrorInfo(error), Toast.LENGTH_LONG)
                        .show();
            }

        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result,
                int iError) {
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result,
                int iError) {
        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result,
                int iError) {
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int iError) {
        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult result,
                int iError) {
        }

        @Override
        public void onGetPoiDetailSearchResult(int type, int iError) {
        }

        @Override
        public void onGetRGCShareUrlResult(String arg0, int arg1) {
        }
    }

    /**
     * Uploads one POI string off the UI thread and reports the outcome in a toast; the outcome
     * passes from doInBackground to onPostExecute through the isSuccessed field.
     */
    private class SendPoiTask extends AsyncTask<String, Void, Void> {

        private boolean isSuccessed = false;

        @Override
        protected Void doInBackground(String... params) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("token", Constants.token);
            hash.put("poi", params[0]);
            String result = HttpImpl.httpPost(Constants.SENDPOI_URL, hash);
            Log.d(TAG, "result = " + result);
            // Success requires a response other than the network-error constant that parses as
            // JSON with success set to true; a parse failure or a missing flag leaves isSuccessed
            // false.
            if (!result.equals(Constants.RET_NETWORK_ERROR)) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.optBoolean("success", false)) {
                        isSuccessed = true;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException() >>>>>" );
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses the activity's progress dialog with the sending text, replacing any searching
            // message that is on screen.
            mProgressDialog.show();
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
            ((TextView) view.findViewById(R.id.message)).setText(R.string.navi_sending_poi);
            mProgressDialog.setContentView(view);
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
}
