/*
 * Lists reminders from the application-wide noticeArrayList and lets the user act on the tapped
 * one through a bar of four buttons. Tapping a row stores its index in mCurrPosition and shows the
 * bar. "Known" switches that reminder off in a per-service preference file and reports a tag to
 * the notice endpoint; the edit is committed only if the server reports success. "Next time"
 * stores a spacing value and commits at once, "Delete" only removes the entry from the list, and
 * "Cancel" hides the bar. The first three also remove the entry and refresh the adapter.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvarex.etong.items.Notice;
import com.zenvarex.etong.items.NoticeAdapter;
import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarNotice extends Activity implements View.OnClickListener {

	private static final String TAG = "=== CarNotice ===";
	private static final int MSG_HANDLER1 = 100;
	private static final int MSG_HANDLER2 = 101;

	private ProgressDialog mProgressDialog;
	
	private LinearLayout llOperator;
	private ListView mListView;

	/**
	 * Both handled message codes fall through without action.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_HANDLER1:
				break;

			case MSG_HANDLER2:
				break;
			}
		}
	};
	private Context mContext;
	private BMapApiApp mApp;
	private SharedPreferences mPref;
	private SharedPreferences.Editor mEditor;
	private NoticeAdapter mAdapter;
	
	/**
	 * Index of the last tapped row in mApp.noticeArrayList. It is valid only while the operator
	 * bar is visible.
	 */
	private int mCurrPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() >>>>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_car_notice);
		init();
		initViews();
	}
	
	private void init() {
		Log.d(TAG, "init() >>>>>");
		
		mContext = this;
		mApp = (BMapApiApp)getApplication();
		
		mProgressDialog = new ProgressDialog(mContext);
		
		// The preference file name includes the current service number, so each service keeps
		// separate reminder settings.
		mPref = this.getSharedPreferences("zenvarex_zone_" + Constants.serviceNumber, Activity.MODE_PRIVATE);
		mEditor = mPref.edit();
	}

	private void initViews() {
		Log.d(TAG, "initViews() >>>>>");
		
		mListView = (ListView)findViewById(R.id.listNotice);
		// The adapter and the application share the same list, so removing items from
		// mApp.noticeArrayList followed by notifyDataSetChanged updates the view.
		mAdapter = new NoticeAdapter(mContext, mApp.noticeArrayList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mCurrPosition = position;
				llOperator.setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(R.id.btnNoticeKnown).setOnClickListener(this);
		findViewById(R.id.btnNoticeNextTime).setOnClickListener(this);
		findViewById(R.id.btnNoticeDelete).setOnClickListener(this);
		findViewById(R.id.btnNoticeCancel).setOnClickListener(this);
		
		llOperator = (LinearLayout)findViewById(R.id.llNoticeOperater);
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume() >>>>>");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "onPause() >>>>>");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy() >>>>>");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.e(TAG, "onBackPressed() >>>>>");
		super.onBackPressed();
	}

	public void onBtnBack(View view){
		onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnNoticeKnown:
			// known() and nextTime() read the notice at mCurrPosition, so they must run before the
			// entry is removed. Otherwise they would act on the next notice or go past the end of
			// the list.
			known(mCurrPosition);
			mApp.noticeArrayList.remove(mCurrPosition);
			llOperator.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			break;
			
		case R.id.btnNoticeNextTime:
			nextTime(mCurrPosition);
			mApp.noticeArrayList.remove(mCurrPosition);
			llOperator.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			break;
			
		case R.id.btnNoticeDelete:
			mApp.noticeArrayList.remove(mCurrPosition);
			llOperator.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			break;
			
		case R.id.btnNoticeCancel:
			llOperator.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Reads the notice's type: 1, 2 and 3 each switch off one reminder flag and send the matching
	 * tag with value "2". Any other type changes nothing. The preference change stays pending in
	 * mEditor until SaveTask commits it.
	 */
	private void known(int position){
		Notice notice = mApp.noticeArrayList.get(mCurrPosition);
		int noticeType = notice.getType();
		switch (noticeType) {
		case 1:
			//保养
			mEditor.putBoolean("maintain_enabled", false);
			new SaveTask().execute("maintain_tag", "2");
			break;
			
		case 2:
			//保险
			mEditor.putBoolean("insurance_enabled", false);
			new SaveTask().execute("insurance_tag", "2");
			break;
			
		case 3:
			//检车
			mEditor.putBoolean("check_enabled", false);
			new SaveTask().execute("check_tag", "2");
			break;
		}
	}
	
	/**
	 * Stores a spacing value for the notice's type and commits straight away, with no server call.
	 * Other types commit nothing new.
	 */
	private void nextTime(int position){
		Notice notice = mApp.noticeArrayList.get(mCurrPosition);
		int noticeType = notice.getType();
		switch (noticeType) {
		case 1:
			//保养
			mEditor.putInt("maintian_first_space", 2);
			break;
			
		case 2:
			//保险
			mEditor.putInt("insurance_first_space", 15);
			break;
			
		case 3:
			//检车
			mEditor.putInt("check_first_space", 15);
			break;
		}
		mEditor.commit();
	}
	
	/**
	 * Shows a progress dialog with the app name and dismisses it once the empty background step
	 * completes.
	 */
	private class MyTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.app_name));
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
		}
		
	}
	
	/**
	 * Sends one key/value pair with the token. For example, ("check_tag", "2") posts token and
	 * check_tag=2. Only a reply with success=true causes the pending preference edits to be
	 * committed.
	 */
	private class SaveTask extends AsyncTask<String, Void, Void>{

		private boolean isSuccessed;
		
		@Override
		protected Void doInBackground(String... params) {
			
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("token", Constants.token);
			hash.put(params[0], params[1]);
			
			String result = HttpImpl.httpPost(Constants.NOTICE_URL, hash);
			Log.d(TAG, "result = " + result);
			if(result.equals(Constants.RET_NETWORK_ERROR)){
				Log.d(TAG, "network error");
			}else{
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.optBoolean("success", false)){
						isSuccessed = true;
					}
				} catch (JSONException e) {
					Log.d(TAG, "JSONException() >>>>>");
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On a network error or unparsable reply, isSuccessed stays false, so the toast is
			// shown and the edit made in known() stays uncommitted in mEditor.
			if(isSuccessed){
				mEditor.commit();
			}else{
				Utils.showShortToast(mContext, R.string.service_setnotice_failed);
			}
		}
		
	}

}
