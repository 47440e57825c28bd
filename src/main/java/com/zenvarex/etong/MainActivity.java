/*
 * Home screen that gates the feature buttons behind a network check and, for most of them, a login
 * token. Login, registration, initialisation and notice fetching run as AsyncTasks that post form
 * fields to HTTP endpoints through HttpImpl. Session state is shared through static Constants
 * fields (token, serviceNumber, tel) and the application object (client, server IPs, notice list,
 * counter), and onDestroy wipes it before ending the process. After login, InitTask caches the
 * call-centre number and NoticeTask stores maintenance, insurance and inspection dates in per-user
 * preferences. getNotice then turns due dates into Notice entries, which the TextSwitcher ticker
 * rotates every three seconds through self-reposting handler messages.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zenvarex.etong.carnet.Command;
import com.zenvarex.etong.carnet.MobileClient;
import com.zenvarex.etong.items.Notice;
import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.NetUtil;
import com.zenvarex.etong.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
    private static final String TAG = "=== MainActivity ===";
    
	/**
	 * Handler message codes. Background tasks post these instead of touching views, so toasts and
	 * ticker switches run on the main thread.
	 */
	private static final int MSG_NETWORK_ERROR = 1000;
	private static final int MSG_NETWORK_NO = 1001;
	private static final int MSG_LOGIN_FAILED = 1002;
	private static final int MSG_REGISTER_FAILED = 1003;
	private static final int MSG_TEXT_IS_EMPTY = 1004; 
	private static final int MSG_TEXT_NOT_EQUAL = 1005; 
	private static final int MSG_NOTICE_SWITCH = 1006;
	/**
	 * Prefix for NoticeTask log lines so its lifecycle steps stand out in the log.
	 */
	private static final String LINES = "||||||||||||||||||||";
    
    /**
     * Minute-precision timestamp stamped on each generated notice; mDateFormat formats the due
     * date inside the notice text.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
	
	private BMapApiApp mApp;
	private Context mContext;
	private TextSwitcher mSwitcher;
	private LinearLayout llNotice;
	private TextView mTxtServiceNumber;
	private ProgressDialog mProgressDialog;
	
	/**
	 * mPref holds the shared login data and the cached call-centre number. mPrefUser is keyed by
	 * service number and holds reminder dates, so it stays null until a service number is known.
	 */
	private SharedPreferences mPref, mPrefUser;
	private SharedPreferences.Editor mEditor, mEditorUser;
	
	/**
	 * Scratch calendar shared by NoticeTask and getNotice for date arithmetic; each use sets its
	 * time before adding to it.
	 */
	private Calendar mCalendar;
	/**
	 * LoginTask reads the first pair. The register pair receives the server-assigned number and
	 * the chosen password so that a successful registration can log in straight away.
	 */
	private String mStrServiceNumber, mStrPassword, mStrRegisterServiceNumber, mStrRegisterPassWord;//user input
	/**
	 * Remember-password state from the login dialog; it is only written to preferences after a
	 * successful login.
	 */
	private boolean isPwdRemembered;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.e(TAG, "onCreate() >>>>>");
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_car_home);
		
		init();
		initViews();

		// The background fetches start here only when a session token already exists; otherwise
		// LoginTask starts them after it succeeds.
		if(Utils.isNetworkAvailable(mContext) && !Constants.token.equals("")){
			new InitTask().execute();
			new NoticeTask().execute();
		}
	}
	
	/**
	 * Must run before initViews and the tasks, since they use mContext, mApp and the preferences
	 * opened here.
	 */
	private void init() {
		mContext = this;
		mApp = (BMapApiApp) getApplication();
		mPref = getSharedPreferences("zenvarex_zone", MODE_PRIVATE);
		mEditor = mPref.edit();
		
		// Per-user preferences are named after the service number, so they can only be opened once
		// one is known; LoginTask opens them again after a login.
		if(!Constants.serviceNumber.equals("")) {
			mPrefUser = getSharedPreferences("zenvarex_zone_" + Constants.serviceNumber, MODE_PRIVATE);
			mEditorUser = mPrefUser.edit();
		}
			
		mCalendar = Calendar.getInstance();
		
		SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
		// The server address comes from the setting preferences, with a default when none is
		// stored; the port is fixed at 6000, the same as in connect.
		String ip = setting.getString("ip", "192.168.0.1");
		mApp.mClient = new MobileClient(ip , 6000);
		mApp.command = new Command(mApp.mClient);
	}
	
	private void initViews() {
	    Log.d(TAG, "initViews() >>>>>");
	    
		mProgressDialog = new ProgressDialog(mContext);
		llNotice = (LinearLayout)findViewById(R.id.llNotice);
		mTxtServiceNumber = (TextView) findViewById(R.id.txtServiceNumber);
		mSwitcher = (TextSwitcher)findViewById(R.id.switchNotice);
		Animation in = AnimationUtils.loadAnimation(this,R.anim.anim_down_in);
		Animation out = AnimationUtils.loadAnimation(this,R.anim.anim_up_out);
		mSwitcher.setInAnimation(in);
		mSwitcher.setOutAnimation(out);
		// The switcher asks this factory for the TextViews it alternates between, so the text size
		// and colour here apply to every notice shown.
		mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			
			@Override
			public View makeView() {
				TextView t = new TextView(mContext);
				t.setGravity(Gravity.CENTER|Gravity.TOP);
				t.setTextSize(mContext.getResources().getDimension(R.dimen.notice_textSize));
		        t.setTextColor(getResources().getColor(R.color.cyan_blue));
				return t;
			}
		});
		// Placeholder text until notices have been loaded.
		mSwitcher.setText(getString(R.string.notice_no));
		llNotice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, CarNotice.class));
			}
		});
		
	}
	
	@Override
	protected void onResume() {
	    Log.e(TAG, "onResume() >>>>>");
		super.onResume();
		
		// An empty token means logged out: rotation stops and the number and notice bar are
		// hidden. Otherwise the ticker mode follows the list size: two or more notices rotate,
		// exactly one is shown still, and none shows the placeholder.
		if(Constants.token.equals("")){
			stopNotice();
			mTxtServiceNumber.setVisibility(View.INVISIBLE);
			llNotice.setVisibility(View.INVISIBLE);
		}else{
			mTxtServiceNumber.setText(getString(R.string.login_service_number) + Constants.serviceNumber);
			mTxtServiceNumber.setVisibility(View.VISIBLE);
			llNotice.setVisibility(View.VISIBLE);
			if(mApp.noticeArrayList.size() > 1){
				startNotice();
			}else if(mApp.noticeArrayList.size() > 0){
				startOnetimeNotice();
			}else{
				mSwitcher.setText(getString(R.string.notice_no));
			}
		}
	}
	
	@Override
	protected void onPause() {
	    Log.e(TAG, "onPause() >>>>>");
	    super.onPause();
	    
        // Removing the pending switch message stops the ticker while the screen is hidden;
        // onResume restarts it from the first notice.
        isPaused = true;
	    stopNotice();
	    
	    Log.e(TAG, "onPause() >>>>> end");
	}
	
	@Override
	protected void onDestroy() {
	    Log.e(TAG, "onDestroy() >>>>>");
	    
	    // Clears the session globals and the application-wide client, IP list and notices.
	    // System.exit(0) then ends the whole process, so nothing from this session survives the
	    // home screen.
	    Constants.serviceNumber = "";
		Constants.token = "";
		
		mApp.mClient.stop();
		mApp.mServerIPs.clear();
		mApp.noticeArrayList.clear();
		mApp.mNoticeCounter = 0;
		
		NetUtil.stop();
		super.onDestroy();
		System.exit(0);
	}
	
	@Override
	public void onBackPressed() {
	    Log.e(TAG, "onBackPressed() >>>>>");
	    super.onBackPressed();
	}
	
	/**
	 * Created on the main thread, so every case below runs there, even when the message was posted
	 * from an AsyncTask worker.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NETWORK_ERROR:
				Utils.showShortToast(mContext, R.string.app_network_error);
				break;
			case MSG_NETWORK_NO:
				Utils.showShortToast(mContext, R.string.app_network_no);
				break;
			case MSG_LOGIN_FAILED:
				Utils.showShortToast(mContext, R.string.login_failed);
				break;	
			case MSG_REGISTER_FAILED:
				Utils.showShortToast(mContext, R.string.login_register_failed);
				break;
			case MSG_TEXT_IS_EMPTY:	
				Utils.showShortToast(mContext, R.string.login_password_empty);
				break;
			case MSG_TEXT_NOT_EQUAL:	
				Utils.showShortToast(mContext, R.string.login_password_notequal);
				break;
			case MSG_NOTICE_SWITCH:
				updateNotice();
				break;
			// Code 100 carries a discovered server IP under the key ip. The IP is recorded,
			// connected to only when the current client is not linked, and announced by broadcast
			// so other components can react.
			case 100:     
			    Bundle data = msg.getData();
			    String ip = data.getString("ip");
			    mApp.mServerIPs.add(ip);
			    if (mApp.mClient.linkStatus != MobileClient.LINK_SUCCESS){
			    	Log.d(TAG, "server is detected. ip = " + ip + " start connect !");
			    	connect(ip);
			    }
			    sendBroadcast(new Intent("com.mobileCilent.appIpChanged"));
			    break;
			}
		};
	};
	
	private void updateNotice() {
		// Post-increment modulo size walks the list in a cycle: with three notices, counter values
		// 1, 2, 3 show items 1, 2, 0. The next switch is posted three seconds later, so the loop
		// runs until stopNotice removes it.
		mSwitcher.setText(mApp.noticeArrayList.get(mApp.mNoticeCounter++%mApp.noticeArrayList.size()).getContent());
		mHandler.sendEmptyMessageDelayed(MSG_NOTICE_SWITCH, 3000);
	}

	private void startNotice() {
	    Log.d(TAG, "startNotice() >>>>>");
	    
		// Restarts from the first notice: item 0 is shown now, the counter becomes 1, and
		// updateNotice takes over after three seconds. Callers only come here with at least two
		// notices; an empty list would make the modulo divide by zero.
		mApp.mNoticeCounter = 0;
		mSwitcher.setText(mApp.noticeArrayList.get(mApp.mNoticeCounter++%mApp.noticeArrayList.size()).getContent());
		mHandler.sendEmptyMessageDelayed(MSG_NOTICE_SWITCH, 3000);
	}
	
	/**
	 * isCallFinished is set by TelListener once a call flagged in Constants.hasCallToServer has
	 * ended.
	 */
	private boolean isPaused = false, isCallFinished = false;
    private class TelListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if(state == TelephonyManager.CALL_STATE_RINGING) {
                Log.e(TAG, "Ringing =====" );
            } 
            else if(state == TelephonyManager.CALL_STATE_IDLE) {
                
                // Only the idle state after a flagged call counts. The flag is cleared so the next
                // unrelated call is not taken for one.
                if(Constants.hasCallToServer) {
                    isCallFinished = true;
                    Constants.hasCallToServer = false;
                }
            }
            else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.e(TAG, "OffHook =====" );
            }
        }
    }
	
	private void startOnetimeNotice(){
		// Shows the single notice without scheduling a switch; the list must not be empty.
		mApp.mNoticeCounter = 0;
		mSwitcher.setText(mApp.noticeArrayList.get(mApp.mNoticeCounter).getContent());
	}
	
	private void stopNotice() {
		// Removing the pending message breaks the self-reposting chain in updateNotice.
		mHandler.removeMessages(MSG_NOTICE_SWITCH);
	}
	
	/**
	 * Needs network and a token; without a token the login dialog opens instead. After
	 * confirmation it dials Constants.tel, which InitTask fills from the cached tel_number
	 * preference, or shows a toast when that number is empty.
	 */
	public void onCarCallcenter(View v) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.showShortToast(mContext, R.string.app_network_no);
		}else{
			if(!Constants.token.equals("")){
			    MyZoneAlert.Builder builder = new MyZoneAlert.Builder(mContext);
                builder.setTitle(R.string.home_car_callcenter)
                        .setMessage(R.string.callcenter_tip)
                        .setPositiveButton(R.string.main_ok, new android.content.DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(!Constants.tel.equals("")){
                                    Log.d(TAG, "onCarCallcenter() >>> tel = " + Constants.tel);
                                    startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + Constants.tel)));
                                }else{
                                    Log.d(TAG, "onCarCallcenter() >>> tel = " + Constants.tel);
                                    Utils.showShortToast(mContext, R.string.callcenter_tel_is_empty);
                                }
                                dialog.dismiss();                        
                            }
                        })
                        .setNegativeButton(R.string.main_cancel, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {      
                                dialog.dismiss(); 
                            }
                        })
                        .show();

			}else{
				showLoginDialog();
			}	
		}	
	}
	
	/**
	 * Same pattern as the other feature buttons: a toast when offline, the login dialog when there
	 * is no token, and otherwise the feature screen opens.
	 */
	public void onCarNavi(View v) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.showShortToast(mContext, R.string.app_network_no);
		}else{	
			if(!Constants.token.equals("")){
				startActivity(new Intent(this, CarNavi.class));
			}else{
				showLoginDialog();
			}
		}	
	}
	
	public void onCarMessage(View v) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.showShortToast(mContext, R.string.app_network_no);
		}else{
			if(!Constants.token.equals("")){
				startActivity(new Intent(this, CarMessage.class));
			}else{
				showLoginDialog();
			}
		}	
	}
	
	public void onCarService(View v) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.showShortToast(mContext, R.string.app_network_no);
		}else{
			if(!Constants.token.equals("")){
				startActivity(new Intent(this, CarService.class));
			}else{
				showLoginDialog();
			}
		}	
	}
	
	/**
	 * Unlike the other feature buttons, this one needs network but no login token.
	 */
	public void onCarRemote(View v) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.showShortToast(mContext, R.string.app_network_no);
		}else{
			startActivity(new Intent(this, CarRemote.class));
		}	
	}

	public void onCarLocation(View v) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.showShortToast(mContext, R.string.app_network_no);
		}else{
			if(!Constants.token.equals("")){
				startActivity(new Intent(this, CarLocation.class));
			}else{
				showLoginDialog();
			}
		}	
	}
	
	public void onCarMileage(View v) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.showShortToast(mContext, R.string.app_network_no);
		}else{
			if(!Constants.token.equals("")){
				startActivity(new Intent(this, CarMileage.class));
			}else{
				showLoginDialog();
			}
		}	
	}
	
	public void onCarContact(View v) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.showShortToast(mContext, R.string.app_network_no);
		}else{
			if(!Constants.token.equals("")){
				startActivity(new Intent(this, CarContact.class));
			}else{
				showLoginDialog();
			}
		}	
	}
	
	public void onCarSetup(View v) {
		if(!Utils.isNetworkAvailable(mContext)){
			Utils.showShortToast(mContext, R.string.app_network_no);
		}else{
			if(!Constants.token.equals("")){
				startActivity(new Intent(this, CarUserInfo.class));
			}else{
				showLoginDialog();
			}
		}	
	}
	
	/**
	 * Opens the notice list with no network or login check.
	 */
	public void onTopNotice(View v) {
		startActivity(new Intent(this,CarNotice.class));
	}
	
	private void showRegisterDialog(){
		Log.d(TAG, "showRegisterDialog() >>>>>");
		
		View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_layout_register, null);
		final EditText edtPass = (EditText) layout.findViewById(R.id.edtPassword);
		final EditText edtConfirmPass = (EditText) layout.findViewById(R.id.edtConfirmPassword);
		
		MyZoneAlert.Builder builder = new MyZoneAlert.Builder(mContext);
		builder.setTitle(R.string.login_register)
			.setContentView(layout)
			.setPositiveButton(R.string.login_submit, new android.content.DialogInterface.OnClickListener() {
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!Utils.isNetworkAvailable(mContext)){
						mHandler.sendEmptyMessage(MSG_NETWORK_NO);
					}else{
						String pass = edtPass.getText().toString().trim();
						String passConfirm = edtConfirmPass.getText().toString().trim();
						// Both trimmed passwords must be non-empty and equal. dismiss is only
						// called once RegisterTask has started, so after a failed check only the
						// toast is posted.
						if(pass.equals("") || passConfirm.equals("")){
							mHandler.sendEmptyMessage(MSG_TEXT_IS_EMPTY);
						}else if(!pass.equals(passConfirm)){
							mHandler.sendEmptyMessage(MSG_TEXT_NOT_EQUAL);
						}else{
							new RegisterTask().execute(pass);
							dialog.dismiss();
						}	
					}
				}
			})
			.setNegativeButton(R.string.main_cancel, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		
	}
	
	private void showLoginDialog(){
	    Log.d(TAG, "showLoginDialog() >>>>>");
	    
		View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_layout_login, null);
		final EditText edtServiceNumber = (EditText) layout.findViewById(R.id.edtServiceNumber);
		final EditText edtPassword = (EditText) layout.findViewById(R.id.edtPassword);
		final CheckBox chkRemember = (CheckBox) layout.findViewById(R.id.chkRemember);
		// The remember flag is reread on each open. The last service number is always prefilled,
		// the password only when the flag is set.
		isPwdRemembered = mPref.getBoolean("is_pwd_remembered", false);
		chkRemember.setChecked(isPwdRemembered);
		// Changes only update the field; LoginTask.onPostExecute persists the flag and the
		// password after a successful login.
		chkRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					isPwdRemembered = true;			
				}else{
					isPwdRemembered = false;
				}
			}
		});
		
		edtServiceNumber.setText(mPref.getString("service_number", ""));
		if(isPwdRemembered){
			edtPassword.setText(mPref.getString("password", ""));
		}else{
			edtPassword.setText("");
		}
	
		MyZoneAlert.Builder builder = new MyZoneAlert.Builder(mContext);
		builder.setTitle(R.string.login_login)
			.setContentView(layout)
			.setPositiveButton(R.string.login_login, new android.content.DialogInterface.OnClickListener() {
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!Utils.isNetworkAvailable(mContext)){
						mHandler.sendEmptyMessage(MSG_NETWORK_NO);
					}else{
						// Trimmed input goes into the fields that LoginTask reads on its worker
						// thread.
						mStrServiceNumber = edtServiceNumber.getText().toString().trim();
						mStrPassword = edtPassword.getText().toString().trim();
						if(mStrServiceNumber.equals("") || mStrPassword.equals("")){
							mHandler.sendEmptyMessage(MSG_TEXT_IS_EMPTY);
						}else{
							new LoginTask().execute();
							dialog.dismiss();
						}
					}
				}
			})
			.setNeutralButton(R.string.login_register, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The login dialog closes before the registration dialog opens.
					dialog.dismiss();
					showRegisterDialog();
				}
			})
			.setNegativeButton(R.string.main_cancel, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		
	}
	
	/**
	 * Registers with a password only; the server returns the new service number. Results are
	 * written to fields on the worker thread and read in onPostExecute, which AsyncTask runs on
	 * the main thread after doInBackground returns.
	 */
	private class RegisterTask extends AsyncTask<String, Void, Void>{

		private boolean isRegisterSuccess = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
			
	        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
	        TextView txtMessage = (TextView) view.findViewById(R.id.message);
	        txtMessage.setText(R.string.login_registering);
	        // The custom progress layout is set after show, once the dialog exists on screen.
	        mProgressDialog.setContentView(view);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			
			if(isRegisterSuccess){
		        MyZoneAlert.Builder builder = new MyZoneAlert.Builder(mContext);
                builder.setTitle(R.string.login_register)
                        .setMessage(getString(R.string.login_register_success) + mStrRegisterServiceNumber)
                        .setPositiveButton(R.string.login_known, new android.content.DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Confirming copies the new credentials into the login fields and
                                // logs in automatically.
                                mStrServiceNumber = mStrRegisterServiceNumber;
                                mStrPassword = mStrRegisterPassWord;
                                new LoginTask().execute();
                            }
                        })
                        .setNegativeButton(R.string.main_cancel, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
			}
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			String httpResult = "";
			HashMap<String, String> hash = new HashMap<String, String>();
		    hash.put("password", params[0]);	
		    httpResult = HttpImpl.httpPost(Constants.REGISTER_URL, hash);
		    // A network error or a false success flag posts the failure toast. A JSON parse error
		    // is only logged, so the progress dialog then closes with no message.
		    if (httpResult.equals(Constants.RET_NETWORK_ERROR)){
		    	mHandler.sendEmptyMessage(MSG_REGISTER_FAILED);
		    }else {
		    	try {
		    		JSONObject jsonObj = new JSONObject(httpResult);
		    		if(jsonObj.optBoolean("success")){
		    			isRegisterSuccess = true;
		    			JSONObject data = jsonObj.getJSONObject("data");
		    			mStrRegisterServiceNumber = data.optString("service_number");
		    			mStrRegisterPassWord = params[0];
		    			Log.d("RegisterTask", "the new servicenumber = " + mStrRegisterServiceNumber);
		    		}else {
		    			mHandler.sendEmptyMessage(MSG_REGISTER_FAILED);
		    		}
		    	} catch (JSONException e) {
		    		Log.d(TAG, "LoginTask() >>>>> JSONException()");
		    	}
		    }
			return null;
		}
		
	}
	
	/**
	 * Posts the service number and password. On success the token and number go to Constants, and
	 * onPostExecute saves the credentials and starts the data tasks.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void>{
	    
		private boolean isLoginSuccess = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
			
	        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
	        TextView txtMessage = (TextView) view.findViewById(R.id.message);
	        txtMessage.setText(R.string.login_logging);
	        mProgressDialog.setContentView(view);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			
			if(isLoginSuccess){					
				mTxtServiceNumber.setText(getString(R.string.login_service_number) + Constants.serviceNumber);
				mTxtServiceNumber.setVisibility(View.VISIBLE);
				mEditor.putBoolean("is_pwd_remembered", isPwdRemembered);
				mEditor.putString("service_number", mStrServiceNumber);
				// The password is stored only when remember is on; otherwise any earlier stored
				// password is overwritten with an empty string.
				mEditor.putString("password", isPwdRemembered ? mStrPassword : "");
				mEditor.commit();
				llNotice.setVisibility(View.VISIBLE);
				// Per-user preferences must be opened before NoticeTask starts, because its
				// onPreExecute reads mPrefUser.
				mPrefUser = getSharedPreferences("zenvarex_zone_" + Constants.serviceNumber, MODE_PRIVATE);
				mEditorUser = mPrefUser.edit();
				
				new InitTask().execute();
				new NoticeTask().execute();
			}			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String httpResult = "";
			HashMap<String, String> hash = new HashMap<String, String>();
		    hash.put("service_number", mStrServiceNumber);	
		    hash.put("password", mStrPassword);	
		    httpResult = HttpImpl.httpPost(Constants.LOGIN_URL, hash);
		    if (httpResult.equals(Constants.RET_NETWORK_ERROR)){
		    	mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
		    }else {
		    	try {
		    		JSONObject jsonObj = new JSONObject(httpResult);

		    		// Success publishes the token and service number to Constants, which the
		    		// button handlers and the other tasks read; a missing field becomes an empty
		    		// string.
		    		if(jsonObj.optBoolean("success",false)){
		    			isLoginSuccess = true;
		    			jsonObj = jsonObj.getJSONObject("data");
		    			Constants.token = jsonObj.optString("token", "");
		    			Constants.serviceNumber = jsonObj.optString("service_number", "");
		    			Log.e(TAG, "token received");
		    		}else {
		    			mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
		    		}
		    	} catch (JSONException e) {
		    		Log.d(TAG, "LoginTask() >>>>> JSONException()");
		    		mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
		    	}
		    }
			return null;
		}
	}
	
	/**
	 * Fetches account data with the token. Only the call-centre number is used, and it is cached
	 * in the tel_number preference.
	 */
	private class InitTask extends AsyncTask<Void, Void, Void>{

		private boolean isSuccessed = false;

		@Override
		protected void onPostExecute(Void result) {
			Log.d("InitTask", "onPostExecute() >>>>>");
			super.onPostExecute(result);
			// Runs whether or not the request succeeded, so Constants.tel falls back to the last
			// cached number, or to empty if none was ever stored.
			Constants.tel = mPref.getString("tel_number", "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("InitTask", "doInBackground() >>>>>");

			String httpResult = "";
			HashMap<String, String> hash = new HashMap<String, String>();
		    hash.put("token", Constants.token);
		    hash.put("v", "");
		    httpResult = HttpImpl.httpPost(Constants.INIT_URL, hash);	  
		    if (!httpResult.equals(Constants.RET_NETWORK_ERROR)){
		    	try {
		    		JSONObject jsonObj = new JSONObject(httpResult);

		    		// getBoolean and getString throw JSONException when a key is missing, so an
		    		// incomplete reply stores nothing.
		    		if(jsonObj.getBoolean("success")){
		    			isSuccessed = true;
						JSONObject jsonData = jsonObj.getJSONObject("data");
						String strTel =jsonData.getString("tel");
						mEditor.putString("tel_number", strTel);
						mEditor.commit();
		    		}

		    	} catch (JSONException e) {
		    		Log.d(TAG, "LoginTask() >>>>> JSONException()");
		    	}
		    }
				
			return null;
		} 
		
	}
	
	/**
	 * Clears the notice list, refreshes the reminder dates from the server into per-user
	 * preferences, rebuilds the list with getNotice, and then sets the ticker mode.
	 */
	private class NoticeTask extends AsyncTask<Void, Void, Void>{
	
		private boolean isSuccessed = false;
		
		@Override
		protected void onPreExecute() {
			Log.d("NoticeTask", LINES+"onPreExecute");
			super.onPreExecute();
			mApp.noticeArrayList.clear();
			
			// A user without the hasEntered flag gets no notices. Cancelling here keeps
			// doInBackground from running, and onCancelled then sets the ticker from the list that
			// was just cleared, which shows the placeholder unless something else has filled it.
			boolean hasEntered = mPrefUser.getBoolean("hasEntered", false);
			if(!hasEntered){
				cancel(true);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.d("NoticeTask", LINES+"onPostExecute");
			super.onPostExecute(result);
			// Same three-way choice as onResume: rotate, show one, or show the placeholder.
			if(mApp.noticeArrayList.size() > 1){
				Log.d("NoticeTask", "onPostExecute() >>>>> size = " + mApp.noticeArrayList.size());
				startNotice();
			}else if(mApp.noticeArrayList.size() > 0){
				startOnetimeNotice();
			}else{
				mSwitcher.setText(getString(R.string.notice_no));
			}	
		}
		
		@Override
		protected void onCancelled() {
			Log.d("NoticeTask", LINES+"onCancelled");
			super.onCancelled();
			if(mApp.noticeArrayList.size() > 1){
				Log.d("NoticeTask", "onCancelled() >>>>> size = " + mApp.noticeArrayList.size());
				startNotice();
			}else if(mApp.noticeArrayList.size() > 0){
				startOnetimeNotice();
			}else{
				mSwitcher.setText(getString(R.string.notice_no));
			}	
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.d("NoticeTask", LINES+"doInBackground");
			
			String httpResult = "";
			HashMap<String, String> hash = new HashMap<String, String>();
		    hash.put("token", Constants.token);
		    httpResult = HttpImpl.httpPost(Constants.NOTICE_URL, hash);	  
		    Log.d(TAG, "result = " + httpResult);
		    if (httpResult.equals(Constants.RET_NETWORK_ERROR)){
		    	mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
		    }else {
		    	try {
		    		JSONObject jsonObj = new JSONObject(httpResult);
		    		if(jsonObj.optBoolean("success")){
		    			isSuccessed = true;
		    			JSONObject jsonData = jsonObj.getJSONObject("data");
		    			
		    			String strInsuranceDate = jsonData.optString("insurance_date");
		    			boolean isInsuranceEnabled = false;
		    			String insuranceTag = jsonData.optString("insurance_tag");
		    			// Each reminder type is enabled only when its tag is exactly the string
		    			// "1".
		    			if(insuranceTag.equals("1")){
		    				isInsuranceEnabled = true;
		    			}else{
		    				isInsuranceEnabled = false;
		    			}
		    					    					    			
		    			String strCheckBuytime = jsonData.optString("check_date");
		    			boolean isCheckEnabled = false;
		    			String checkTag = jsonData.optString("check_tag");	
		    			if(checkTag.equals("1")){
		    				isCheckEnabled = true;
		    			}else{
		    				isCheckEnabled = false;
		    			}
		    			
		    			String strMileage = jsonData.optString("curr_mileage");
		    			String strMileageSpacing = jsonData.optString("mileage_spacing");
		    			String strDate = jsonData.optString("maintain_data");
		    			String strDateSpacing = jsonData.optString("maintain_spacing");
		    			String maintainTag = jsonData.optString("maintain_tag");
		    			boolean isMaintainEnabled = maintainTag.equals("1");
					
		    			if(isSuccessed){
		    				// Next service mileage is current plus interval, e.g. 15000 + 5000 =
		    				// 20000.
		    				long nextMileage = Utils.parseLong(strMileage) + Utils.parseLong(strMileageSpacing);
		    				mEditorUser.putLong("maintain_next_mileage", nextMileage);
		    				// Server dates are in seconds, hence the factor of 1000 for
		    				// milliseconds. The service interval counts as 30-day months: an
		    				// interval of 6 adds 180 days to the last service date.
		    				mCalendar.setTimeInMillis(Utils.parseLong(strDate)*1000L);
		    				int maintainSpacingDays = Utils.parseInt(strDateSpacing) * 30;
		    				mCalendar.add(Calendar.DATE, maintainSpacingDays);
		    				mEditorUser.putLong("maintain_next_time", mCalendar.getTimeInMillis());
		    				mEditorUser.putBoolean("maintain_enabled", isMaintainEnabled);
		    				mEditorUser.putLong("insurance_time", Utils.parseLong(strInsuranceDate)*1000L);
		    				mEditorUser.putBoolean("insurance_enabled", isInsuranceEnabled);
		    				// The inspection due date is the stored date plus two years.
		    				mCalendar.setTimeInMillis(Utils.parseLong(strCheckBuytime)*1000L);
		    				mCalendar.add(Calendar.YEAR, 2);
		    				mEditorUser.putLong("check_buytime", mCalendar.getTimeInMillis());
		    				mEditorUser.putBoolean("check_enabled", isCheckEnabled);
		    				mEditorUser.commit();
		    			}
		    		}
		    	} catch (JSONException e) {
		    		Log.d(TAG, "JSONException() >>>>>");
		    	}
		    }
		    
		    // Runs even when the request failed, so notices are built from whatever dates were
		    // stored earlier for this user. It fills the shared list on the worker thread before
		    // onPostExecute reads it.
		    getNotice();
			return null;
		} 
	}
	
	/**
	 * For each enabled reminder, its lead days are subtracted from the due date, and a notice is
	 * added once today reaches that point. For example, a service due on the 20th with the default
	 * 7 lead days gives a notice from the 13th on, and still gives one after the due date has
	 * passed. Insurance and inspection use 60 lead days by default.
	 */
	private void getNotice(){
		Log.d(TAG, "getNotice() >>>>>");
		
		Date now = new Date();
		
		if(mPrefUser.getBoolean("maintain_enabled", false)){
			Log.d(TAG, "========== maintain");
			long maintainTime = mPrefUser.getLong("maintain_next_time", 0);
			Log.d(TAG, "maintain time =" + mDateFormat.format(new Date(maintainTime)));
			int maintainLeadDays = mPrefUser.getInt("maintian_first_space", 7);
			Log.d(TAG, "maintain space = " + maintainLeadDays);
			
			mCalendar.setTimeInMillis(maintainTime);
			mCalendar.add(Calendar.DATE, -maintainLeadDays);
			Date maintainNoticeDate = new Date(mCalendar.getTimeInMillis());
			// !before means on or after the notice date, so the boundary day itself already
			// produces the notice.
			if(!now.before(maintainNoticeDate)){
				mApp.noticeArrayList.add(new Notice(1, getString(R.string.notice_maintain),
						getString(R.string.notice_maintain_1)+mDateFormat.format(new Date(maintainTime))+getString(R.string.notice_maintain_2),
						mTimeFormat.format(now)));
				Log.d(TAG, "add maintain size = " + mApp.noticeArrayList.size());
			}					
		}
		
		if(mPrefUser.getBoolean("insurance_enabled", false)){
			Log.d(TAG, "========== insurance");
			long insuranceTime = mPrefUser.getLong("insurance_time", 0);
			Log.d(TAG, "insurance time =" + mDateFormat.format(new Date(insuranceTime)));
			int insuranceLeadDays = mPrefUser.getInt("insurance_first_space", 60);
			Log.d(TAG, "insurance space =" + insuranceLeadDays);
			
			mCalendar.setTimeInMillis(insuranceTime);
			mCalendar.add(Calendar.DATE, -insuranceLeadDays);
			Date insuranceNoticeDate = new Date(mCalendar.getTimeInMillis());
			if(!now.before(insuranceNoticeDate)){
				mApp.noticeArrayList.add(new Notice(2, getString(R.string.notice_insurance),
						getString(R.string.notice_insurance_1)+mDateFormat.format(new Date(insuranceTime))+getString(R.string.notice_insurance_2),
						mTimeFormat.format(now)));
				Log.d(TAG, "add insurance size = " + mApp.noticeArrayList.size());
			}							
		}
		
		if(mPrefUser.getBoolean("check_enabled", false)){
			Log.d(TAG, "========== check");
			long checkTime = mPrefUser.getLong("check_buytime", 0);
			Log.d(TAG, "check  time = " + mDateFormat.format(new Date(checkTime)));
			int checkLeadDays = mPrefUser.getInt("check_first_space", 60);
			Log.d(TAG, "check  space = " + checkLeadDays);

			
			mCalendar.setTimeInMillis(checkTime);
			mCalendar.add(Calendar.DATE, -checkLeadDays);
			Date checkNoticeDate = new Date(mCalendar.getTimeInMillis());
			if(!now.before(checkNoticeDate)){
				mApp.noticeArrayList.add(new Notice(3, getString(R.string.notice_check),
						getString(R.string.notice_check_1)+mDateFormat.format(new Date(checkTime))+getString(R.string.notice_check_2),
						mTimeFormat.format(now)));
				Log.d(TAG, "add check size = " + mApp.noticeArrayList.size());
			}							
		}								
	}
	
	/**
	 * Replaces the shared client with one for this IP on port 6000, stopping the old one first if
	 * it is linked; exceptions during the swap are swallowed. init runs on a new thread so the
	 * caller, the handler on the main thread, does not wait for it.
	 */
	public void connect(String ip) {
	    Log.d(TAG, "connect() >>> IP = " + ip);
	    
	    mApp.ip = ip;
	    try{
	        if(mApp.mClient.linkStatus == MobileClient.LINK_SUCCESS){
	            mApp.mClient.stop();
	        }
	        mApp.mClient = new MobileClient(ip, 6000);
	        mApp.command = new Command(mApp.mClient);
	    }catch(Exception e){
	    }
	    
	    new Thread(new Runnable() {
            
            @Override
            public void run() {
                mApp.mClient.init();
            }
        }).start();
    }
	
}
