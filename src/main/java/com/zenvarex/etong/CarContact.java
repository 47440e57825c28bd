/*
 * Screen for six saved phone numbers. On open and on refresh it posts the login token to the
 * contact endpoint and fills the edit fields from the reply. Each call button dials its own field.
 * Save asks for confirmation and then posts all six numbers to the same endpoint. ContactTask does
 * the network work off the UI thread: it reads the fields before it starts and writes them back
 * after it ends, while mHandler turns each outcome into a toast. mTels holds the numbers last
 * loaded or saved, and onSave uses it to skip saves that change nothing.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用电话
 */
public class CarContact extends Activity implements View.OnClickListener {
	private static final String TAG = "=== CarContact ===";
	private static final int MSG_REFRESH_SUCCESSED = 100;
	private static final int MSG_REFRESH_FAILED = 101;
	private static final int MSG_NETWORK_ERROR = 102;
	private static final int MSG_SAVE_SUCCESSED = 103;
	private static final int MSG_SAVE_FAILED = 104;

	// 服务器上的字段名：4S店、保险公司、紧急救援、公司、家人、其他
	private static final String[] KEYS = {"tel1", "tel2", "tel3", "tel4", "tel5", "tel6"};
	/**
	 * Index i of KEYS, EDT_IDS and BTN_IDS describes the same entry, so the three arrays must keep
	 * the same length and order. edtTels and mTels are indexed the same way, and mTels is written
	 * with six literal entries, so it must match too.
	 */
	private static final int[] EDT_IDS = {R.id.edt1, R.id.edt2, R.id.edt3, R.id.edt4, R.id.edt5, R.id.edt6};
	private static final int[] BTN_IDS = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6};

	private ProgressDialog mProgressDialog;
	private EditText[] edtTels = new EditText[KEYS.length];
	// 最近一次读取或保存的号码，用来判断是否修改过
	private String[] mTels = {"", "", "", "", "", ""};

	private Context mContext;

	/**
	 * Created with the activity on the main thread, so it runs messages on the main looper.
	 * ContactTask's background code only sends message codes here, and the toasts are then shown
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_SUCCESSED:
				Utils.showShortToast(mContext, R.string.contact_refresh_successed);
				break;
			case MSG_REFRESH_FAILED:
				Utils.showShortToast(mContext, R.string.contact_refresh_failed);
				break;
			case MSG_NETWORK_ERROR:
				Utils.showShortToast(mContext, R.string.app_network_error);
				break;
			case MSG_SAVE_SUCCESSED:
				Utils.showShortToast(mContext, R.string.contact_save_successed);
				break;
			case MSG_SAVE_FAILED:
				Utils.showShortToast(mContext, R.string.contact_save_failed);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() >>>>>");
		setContentView(R.layout.layout_car_contact);
		mContext = this;
		initViews();
	}

	private void initViews() {
		Log.d(TAG, "initViews() >>>>>");

		mProgressDialog = new ProgressDialog(mContext);

		for(int i=0; i<KEYS.length; i++){
			edtTels[i] = (EditText)findViewById(EDT_IDS[i]);
			findViewById(BTN_IDS[i]).setOnClickListener(this);
		}
		findViewById(R.id.btnSave).setOnClickListener(this);

		// The first load starts as soon as the views are bound; its result fills the fields and
		// sets the baseline in mTels.
		new ContactTask(false).execute();
	}

	/**
	 * Public with a single View parameter, the form a layout onClick handler takes; it starts the
	 * same read-only task that runs on open.
	 */
	public void onBtnRefresh(View view){
		new ContactTask(false).execute();
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btnSave){
			onSave();
			return;
		}
		// Each call button is matched to its field by index. A blank field does nothing; otherwise
		// ACTION_CALL dials the trimmed number at once.
		for(int i=0; i<BTN_IDS.length; i++){
			if(view.getId() == BTN_IDS[i]){
				String tel = edtTels[i].getText().toString().trim();
				Log.d(TAG, "onClick() >>> tel = " + tel);
				if(!tel.equals("")){
					startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
				}
			}
		}
	}

	private void onSave(){
		boolean changed = false;
		for(int i=0; i<KEYS.length; i++){
			// Compares the trimmed text with the last loaded or saved value. For example, a field
			// holding " 123 " against a stored "123" counts as unchanged. Before any load succeeds
			// the baseline is empty strings, so any typed number counts as a change.
			if(!edtTels[i].getText().toString().trim().equals(mTels[i])){
				changed = true;
			}
		}
		if(!changed){
			Utils.showShortToast(mContext, R.string.contact_not_changed);
			return;
		}
		MyZoneAlert.Builder builder = new MyZoneAlert.Builder(mContext);
		builder.setTitle(R.string.home_car_contact)
				.setMessage(R.string.contact_save_confirm)
				.setPositiveButton(R.string.main_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissed here because a MyZoneAlert button that has a listener only
						// calls the listener and leaves the dialog open.
						dialog.dismiss();
						new ContactTask(true).execute();
					}
				})
				.setNegativeButton(R.string.main_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	private void showProgress(int stringId){
		mProgressDialog.show();
		// The progress dialog is shown first, and then its content is replaced by the custom
		// layout with the message set to stringId.
		View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
		((TextView)view.findViewById(R.id.message)).setText(stringId);
		mProgressDialog.setContentView(view);
	}

	/**
	 * 读取（save 为 false）或保存常用电话：都提交到 usefultel，成功后的号码作为判断是否修改的依据
	 */
	private class ContactTask extends AsyncTask<Void, Void, Void>{

		/**
		 * True sends the six numbers and false only reads. The mode is fixed per task, so each
		 * instance serves one request.
		 */
		private final boolean save;
		private boolean isSuccessed;
		/**
		 * When saving, this is filled from the fields in onPreExecute on the main thread; when
		 * reading, it is filled from the reply in doInBackground. onPostExecute then copies it
		 * into mTels, so the background thread never touches views.
		 */
		private String[] tels = new String[KEYS.length];

		ContactTask(boolean save){
			this.save = save;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HashMap<String, String> hash = new HashMap<String, String>();
			// The token is always sent. The phone fields are added only when saving, and both
			// modes post to the same URL.
			hash.put("token", Constants.token);
			if(save){
				for(int i=0; i<KEYS.length; i++){
					hash.put(KEYS[i], tels[i]);
				}
			}

			String result = HttpImpl.httpPost(Constants.GET_CONTACT_URL, hash);
			Log.d(TAG, "result = " + result);
			// httpPost reports every failure as this string. The method returns with isSuccessed
			// still false, so onPostExecute only closes the progress dialog.
			if(result.equals(Constants.RET_NETWORK_ERROR)){
				mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
				return null;
			}
			try {
				JSONObject jsonObj = new JSONObject(result);
				// Only success:true counts. A missing or false flag, a body that is not JSON, or a
				// read reply with no data object (getJSONObject throws) all leave isSuccessed
				// false and send the failed message. Example:
				// {"success":true,"data":{"tel1":"110"}} gives tels[0] = "110", and "" for the
				// five missing keys, because optString falls back to an empty string.
				if(jsonObj.optBoolean("success", false)){
					if(!save){
						jsonObj = jsonObj.getJSONObject("data");
						for(int i=0; i<KEYS.length; i++){
							tels[i] = jsonObj.optString(KEYS[i]);
						}
					}
					isSuccessed = true;
				}
			} catch (JSONException e) {
				Log.d(TAG, "JSONException() >>>>>");
			}
			if(isSuccessed){
				mHandler.sendEmptyMessage(save ? MSG_SAVE_SUCCESSED : MSG_REFRESH_SUCCESSED);
			} else {
				mHandler.sendEmptyMessage(save ? MSG_SAVE_FAILED : MSG_REFRESH_FAILED);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(save){
				for(int i=0; i<KEYS.length; i++){
					tels[i] = edtTels[i].getText().toString().trim();
				}
			}
			showProgress(save ? R.string.contact_saving : R.string.contact_refreshing);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			// On success mTels takes the new values, so later saves compare against them. After a
			// read the fields are overwritten; after a save they are left as typed.
			if(isSuccessed){
				for(int i=0; i<KEYS.length; i++){
					mTels[i] = tels[i];
					if(!save){
						edtTels[i].setText(tels[i]);
					}
				}
			}
		}
	}
}
