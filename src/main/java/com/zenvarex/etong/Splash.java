/*
 * Shows the splash layout, then always moves on to MainActivity. When the network is up and
 * SharedPreferences "zenvarex_zone" hold a remembered service number and password, LoginTask posts
 * them to Constants.LOGIN_URL in the background. A successful reply stores the token and service
 * number in static Constants fields before MainActivity opens. Otherwise a 3-second delay stands
 * in for the login. init() must run before isAccountValid(), which reads mPref and fills the
 * credential fields that LoginTask sends.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity{

	private static final String TAG = "=== Splash ===";

	private Context mContext;
	private SharedPreferences mPref;
	private String mStrServiceNumber, mStrPassword;
	private boolean isPwdRemembered;

	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.e(TAG, "onCreate() >>>>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_car_splash);

		init();
		
		// The && short-circuits, so the stored credentials are only read when the network is
		// available. Either branch ends by starting MainActivity and finishing this screen.
		if(Utils.isNetworkAvailable(mContext) && isAccountValid()){
			new LoginTask().execute();
		}else{
			Handler handler = new Handler();
			// Fallback path: wait 3000 ms, then continue unless the user already left with Back,
			// which makes isFinishing() true.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (isFinishing()) return; //用户已按返回离开
					startActivity(new Intent(mContext, MainActivity.class));
					finish();
				}
			}, 3000);
		}
	}
	
    private void init(){
    	mContext = this;
    	mPref = getSharedPreferences("zenvarex_zone", MODE_PRIVATE);
    }
    
    /**
     * Returns true only when the "is_pwd_remembered" flag is set and both stored strings are
     * non-empty. For example, a flag of true with an empty password gives false. As a side effect
     * it loads mStrServiceNumber and mStrPassword for LoginTask.
     */
    private boolean isAccountValid(){
    	boolean ret = false;
    	isPwdRemembered = mPref.getBoolean("is_pwd_remembered", false);
    	if(isPwdRemembered){
    		mStrServiceNumber = mPref.getString("service_number", "");
    		mStrPassword = mPref.getString("password", "");
    		if(!mStrServiceNumber.equals("") && !mStrPassword.equals("")){
    			ret = true;
    		}
    	}
    	return ret;
    }
    
	private class LoginTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// MainActivity opens whether or not the login succeeded; a failed login only leaves
			// the Constants token and service number unchanged.
			if (isFinishing()) return; //用户已按返回离开
			startActivity(new Intent(mContext, MainActivity.class));
			finish();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("service_number", mStrServiceNumber);
			hash.put("password", mStrPassword);
	
			// The reply is parsed only when it differs from the network-error value. A reply whose
			// "success" flag is false or missing stores nothing.
			String jsonStr = HttpImpl.httpPost(Constants.LOGIN_URL, hash);
	    	if(!jsonStr.equals(Constants.RET_NETWORK_ERROR)){
	        	try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					if(jsonObj.optBoolean("success", false)){
						// getJSONObject throws JSONException when "data" is absent, and the catch
						// below swallows it, so the stored values stay as they were.
						jsonObj = jsonObj.getJSONObject("data");
						Constants.token = jsonObj.optString("token", "");
						Constants.serviceNumber = jsonObj.optString("service_number", "");
						Log.e(TAG, "token length = " + Constants.token.length());
						Log.e(TAG, "service number = " + Constants.serviceNumber);
					}
				} catch (JSONException e) {
					Log.d(TAG, "LoginTask() >>>>> JSONException()");
				}
	    	}
			return null;
		}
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
}
