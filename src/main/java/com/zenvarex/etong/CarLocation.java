/*
 * Shows a vehicle's current position on a Baidu map and lets the user browse and replay its past
 * trips. Three AsyncTasks do the network work: GetCurrGpsTask runs at start-up and places a
 * marker, GetGpsListTask pages through trip time ranges into the list, and GetGpsDetailTask
 * fetches the points of a chosen trip and draws them as a red line. From their background threads
 * the tasks post toast codes to mHandler, and they change the map or the list only in
 * onPostExecute. Shared fields carry state between them: the query window strStartTime/strEndTime,
 * the paging counters, the selected range in strSelectedHistory and the track in mGeopointList.
 * Two panels share the screen, and isInMap records which one is visible so the back key can return
 * from the list to the map.
 */
package com.zenvarex.etong;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two panels swap in place: rlMain holds the map and llMain the trip list. toMapView and
 * toGpsListView switch them, together with the title and which of the history and select buttons
 * is shown.
 */
public class CarLocation extends MapActivity {
    
    private Context mContext;
    private BMapApiApp mApp;
    private MapView mMapView;
    private ListView mListView;
    /**
     * Backing data of mListAdapter. Each entry maps "key" to the label shown in the row and
     * "value" to the raw "min|max" seconds handed to GetGpsDetailTask. Rows are appended page by
     * page and are cleared only when a new query is confirmed.
     */
    private ArrayList<Map<String, String>> mGpsList;
    
    /**
     * Used both to turn the server's record total into a page count and as the threshold below
     * which the footer button is hidden.
     */
    private static final int COUNT = 15;        // 每页显示的记录条数
    /**
     * Written in doInBackground and read in onPostExecute; it holds points already converted to
     * Baidu coordinates, in microdegrees.
     */
    private ArrayList<GeoPoint> mGeopointList;    // 车辆详细轨迹
    /**
     * Stays at the placeholder set in init until a current-position reply with usable coordinates
     * arrives; the current-position button and GetCurrGpsTask both draw whatever it holds.
     */
    private GeoPoint mCurrGeoPoint;             // 车辆当前位置
    
    private MapController mMapController;
    
    private RelativeLayout rlMain;
    private LinearLayout llMain;

    private SimpleAdapter mListAdapter;
    private Button mBtnGetMore, mBtnCurrPos, mBtnHistory, mBtnSelect;
    private TextView mTxtTitle;
    
    private View mFrameGetMore;
    /**
     * Row labels use the full date and time for the start and only hour and minute for the end, so
     * a row reads as a start stamp, then " - ", then the end time.
     */
    private SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Set on the first history-button press and never cleared, so later presses show the list as
     * it stands, which the select dialog may have refilled in the meantime.
     */
    private boolean isHistoryGot = false;    // 历史轨迹是否已经获取,防止重复进行网络请求
    
    private static final String TAG = "=== CarLocation ===";
    
    ///////////////////////////////////////////// 用于日期选择 ////////////////////////////////////////////////////////
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * Id of the button that opened the date picker, recorded before the dialog opens so the shared
     * date listener knows which bound to fill.
     */
    private int timeId = 0;
    // 默认起始时间是1970年1月1日00:00:00, 结束时间为当前时刻
    private String strStartTime = "1";
    /**
     * Computed once when the activity is created, in whole seconds since the epoch; it changes
     * only when the user picks an end date.
     */
    private String strEndTime = "" + (System.currentTimeMillis() / 1000);
    ///////////////////////////////////////////// 用于日期选择 ////////////////////////////////////////////////////////
    
    private int mTotal = 0;
    /**
     * Starting value before any page arrives; the first successful list reply overwrites it.
     */
    private int mTotalPage = 10;
    /**
     * Page number sent with the next list request, starting at 1.
     */
    private int mCurrPage = 1;
    
    /**
     * Each code maps to one toast string in mHandler. The tasks send them with sendEmptyMessage,
     * so no payload travels with them.
     */
    private static final int MSG_NETWORK_ERROR      = 100;              // 网络错误
    private static final int MSG_TEXT_IS_EMPTY      = 101;              // 输入无效
    private static final int MSG_GET_GPSLIST_FAILED = 102;              // 获取位置信息列表失败
    private static final int MSG_GET_GPSLIST_NODATA = 103;              // 未获取到位置信息
    private static final int MSG_GET_GPSDETAIL_FAILED = 104;            // 获取轨迹详细信息失败
    private static final int MSG_GET_GPSDETAIL_NODATA = 105;            // 未获取到轨迹信息
    private static final int MSG_GET_CURRPOS_FAILED   = 106;            // 获取当前位置失败
    private static final int MSG_GET_CURRPOS_NODATA   = 107;            // 未获取到当前位置
    
    private String strSelectedHistory;  // 存放当前选择的history的时间，格式为t1|t2
    
    /**
     * Created along with the activity on the main thread, so messages sent from the tasks'
     * background threads are handled there and the toasts are shown from the UI thread.
     */
    private Handler mHandler = new Handler() {   
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {            
            case MSG_NETWORK_ERROR:
                Utils.showShortToast(mContext, R.string.app_network_error);
                break;
            case MSG_TEXT_IS_EMPTY:
                Utils.showShortToast(mContext, R.string.login_text_notnull);
                break;
            case MSG_GET_GPSLIST_FAILED:
                Utils.showShortToast(mContext, R.string.location_gpslist_failed);
                break;
            case MSG_GET_GPSLIST_NODATA:
                Utils.showShortToast(mContext, R.string.location_gpslist_nodata);
                break;
            case MSG_GET_GPSDETAIL_FAILED:
                Utils.showShortToast(mContext, R.string.location_gpsdetail_failed);
                break;
            case MSG_GET_GPSDETAIL_NODATA:
                Utils.showShortToast(mContext, R.string.location_gpsdetail_nodata);
                break;
            case MSG_GET_CURRPOS_FAILED:
                Utils.showShortToast(mContext, R.string.location_currpos_failed);
                break;
            case MSG_GET_CURRPOS_NODATA:
                Utils.showShortToast(mContext, R.string.location_currpos_nodata);
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate() >>>>>");
        super.onCreate(savedInstanceState);

        // The layout is set first because initViews finds every widget by id in it. init runs
        // before initViews, which centres the map on the position that init assigns.
        setContentView(R.layout.layout_car_location);
        
        init();
        initViews();
    }

    /**
     * 初始化
     */
    private void init()
    {
        mContext = this;
        
        // 获取application实例
        mApp = (BMapApiApp)getApplication();
        // The map manager lives on the application object and is created only once, so returning
        // to this activity reuses it. onResume and onPause start and stop that same instance.
        if (mApp.mBMapMan == null) {
            mApp.mBMapMan = new BMapManager(getApplication());
            mApp.mBMapMan.init(mApp.mStrKey, null);
        }       
        // 初始化Mapview
        super.initMapActivity(mApp.mBMapMan);
        
        mCurrGeoPoint = new GeoPoint(39915000, 116404000);  // 先给车辆当前位置赋一个初始值
        mGeopointList = new ArrayList<GeoPoint>();    // 轨迹
    }
    
    /**
     * 初始化界面组件
     */
    private void initViews()
    {        
        // One progress dialog is shared by all three tasks; each sets its own message view when it
        // shows it.
        mProgressDialog = new ProgressDialog(mContext);
        
        llMain = (LinearLayout)findViewById(R.id.llMain);
        rlMain = (RelativeLayout)findViewById(R.id.rlMain);
        
        // "获取更多"Button
        mFrameGetMore = getLayoutInflater().inflate(R.layout.item_layout_location_getmore, null);
        mBtnGetMore = (Button)mFrameGetMore.findViewById(R.id.btnGetMore);
        
        mBtnCurrPos = (Button)findViewById(R.id.btnCurrPos); // 当前位置
        
        mMapView = (MapView)findViewById(R.id.bmapsView);
        
        // 显示地图缩放工具条
        mMapView.setBuiltInZoomControls(true);
        // 如果要在overlay绘制的时候即时刷新，需要调用这个接口。否则地图缩放的时候，overlay不会立即刷新。
        mMapView.setDrawOverlayWhenZooming(true);
        mMapView.removeViewAt(1);
        
        Log.d(TAG, "zoomlevel = " + mMapView.getMaxZoomLevel());
        
        mMapController = mMapView.getController();
        // Until GetCurrGpsTask finishes, the map is centred on the placeholder position.
        mMapController.setCenter(mCurrGeoPoint);
        
        // 标题，历史按钮和查询按钮
        mTxtTitle = (TextView)findViewById(R.id.txtTitle);
        mBtnHistory = (Button)findViewById(R.id.btnHistory);
        mBtnSelect = (Button)findViewById(R.id.btnSelect);
        
        /////////////////////////////////////////位置信息列表/////////////////////////////////////////////////////
        mListView = (ListView)findViewById(R.id.listTime);        
        // The footer is added before setAdapter, which older Android versions require; it keeps
        // the get-more button below the last history row.
        mListView.addFooterView(mFrameGetMore);
        mGpsList = new ArrayList<Map<String, String>>();
        // Only the "key" string of each row is bound, into txtTime; "value" is carried along
        // unseen for the click handler.
        mListAdapter = new SimpleAdapter(this, 
                mGpsList, 
                R.layout.item_layout_location_list,
                new String[]{"key"},
                new int[]{R.id.txtTime});
        mListView.setAdapter(mListAdapter);
        // 点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
                // position indexes mGpsList directly, as the list has no header views; the stored
                // "min|max" string becomes the range that GetGpsDetailTask will fetch.
                strSelectedHistory = mGpsList.get(position).get("value");  
                Log.d(TAG, "selected item : " + strSelectedHistory);
                // The map panel is shown before the fetch starts, so the track appears there when
                // the task finishes.
                toMapView();
                new GetGpsDetailTask().execute();
            }           
        });
        /////////////////////////////////////////////////////////////////////////////////////////////////
        
        new GetCurrGpsTask().execute();
    }
    
    /**
     * 获取更多点击事件
     * 
     * @param v
     */
    public void onGetMore(View v)
    {
        // Requests mCurrPage, which the last successful list reply set to the page after the one
        // it carried, so each press appends the next page.
        new GetGpsListTask().execute();
    }
    
    /**
     * 返回按钮点击事件
     * 
     * @param v
     */
    public void onBtnBack(View v)
    {
        onBackPressed();
    }
    
    /**
     * 历史按钮点击事件
     * 
     * @param v
     */
    public void onBtnHistory(View v)
    {
        toGpsListView();
        
        // 如果该历史轨迹信息没有获取过，但由于可能又点击了查询，而修改了listview
        if (!isHistoryGot) {
            new GetGpsListTask().execute();
        }
        isHistoryGot = true;
    }
    
    /**
     * 当前位置按钮点击事件
     * 
     * @param v
     */
    public void onBtnCurrPos(View v)
    {
        // Clearing first removes any drawn track, so only the current-position marker remains.
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(new MyCurrOverlay(mCurrGeoPoint));   // 标记当前位置
        mMapController.setCenter(mCurrGeoPoint);
        mMapController.setZoom(14);

        mMapView.invalidate();
    }
    
    /**
     * 查询按钮点击事件
     * 
     * @param v
     */
    public void onBtnSelect(View v)
    {
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_layout_location_select, null);
        final Button btnStart = (Button)dialogView.findViewById(R.id.btnStartTime);
        final Button btnEnd   = (Button)dialogView.findViewById(R.id.btnEndTime);
        
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A fresh Calendar each time makes the picker open on today's date and drops any
                // day added for an earlier end date.
                mCalendar = Calendar.getInstance();                

                timeId = v.getId();     // 通过View的id确定选择的是开始时间还是结束时间
                Dialog dateDialog = new DatePickerDialog(mContext, 
                        new DatePickerDialog.OnDateSetListener() {                    
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth)
                    {
                        if (timeId == R.id.btnStartTime) {
                            // monthOfYear is zero-based like Calendar.MONTH, so it goes to set
                            // unchanged and only the label adds 1.
                            btnStart.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);                  
                            mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);    // 注意这里取0点0分0秒
                            // set does not clear MILLISECOND, which still holds the value from
                            // getInstance. Integer division by 1000 drops it, so the result is
                            // exactly midnight in seconds.
                            strStartTime = "" + mCalendar.getTimeInMillis() / 1000;
                            Log.d(TAG, "startTime = " + strStartTime);
                        } else if (timeId == R.id.btnEndTime){
                            btnEnd.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
                            mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);    // 注意这里取0点0分0秒
                            mCalendar.add(Calendar.DATE, 1);    // 将日期增加一天（到第二天利于查询）
                            // With the day added, the end bound is the following midnight. Picking
                            // the same day for start and end therefore gives a window that covers
                            // that whole day, normally 86400 seconds.
                            strEndTime = "" + mCalendar.getTimeInMillis() / 1000;
                            Log.d(TAG, "endTime = " + strEndTime);
                        }
                    }
                },
                mCalendar.get(Calendar.YEAR), 
                mCalendar.get(Calendar.MONTH), 
                mCalendar.get(Calendar.DAY_OF_MONTH));
                dateDialog.show();
            }           
        };
        // Both buttons share one listener, and timeId tells them apart.
        btnStart.setOnClickListener(clickListener);
        btnEnd.setOnClickListener(clickListener);       
        
        new MyZoneAlert.Builder(mContext)
                       .setTitle(R.string.location_select_title)
                       .setContentView(dialogView)
                       .setPositiveButton(R.string.main_ok, new DialogInterface.OnClickListener() {                        
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               // Picked dates take effect as soon as they are chosen; OK then
                               // restarts the list from page 1 with the current window.
                               mCurrPage = 1; // 重置页号
                               mGpsList.clear();    // 清空已查询的结果
                               // The adapter is told at once, so the emptied list shows while the
                               // new request runs.
                               mListAdapter.notifyDataSetChanged();
                               dialog.dismiss();
                               new GetGpsListTask().execute();
                           }
                       })
                       .setNegativeButton(R.string.main_cancel, new DialogInterface.OnClickListener() {                        
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               dialog.dismiss();
                           }
                       })
                       .show();
    }
    
    /**
     * 切换到列表界面
     */
    private void toGpsListView()
    {
        rlMain.setVisibility(View.INVISIBLE);
        llMain.setVisibility(View.VISIBLE);
        
        mBtnHistory.setVisibility(View.INVISIBLE);
        mBtnSelect.setVisibility(View.VISIBLE);
        
        mTxtTitle.setText(R.string.location_history);        
        isInMap = false;
    }
    
    /**
     * 切换到地图界面
     */
    private void toMapView()
    {
        rlMain.setVisibility(View.VISIBLE);
        llMain.setVisibility(View.INVISIBLE);
        
        mBtnHistory.setVisibility(View.VISIBLE);
        mBtnSelect.setVisibility(View.INVISIBLE);
        
        mTxtTitle.setText(R.string.home_car_location);
        
        isInMap = true;
    }
    
    /**
     * True at start because the map panel is the first one shown; only toGpsListView sets it to
     * false.
     */
    private boolean isInMap = true;    // 标识是否在地图界面，用于监听按钮的处理
    
    @Override
    public void onBackPressed()
    {
        // On the map panel, back leaves the activity; on the list panel it only switches back to
        // the map.
        if (isInMap) {
            super.onBackPressed();
        } else {
            toMapView();    // 不在地图界面时返回到地图界面
        }
    }
    
    @Override
    protected void onResume() {
        Log.e(TAG, "onResume() >>>>>");
        super.onResume();
        
        if (mApp.mBMapMan != null) {
            // The shared map manager runs only while this activity is in the foreground; onPause
            // stops it again.
            mApp.mBMapMan.start();
        }
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause() >>>>>");
        super.onPause();

        // 在此处调用BMapManager的stop()
        if (mApp.mBMapMan != null) {
            mApp.mBMapMan.stop();
        }
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy() >>>>>");
        super.onDestroy();
        // A task may still be showing the shared progress dialog when the activity goes away, so
        // it is dismissed here.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this method; no driving route is shown, so it returns false.
        return false;
    }
    
    /**
     * 刷新列表
     */
    private void refreshListView()
    {
        Log.d(TAG, "mCurrPage = " + mCurrPage);
        
        // Fewer than COUNT entries in total means nothing more will be loaded, so the footer
        // button is hidden.
        if (mListAdapter.getCount() < COUNT) {
            mBtnGetMore.setVisibility(View.GONE);
        } else {
            // mCurrPage is the page the next GetGpsListTask asks for; it advances only when a page
            // arrived. The count checked is the whole accumulated list, not just the rows of the
            // last response.
            if (mCurrPage > mTotalPage) {
                // With a total of 40 (3 pages), mCurrPage is 3 after page 2 arrives and the button
                // stays visible; after page 3 it is 4, so the button hides.
                mBtnGetMore.setVisibility(View.GONE);
            } else {
                mBtnGetMore.setVisibility(View.VISIBLE);
            }
        }
        
        // Notifying after the footer update redraws the rows that onPostExecute has just appended.
        mListAdapter.notifyDataSetChanged();
    }
    
    /// --------------------------------------------- 位置信息的异步任务 --------------------------------------------- ///
    private class GetGpsListTask extends AsyncTask<Void, Void, Void> {
        // Rows read in the background; onPostExecute adds them to the list the adapter shows.
        private ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        @Override
        protected void onPreExecute()
        {
            Log.d("GetGpsListTask", "onPreExecute() >>>>>");
            super.onPreExecute();
            // The dialog is shown before its content is replaced, because the first show builds
            // its default content, which would overwrite a view set earlier.
            mProgressDialog.show();

            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
            TextView textView = (TextView)dialogView.findViewById(R.id.message);
            textView.setText(R.string.location_getting_gpslist);
            
            mProgressDialog.setContentView(dialogView);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Log.d("GetGpsListTask", "onPostExecute() >>>>>");
            super.onPostExecute(result);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            
            // Rows are merged here on the main thread rather than in doInBackground, so the
            // adapter's data changes only on the thread that draws it. On any failure rows is
            // empty and the list stays as it was.
            mGpsList.addAll(rows);
            refreshListView();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Log.d("GetGpsListTask", "doInBackground() >>>>>");
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("token", Constants.token);
            hash.put("stime", strStartTime);
            hash.put("etime", strEndTime);
            // The page number is read once into this map; the catch block restores mCurrPage from
            // the same string.
            hash.put("page", String.valueOf(mCurrPage));
            
            String jsonStr = HttpImpl.httpPost(Constants.GPSLIST_URL, hash);
            
            // HttpImpl.httpPost reports a transport failure as Constants.RET_NETWORK_ERROR.
            // Any other text is parsed as JSON, and a parse failure is reported as a failed request
            // that adds no rows.
            if (jsonStr.equals(Constants.RET_NETWORK_ERROR)) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // A missing or non-boolean success field counts as failure and falls through
                    // to the errcode branch.
                    if (jsonObj.optBoolean("success", false)) {
                        jsonObj = jsonObj.getJSONObject("data");
                        // The next page is the one after the page the server sent back. Every
                        // successful response recomputes the total and the page count.
                        mCurrPage = jsonObj.getInt("page") + 1;
                        mTotal = jsonObj.getInt("total");
                        // Page count is derived from the record total at 15 per page, rounded up.
                        // For example, a total of 40 gives 3 pages and a total of 30 gives 2.
                        mTotalPage = (mTotal + COUNT - 1) / COUNT;
                        Log.e(TAG, mCurrPage + ", " + mTotal + ", " + mTotalPage);
                        
                        JSONArray jsonArr = jsonObj.getJSONArray("rows");                   
                        for (int i = 0; i < jsonArr.length(); ++i) {
                            jsonObj = jsonArr.getJSONObject(i);
                            // A JSON null comes back from optString as the text "null" and an
                            // absent field as the default "", so both forms are rejected before
                            // parsing.
                            String minTime = jsonObj.optString("mintime", "");
                            String maxTime = jsonObj.optString("maxtime", "");
                            if (!minTime.equals("null") && !maxTime.equals("null") && 
                                !minTime.equals("") && !maxTime.equals("")) {
                                
                                HashMap<String, String> map = new HashMap<String, String>();                            
                                // The times are seconds since the epoch; multiplying by 1000 gives
                                // the milliseconds Date expects. A time that fails to parse throws
                                // NumberFormatException, which the catch turns into a failed page.
                                map.put("key", mDateTimeFormat.format(new Date(Long.parseLong(minTime) * 1000)) + 
                                               " - " + 
                                               mTimeFormat.format(new Date(Long.parseLong(maxTime) * 1000)));
                                // value keeps the raw seconds joined by "|", which
                                // GetGpsDetailTask splits back into mintime and maxtime.
                                map.put("value", minTime + "|" + maxTime);
                                
                                rows.add(map);
                            }
                        }
                    } else {
                        // errcode "0601" is reported as no data; any other failure, including a
                        // missing errcode that optString returns as "", gets the generic failure
                        // toast.
                        if (jsonObj.optString("errcode").equals("0601")) {
                            mHandler.sendEmptyMessage(MSG_GET_GPSLIST_NODATA);
                        } else {
                            mHandler.sendEmptyMessage(MSG_GET_GPSLIST_FAILED);
                        }                                
                    }
                } catch (JSONException | NumberFormatException e) {
                    Log.d(TAG, "GetGpsListTask() >>>>> JSONException()");
                    // A page that can't be read whole adds none of its rows and is asked for again.
                    rows.clear();
                    // getInt may already have advanced mCurrPage before a later field failed, so
                    // it is set back to the page that was sent.
                    mCurrPage = Integer.parseInt(hash.get("page"));
                    mHandler.sendEmptyMessage(MSG_GET_GPSLIST_FAILED);
                }
            }
            
            return null;
        }
    }
    
    /**
     * 获取历史位置详细信息的异步任务
     */
    private class GetGpsDetailTask extends AsyncTask<Void, Void, Void> {
        /**
         * Bounds of the fetched track in microdegrees. They belong to this task, so each fetch
         * starts from zero and takes its first valid point as the starting value.
         */
        private int maxLat = 0, minLat = 0, maxLng = 0, minLng = 0;
        
        @Override
        protected void onPreExecute()
        {
            Log.d("GetGpsDetailTask", "onPreExecute() >>>>>");
            super.onPreExecute();
            mProgressDialog.show();
            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
            TextView textView = (TextView)dialogView.findViewById(R.id.message);
            textView.setText(R.string.location_getting_gpsdetail);
            mProgressDialog.setContentView(dialogView);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Log.d("GetGpsDetailTask", "onPostExecute() >>>>>");
            super.onPostExecute(result);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            
            Log.e("GetGpsDetailTask", "size = " + mGeopointList.size());
            
            // An empty track leaves the map untouched: a drawn MyDetailOverlay keeps the list it was
            // given, and no overlay gets an empty one.
            if (mGeopointList.size() > 0) {
                // The overlays are cleared so that the current-position marker and any earlier
                // track are replaced by this track alone.
                mMapView.getOverlays().clear();
                mMapView.getOverlays().add(new MyDetailOverlay(mGeopointList));
                
                // The centre is the midpoint of the bounds: for latitudes 39900000 to 39930000 it
                // is 39915000, and a latitude span of 30000 is passed to zoomToSpan.
                mMapController.setCenter(new GeoPoint((minLat + maxLat) / 2, (minLng + maxLng) / 2)); //取区域中心
                mMapController.zoomToSpan(maxLat - minLat, maxLng - minLng);
                
                int zoomLevel = mMapView.getZoomLevel();
                if (zoomLevel > 1) { // 如果zoomToSpan后的级别大于1，则自动zoomOut一次
                    Log.d(TAG, "the zoom level > 1   | level =  " + zoomLevel);
                    // One step out shows a wider area than the track's own span, so its ends do
                    // not sit at the screen edge.
                    mMapController.setZoom(zoomLevel - 1);
                }
                
                mMapView.invalidate();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Log.d("GetGpsDetailTask", "doInBackground() >>>>>");
            // Each fetch starts a new list, so after a failure it is empty and the map keeps the
            // track it shows, instead of the old points getting this task's bounds.
            mGeopointList = new ArrayList<GeoPoint>();
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("token", Constants.token);
            // split takes a regular expression, and a bare "|" means alternation, so it is
            // escaped; a value "a|b" yields mintime a and maxtime b.
            hash.put("mintime", strSelectedHistory.split("\\|")[0]);
            hash.put("maxtime", strSelectedHistory.split("\\|")[1]);
            Log.e("GetGpsDetailTask", strSelectedHistory.split("\\|")[0] + "--" + strSelectedHistory.split("\\|")[1]);
            String jsonStr = HttpImpl.httpPost(Constants.GPSDETAIL_URL, hash);
            
            if (jsonStr.equals(Constants.RET_NETWORK_ERROR)) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            } else {                
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    if (jsonObj.optBoolean("success", false)) {
                        // Here data is an array of points, unlike the list reply, where it is an
                        // object.
                        JSONArray jsonArr = jsonObj.getJSONArray("data");
                        
                        // A successful reply with no usable points leaves the list empty and sends
                        // no message, so the map simply stays as it was.
                        for (int i = 0; i < jsonArr.length(); ++i) {
                            jsonObj = jsonArr.getJSONObject(i);
                            String lat = jsonObj.optString("lat", "");
                            String lng = jsonObj.optString("lng", "");
                            
                            if (!lat.equals("null") && !lng.equals("null") && // str equals null!!!
                                !lat.equals("") && !lng.equals("")) {
                                
                                // Degrees are scaled to the integer microdegrees GeoPoint holds;
                                // for example, 1.5 becomes 1500000, and the cast drops any
                                // fraction below one microdegree.
                                GeoPoint point = new GeoPoint(
                                        (int)(Double.parseDouble(lat) * 1E6),
                                        (int)(Double.parseDouble(lng) * 1E6));
                                
                                Log.e(TAG, "before convert");
                                Log.e(TAG, point.getLatitudeE6() + " , " + point.getLongitudeE6());
                                
                                // 将GPS设备采集的原始GPS坐标转换成百度坐标系
                                point = CoordinateConvert.fromWgs84ToBaidu(point);
                                // 返回的GeoPoint是base64编码，直接显示需要用decode解码
                                point = CoordinateConvert.bundleDecode(point);
                                
                                Log.e(TAG, "after convert");
                                Log.e(TAG, point.getLatitudeE6() + " , " + point.getLongitudeE6());
                                
                                // Bounds use the converted point, so they match the coordinates
                                // the overlay draws.
                                int currLat = point.getLatitudeE6();
                                int currLng = point.getLongitudeE6();
                                
                                mGeopointList.add(point);
                                
                                // 计算最大及最小经纬度，以第一个有效点为初始值
                                if (mGeopointList.size() == 1) {
                                    minLat = maxLat = currLat;
                                    minLng = maxLng = currLng;
                                } else {
                                    if (currLng < minLng) {
                                        minLng = currLng;
                                    }
                                    if (currLng > maxLng) {
                                        maxLng = currLng;
                                    }
                                    
                                    if (currLat < minLat) {
                                        minLat = currLat;                                        
                                    }
                                    if (currLat > maxLat) {                                        
                                        maxLat = currLat;
                                    }
                                }
                            }
                        }             
                    } else {
                        if (jsonObj.optString("errcode").equals("0601")) {
                            mHandler.sendEmptyMessage(MSG_GET_GPSDETAIL_NODATA);
                        } else {
                            mHandler.sendEmptyMessage(MSG_GET_GPSDETAIL_FAILED);
                        }                        
                    }
                } catch (JSONException | NumberFormatException e) {
                    Log.d(TAG, "GetGpsListTask() >>>>> JSONException()");
                    // A track that can't be read whole draws none of its points.
                    mGeopointList = new ArrayList<GeoPoint>();
                    mHandler.sendEmptyMessage(MSG_GET_GPSDETAIL_FAILED);
                } 
            }
            
            return null;
        }
    }
    
    /**
     * 获取当前位置信息的异步任务
     */
    private class GetCurrGpsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute()
        {
            Log.d("GetCurrGpsTask", "onPreExecute() >>>>>");
            super.onPreExecute();
            // Same order as the other tasks: show first, then replace the content.
            mProgressDialog.show();
            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
            TextView textView = (TextView)dialogView.findViewById(R.id.message);
            textView.setText(R.string.location_getting_currpos);
            mProgressDialog.setContentView(dialogView);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Log.d("GetCurrGpsTask", "onPostExecute() >>>>>");
            super.onPostExecute(result);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // This runs whether or not the request succeeded; on failure mCurrGeoPoint keeps its
            // previous value, which at start-up is the placeholder from init.
            mMapView.getOverlays().clear();
            mMapView.getOverlays().add(new MyCurrOverlay(mCurrGeoPoint));   // 标记当前位置
            mMapController.setCenter(mCurrGeoPoint);
            mMapController.setZoom(14);
            mMapView.invalidate();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Log.d("GetCurrGpsTask", "doInBackground() >>>>>");
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("token", Constants.token);
            
            String jsonStr = HttpImpl.httpPost(Constants.CURRGPS_URL, hash);
            
            if (jsonStr.equals(Constants.RET_NETWORK_ERROR)) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Without a default, optBoolean treats a missing success field as false.
                    if (jsonObj.optBoolean("success")) {
                        jsonObj = jsonObj.getJSONObject("data");
                        // getString throws when lat or lng is absent, and the catch reports that
                        // as a failed current-position request. A JSON null reads as "null" and is
                        // skipped, which keeps the old position.
                        String lat = jsonObj.getString("lat");
                        String lng = jsonObj.getString("lng");
                        
                        Log.e(TAG, lat + ", " + lng);
                        
                        if (!lat.equals("null") && !lat.equals("") &&
                            !lng.equals("null") && !lng.equals("")) {
                            
                            GeoPoint point = new GeoPoint(
                                    (int)(Double.parseDouble(lat) * 1E6),
                                    (int)(Double.parseDouble(lng) * 1E6));
                            
                            // Converted the same way as track points, so the marker and a drawn
                            // track share one coordinate system.
                            point = CoordinateConvert.fromWgs84ToBaidu(point);
                            mCurrGeoPoint = CoordinateConvert.bundleDecode(point);
                            
                            Log.e(TAG, "curr pos");
                            Log.e(TAG, mCurrGeoPoint.getLatitudeE6() + " , " + mCurrGeoPoint.getLongitudeE6());
                        }                        
                    } else {
                        if (jsonObj.optString("errcode").equals("0601")) {
                            mHandler.sendEmptyMessage(MSG_GET_CURRPOS_NODATA);
                        } else {
                            mHandler.sendEmptyMessage(MSG_GET_CURRPOS_FAILED);
                        }    
                    }
                } catch (JSONException | NumberFormatException e) {
                    Log.d(TAG, "GetGpsListTask() >>>>> JSONException()");
                    mHandler.sendEmptyMessage(MSG_GET_CURRPOS_FAILED);
                } 
            }
            
            return null;
        }
    }
    
    
    /**
     * 重写Overlay， 用来绘制当前位置
     */
    private class MyCurrOverlay extends Overlay {
        private GeoPoint mGeoPoint;
        
        public MyCurrOverlay(GeoPoint _geoPoint)
        {
            mGeoPoint = _geoPoint;
        }
        
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow)
        {        
            super.draw(canvas, mapView, shadow);
            Point screenPoint = new Point();
            // The screen position is computed afresh on every draw, so the marker follows panning
            // and zooming.
            mapView.getProjection().toPixels(mGeoPoint, screenPoint);
            
            Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.location_pos);
            // The start and end markers of the track use the same offsets from their projected
            // points.
            canvas.drawBitmap(marker, screenPoint.x - 19, screenPoint.y - 46, null);
        }        
    }
    
    /**
     * 绘制历史轨迹
     */
    private class MyDetailOverlay extends Overlay {
        private ArrayList<GeoPoint> geoList;
        
        /**
         * This keeps the same list object, not a copy. Each answer fills a new mGeopointList, so
         * this list keeps the track it was given.
         */
        public MyDetailOverlay(ArrayList<GeoPoint> _geoList)
        {
            geoList = _geoList;
        }
        
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow)
        {
            Log.d("MyOverlay", "draw() >>>>>");
            super.draw(canvas, mapView, shadow);
            
            // Stroke style draws only the line through the points, not a filled shape closed by
            // the path.
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE );
            paint.setStrokeWidth(3);
            paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            
            Projection prj = mapView.getProjection();
            Path path = new Path();
            Point screenPoint = new Point();    // 屏幕坐标
            
            // The list is never empty here, because the only place that builds this overlay checks
            // its size first.
            prj.toPixels(geoList.get(0), screenPoint);
            path.moveTo(screenPoint.x, screenPoint.y);
            Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.location_from);
            canvas.drawBitmap(marker, screenPoint.x - 19, screenPoint.y - 46, null);
                        
            // After the loop, screenPoint holds the last point, which is where the end marker
            // goes; with a single point both markers land on the same spot and the path is only a
            // move.
            for (int i = 1; i < geoList.size(); ++i) {
                prj.toPixels(geoList.get(i), screenPoint);
                path.lineTo(screenPoint.x, screenPoint.y);
            }
            
            marker = BitmapFactory.decodeResource(getResources(), R.drawable.location_to);
            canvas.drawBitmap(marker, screenPoint.x - 19, screenPoint.y - 46, null);
            
            // The path is drawn after the markers, so the red line lies on top of them.
            canvas.drawPath(path, paint);
        }
        
    }
}
