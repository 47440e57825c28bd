/*
 * Shows a car's driving statistics for one of five periods (today, yesterday, week, month, total),
 * fetched from the mileage endpoint and drawn as one summary block followed by one row per trip or
 * period. Each period button sets mState, starts a new MileageTask and highlights itself. The
 * task's background step posts the token and period type, parses the JSON reply into mTotalData
 * and mDataList, and sends toast messages to mHandler; its UI step rebuilds llMain from those
 * fields. Several tasks may run at once, so mTask marks the latest one and only that one's result
 * is drawn.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.etong.items.MileageListLinear;
import com.zenvarex.etong.items.MileageTotalLinear;
import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarMileage extends Activity implements View.OnClickListener {

	private static final String TAG = "=== CarMileage ===";
	/**
	 * Message codes handled by mHandler; each one shows a toast.
	 */
	private static final int MSG_GETMILE_SUCCESSED = 100;
	private static final int MSG_GETMILE_FAILED = 101;
	private static final int MSG_NETWORK_ERROR = 102;
	private static final int MSG_GETMILE_NODATA = 103;

	private ProgressDialog mProgressDialog;
	/**
	 * Set in onPreExecute, so it names the task started last. Older tasks see a mismatch in
	 * onPostExecute and draw nothing.
	 */
	private MileageTask mTask; // 最后一次请求，只有它的结果会显示

	private Button btnToday;
	private Button btnYesterday;
	private Button btnWeek;
	private Button btnMonth;
	private Button btnTotal;

	private LinearLayout llMain;
	private MileageTotalLinear totalLinear;
	private MileageListLinear listLinear;

	/**
	 * Filled by the background step and read in onPostExecute, so it holds the summary from the
	 * most recent successful reply.
	 */
	private TotalData mTotalData;

	private Context mContext;
	/**
	 * These three formats use the device's default time zone, so times shown depend on the phone's
	 * settings.
	 */
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat mMonthFormat = new SimpleDateFormat("yyyy-MM");
	/**
	 * Reused only to compute yesterday's date in onPostExecute, which runs on the UI thread.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Built on the UI thread, so toasts requested from doInBackground are shown on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GETMILE_SUCCESSED:
				Utils.showShortToast(mContext, R.string.mileage_getmile_successed);
				break;
			case MSG_GETMILE_FAILED:
				Utils.showShortToast(mContext, R.string.mileage_getmile_failed);
				break;
			case MSG_NETWORK_ERROR:
				Utils.showShortToast(mContext, R.string.app_network_error);
				break;
			case MSG_GETMILE_NODATA:
				Utils.showShortToast(mContext, R.string.mileage_getmile_nodata);
				break;
			}
		}
	};

	/**
	 * Rows from the most recent successful reply. It is cleared and refilled only on success, so
	 * after a failure it still holds older rows, which are not drawn.
	 */
	private ArrayList<MileageRecord> mDataList = new ArrayList<MileageRecord>();
	/**
	 * The selected period. onPostExecute reads it to choose the date label and the time format of
	 * each row.
	 */
	private enum State{
		TODAY,
		YESTERDAY,
		WEEK,
		MONTH,
		TOTAL
	}
	/**
	 * Matches the toToday() call in initViews, which loads today's data as soon as the screen
	 * opens.
	 */
	private State mState = State.TODAY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() >>>>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_car_mileage);
		init();
		initViews();
	}

	private void init() {
		Log.d(TAG, "init() >>>>>");

		mContext = this;
	}

	private void initViews() {
		Log.d(TAG, "initViews() >>>>>");

		mProgressDialog = new ProgressDialog(mContext);

		btnToday = (Button)findViewById(R.id.btnToady);
		btnYesterday = (Button)findViewById(R.id.btnYesterday);
		btnWeek = (Button)findViewById(R.id.btnWeek);
		btnMonth = (Button)findViewById(R.id.btnMonth);
		btnTotal = (Button)findViewById(R.id.btnTotal);

		btnToday.setOnClickListener(this);
		btnYesterday.setOnClickListener(this);
		btnWeek.setOnClickListener(this);
		btnMonth.setOnClickListener(this);
		btnTotal.setOnClickListener(this);

		llMain = (LinearLayout)findViewById(R.id.llMain);

		toToday();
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
		// The dialog may still be open if a request is pending. Dismissing it keeps its window
		// from outliving the activity.
		if(mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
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

		case R.id.btnToady:
			toToday();
		    break;

		case R.id.btnYesterday:
			toYesterday();
			break;

		case R.id.btnWeek:
			toWeek();
			break;

		case R.id.btnMonth:
			toMonth();
			break;

		case R.id.btnTotal:
			toTotal();
			break;
		}
	}

	private void toToday(){
		// mState is set before the task starts because onPostExecute reads it when the task
		// finishes. Since only the newest task draws, the state and the drawn data agree.
		mState = State.TODAY;
		new MileageTask().execute("today");

		btnToday.setBackgroundResource(R.drawable.service_bg_sel);
		btnYesterday.setBackgroundColor(Color.TRANSPARENT);
		btnWeek.setBackgroundColor(Color.TRANSPARENT);
		btnMonth.setBackgroundColor(Color.TRANSPARENT);
		btnTotal.setBackgroundColor(Color.TRANSPARENT);
	}

	private void toYesterday(){
		mState = State.YESTERDAY;
		new MileageTask().execute("yesterday");

		btnToday.setBackgroundColor(Color.TRANSPARENT);
		btnYesterday.setBackgroundResource(R.drawable.service_bg_sel);
		btnWeek.setBackgroundColor(Color.TRANSPARENT);
		btnMonth.setBackgroundColor(Color.TRANSPARENT);
		btnTotal.setBackgroundColor(Color.TRANSPARENT);
	}

	private void toWeek(){
		mState = State.WEEK;
		new MileageTask().execute("week");

		btnToday.setBackgroundColor(Color.TRANSPARENT);
		btnYesterday.setBackgroundColor(Color.TRANSPARENT);
		btnWeek.setBackgroundResource(R.drawable.service_bg_sel);
		btnMonth.setBackgroundColor(Color.TRANSPARENT);
		btnTotal.setBackgroundColor(Color.TRANSPARENT);
	}

	private void toMonth(){
		mState = State.MONTH;
		new MileageTask().execute("month");

		btnToday.setBackgroundColor(Color.TRANSPARENT);
		btnYesterday.setBackgroundColor(Color.TRANSPARENT);
		btnWeek.setBackgroundColor(Color.TRANSPARENT);
		btnMonth.setBackgroundResource(R.drawable.service_bg_sel);
		btnTotal.setBackgroundColor(Color.TRANSPARENT);
	}

	private void toTotal(){
		mState = State.TOTAL;
		new MileageTask().execute("total");

		btnToday.setBackgroundColor(Color.TRANSPARENT);
		btnYesterday.setBackgroundColor(Color.TRANSPARENT);
		btnWeek.setBackgroundColor(Color.TRANSPARENT);
		btnMonth.setBackgroundColor(Color.TRANSPARENT);
		btnTotal.setBackgroundResource(R.drawable.service_bg_sel);
	}

	/**
	 * Fetches one period's mileage. The parameter is the period type string sent to the server
	 * ("today", "yesterday", "week", "month" or "total").
	 */
	private class MileageTask extends AsyncTask<String, Void, Void>{

		/**
		 * Stays false unless the reply carries success=true. It is reset in the catch block
		 * because it is set to true before the data fields are parsed, and those fields can still
		 * throw.
		 */
		private boolean isSuccessed;

		@Override
		protected Void doInBackground(String... params) {
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("token", Constants.token);
			hash.put("type", params[0]);

			String result = HttpImpl.httpPost(Constants.MILEAGE_URL, hash);
			Log.d(TAG, "result = " + result);
			// A network failure is signalled by the special string Constants.RET_NETWORK_ERROR
			// rather than by an exception, so it is checked before any JSON parsing.
			if(result.equals(Constants.RET_NETWORK_ERROR)){
				mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.optBoolean("success", false)){
						isSuccessed = true;
						// getJSONObject and getJSONArray throw if "data", "totaldata" or
						// "datalist" is missing. In that case control jumps to the catch block and
						// the failure toast is shown.
						jsonObj = jsonObj.getJSONObject("data");
						JSONObject totalObj = jsonObj.getJSONObject("totaldata");
						JSONArray arrayObj = jsonObj.getJSONArray("datalist");
						mTotalData = new TotalData(
								totalObj.optString("totalmileage"),
								totalObj.optString("maxspeed"),
								totalObj.optString("avgspeed"),
								totalObj.optString("avgoilwear"),
								totalObj.optString("totaloil"),
								totalObj.optString("duration"),
								totalObj.optString("totalaccelerate"),
								totalObj.optString("totalmoderate"));
						// The list is cleared here, inside the success branch, so a failed reply
						// does not wipe the previous rows.
						mDataList.clear();
						for(int i=0; i<arrayObj.length(); i++){
							jsonObj = arrayObj.getJSONObject(i);
							MileageRecord record = new MileageRecord(
									jsonObj.optString("stime"),
									jsonObj.optString("etime"),
									jsonObj.optString("mileage"),
									jsonObj.optString("maxspeed"),
									jsonObj.optString("oilwear"),
									jsonObj.optString("duration"));
							mDataList.add(record);
						}
					} else {
						String errStr = jsonObj.optString("errcode");
						// "0601": no mileage data for the requested period
						if(errStr.equals("0601")){
							mHandler.sendEmptyMessage(MSG_GETMILE_NODATA);
						} else {
							mHandler.sendEmptyMessage(MSG_GETMILE_FAILED);
						}
					}
				} catch (JSONException e) {
					isSuccessed = false;
					Log.d(TAG, "JSONException() >>>>>");
					mHandler.sendEmptyMessage(MSG_GETMILE_FAILED);
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the latest task is recorded before
			// any earlier task can finish and compare itself.
			mTask = this;
			mProgressDialog.show();
			// The custom layout is set after show(), so it replaces the default content the
			// ProgressDialog puts in place when it is first shown.
			View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
			((TextView)view.findViewById(R.id.message)).setText(R.string.mileage_getting_mileage);
			mProgressDialog.setContentView(view);

			// Old results are cleared as soon as a new request starts, so stale rows are not shown
			// while loading.
			llMain.removeAllViews();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Example: the user taps Week and then Month. If Week's reply arrives after Month's
			// task started, mTask is the Month task, so Week returns here and neither dismisses
			// the dialog nor draws anything.
			if(mTask != this){ // 已有更新的请求
				return;
			}
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			if(isSuccessed){
				totalLinear = new MileageTotalLinear(mContext);
				totalLinear.setTotalMileage(mTotalData.getTotalMileage());
				totalLinear.setMaxSpeed(mTotalData.getMaxSpeed());
				totalLinear.setAvgSpeed(mTotalData.getAvgSpeed());
				totalLinear.setAvgOilWear(mTotalData.getAvgOilWear());
				totalLinear.setTotalOil(mTotalData.getTotalOil());
				totalLinear.setDuration(mTotalData.getDuration());
				totalLinear.setAccelerate(mTotalData.getTotalAccelerate());
				totalLinear.setModerate(mTotalData.getTotalModerate());
				// Only the single-day views show the date label. They also hide the acceleration
				// and deceleration counts.
				if(mState == State.TODAY){
					totalLinear.setTime(mDayFormat.format(new Date()));
					totalLinear.findViewById(R.id.accelerate).setVisibility(View.GONE);
					totalLinear.findViewById(R.id.moderate).setVisibility(View.GONE);
				}else if(mState == State.YESTERDAY){
					// Yesterday's label is today's date minus one calendar day. Calendar.add rolls
					// the month and year, so on the 1st of a month it shows the last day of the
					// previous month.
					calendar.setTimeInMillis(new Date().getTime());
					calendar.add(Calendar.DATE, -1);
					totalLinear.setTime(mDayFormat.format(new Date(calendar.getTimeInMillis())));
					totalLinear.findViewById(R.id.accelerate).setVisibility(View.GONE);
					totalLinear.findViewById(R.id.moderate).setVisibility(View.GONE);
				}
				llMain.addView(totalLinear);

				for(int i=0; i<mDataList.size(); i++){
					MileageRecord record = mDataList.get(i);
					listLinear = new MileageListLinear(mContext);
					listLinear.setMileage(record.getMileage());
					listLinear.setMaxSpeed(record.getMaxSpeed());
					listLinear.setOilWear(record.getOilWear());
					listLinear.setDuration(record.getDuration());
					if(mState == State.TODAY || mState == State.YESTERDAY){
						// stime and etime are second counts, multiplied by 1000L to get the
						// milliseconds Date expects. For example, 3600 becomes 3,600,000 ms. The L
						// keeps the product from overflowing int.
						String startTime = mTimeFormat.format(new Date(Utils.parseLong(record.getStime()) * 1000L));
						String endTime = mTimeFormat.format(new Date(Utils.parseLong(record.getEtime()) * 1000L));
						listLinear.setTime(startTime+"-"+endTime);
					} else if(mState == State.WEEK || mState == State.MONTH){
						listLinear.setTime(mDayFormat.format(new Date(Utils.parseLong(record.getStime()) * 1000L)));
					} else {
						listLinear.setTime(mMonthFormat.format(new Date(Utils.parseLong(record.getStime()) * 1000L)));
					}
					llMain.addView(listLinear);
				}
			}

		}

	}

	/**
	 * Summary fields from "totaldata", kept as the raw strings from the server. Any missing key
	 * becomes an empty string because of optString.
	 */
	private class TotalData{
		String totalmileage;
		String maxspeed;
		String avgspeed;
		String avgoilwear;
		String totaloil;
		String duration;
		String totalaccelerate;
		String totalmoderate;
		public TotalData(String _totalmileage, String _maxspeed, String _avgspeed, String _avgoilwear, String _totaloil, String _duration, String _totalaccelerate, String _totalmoderate){
			this.totalmileage = _totalmileage;
			this.maxspeed = _maxspeed;
			this.avgspeed = _avgspeed;
			this.avgoilwear = _avgoilwear;
			this.totaloil = _totaloil;
			this.duration = _duration;
			this.totalaccelerate = _totalaccelerate;
			this.totalmoderate = _totalmoderate;
		}
		public String getTotalMileage(){
			return totalmileage;
		}
		public String getMaxSpeed(){
			return maxspeed;
		}
		public String getAvgSpeed(){
			return avgspeed;
		}
		public String getAvgOilWear(){
			return avgoilwear;
		}
		public String getTotalOil(){
			return totaloil;
		}
		public String getDuration(){
			return duration;
		}
		public String getTotalAccelerate(){
			return totalaccelerate;
		}
		public String getTotalModerate(){
			return totalmoderate;
		}
	}

	/**
	 * One entry from "datalist". stime and etime are second counts parsed during display, and the
	 * other fields are shown as they arrive.
	 */
	private class MileageRecord{
		String stime;
		String etime;
		String mileage;
		String maxspeed;
		String oilwear;
		String duration;
		public MileageRecord(String _stime, String _etime, String _mileage, String _maxspeed, String _oilwear, String _duration){
			this.stime = _stime;
			this.etime = _etime;
			this.mileage = _mileage;
			this.maxspeed = _maxspeed;
			this.oilwear = _oilwear;
			this.duration = _duration;
		}
		public String getStime(){
			return stime;
		}
		public String getEtime(){
			return etime;
		}
		public String getMileage(){
			return mileage;
		}
		public String getMaxSpeed(){
			return maxspeed;
		}
		public String getOilWear(){
			return oilwear;
		}
		public String getDuration(){
			return duration;
		}
	}

}
