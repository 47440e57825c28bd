/*
 * Lists saved favourite places (list type 0) and lets the user either open one in the navigation
 * screen or send it to a remote service as a point of interest. onCreate sets the layout and calls
 * initViews, which builds the adapter, wires row taps and then sets up a hidden operator bar with
 * send and cancel buttons. The adapter is given mHandler; message 1 shows the operator bar and
 * message 2 hides it. Sending runs in an AsyncTask that posts the token and the POI string and
 * reports the outcome with a toast.
 */
package com.zenvarex.etong.carnet;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.etong.BMapApiApp;
import com.zenvarex.etong.CarNavi;
import com.zenvarex.etong.R;
import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NaviFavourActivity extends Activity {

    private static final String TAG = "FavourActivity";

    private Context mContext = null;
    private ListView mListView = null;
    /**
     * Built in initViews from the type-0 list and mHandler; the send button reads its selectedPos.
     */
    private HFListAdapter mAdapter = null;

    LinearLayout llOperator;
    BMapApiApp mApp;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_navi_favour);
        mContext = this;
        mApp = (BMapApiApp) getApplication();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // A visible operator bar absorbs the back press and is hidden; when the bar is INVISIBLE
        // or GONE the activity closes as usual.
        if (llOperator.getVisibility() == View.VISIBLE) {
            mHandler.sendEmptyMessage(2);
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        mProgressDialog = new ProgressDialog(this);

        mListView = (ListView) findViewById(R.id.listFavor);
        // mHandler is set by a field initializer, so it already exists when it is passed here,
        // even though it is declared further down.
        mAdapter = new HFListAdapter(mContext, HFListItem.getFHList(mContext,
                0), mHandler);

        mListView.setAdapter(mAdapter);
        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // 清除旧的搜索线路
                        ((BMapApiApp) getApplication()).clearSearchList();
                        // The row's name, city, address and coordinates go to CarNavi with the
                        // favourite search type.
                        Intent i = new Intent(mContext, CarNavi.class);
                        i.putExtra(NaviSearchResultActivity.SEARCH_TYPE, NaviSearchResultActivity.SEARCH_TYPE_FAVOUR);
                        i.putExtra("name", mAdapter.getItem(position).name);
                        i.putExtra("city", mAdapter.getItem(position).city);
                        i.putExtra("addr", mAdapter.getItem(position).addr);
                        i.putExtra("lat", mAdapter.getItem(position).lat);
                        i.putExtra("lon", mAdapter.getItem(position).lon);
                        mContext.startActivity(i);
                    }
                });

        initOperater();
    }

    private void initOperater() {
        llOperator = (LinearLayout) findViewById(R.id.llFavorOperator);

        // Starts hidden; only handler message 1 makes it visible.
        llOperator.setVisibility(View.GONE);

        Button btnNavi = (Button) findViewById(R.id.btnFavorNavi);
        btnNavi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A selectedPos above -1 means a row is chosen; with no choice nothing is sent,
                // but the bar is still hidden.
                if (mAdapter.selectedPos > -1) {
                    HFListItem item = mAdapter.getItem(mAdapter.selectedPos);
                    // Fields are joined as city|name|lon,lat|1|addr; for example city Xian, name
                    // Station, lon 108.9, lat 34.3 and addr Road 1 give
                    // Xian|Station|108.9,34.3|1|Road 1.
                    String strPoi = item.city + "|" + item.name + "|" + item.lon
                            + "," + item.lat + "|1|" + item.addr;
                    Log.d(TAG, "strPoi = " + strPoi);
                    new SendPoiTask().execute(strPoi);
                }
                // INVISIBLE keeps the bar's space in the layout, and onBackPressed treats it as
                // hidden.
                llOperator.setVisibility(View.INVISIBLE);
            }
        });

        Button btnCancel = (Button) llOperator
                .findViewById(R.id.btnFavorCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHandler.sendEmptyMessage(2);
            }
        });
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any what value other than 1 or 2 is ignored.
            switch (msg.what) {
            case 1:
                llOperator.setVisibility(View.VISIBLE);
                break;

            case 2:
                llOperator.setVisibility(View.GONE);
                break;
            }
        };
    };

    private class SendPoiTask extends AsyncTask<String, Void, Void> {

        /**
         * Written on the background thread and read in onPostExecute; each send creates a new
         * task, so this starts false every time.
         */
        private boolean isSuccessed = false;

        @Override
        protected Void doInBackground(String... params) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("token", Constants.token);
            hash.put("poi", params[0]);
            String result = HttpImpl.httpPost(Constants.SENDPOI_URL, hash);
            Log.d(TAG, "result = " + result);
            // RET_NETWORK_ERROR is the failure result from HttpImpl. Any other body that is not JSON
            // ends in the catch and counts as failure.
            if (!result.equals(Constants.RET_NETWORK_ERROR)) {
                try {
                    // optBoolean falls back to false when the key is missing or holds something
                    // that is not true, so only an explicit true marks success.
                    if (new JSONObject(result).optBoolean("success", false)) {
                        isSuccessed = true;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException() >>>>>");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown before its content is replaced, because ProgressDialog builds
            // its own view the first time it is shown and would overwrite a view set earlier.
            mProgressDialog.show();
            View view = LayoutInflater.from(mContext).inflate(
                    R.layout.layout_my_progress, null);
            TextView tvMsg = (TextView) view.findViewById(R.id.message);
            tvMsg.setText(R.string.navi_sending_poi);
            mProgressDialog.setContentView(view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses only a dialog that is still showing, for example when the user has not
            // already cancelled it.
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
