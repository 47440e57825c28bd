package com.zenvarex.etong.carnet;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zenvarex.etong.BMapApiApp;
import com.zenvarex.etong.R;

/**
 * Remote-control screen. Every button except the speech button sets one key code on a shared
 * KeyCommand and sends it through app.command.
 */
public class RemoteControlActivity extends Activity implements android.view.View.OnClickListener {
	
	private static final String TAG = "=== RemoteControlActivity ===";
	
	BMapApiApp 			app;
	Context 			mContext;
	Command.KeyCommand 	currentKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() >>>>>");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remotecontrol);

		mContext = this;
		app = (BMapApiApp) mContext.getApplicationContext();
		// A single KeyCommand is reused for every click, so each click overwrites MsgContent
		// before sending. It is created before initViews so no click can see it null.
		currentKey = app.command.new KeyCommand();
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		Log.e(TAG, "onResume() >>>>>");
		super.onResume();
		// reconnect when the link is disabled (0) or stopped (3)
		if(app.mClient != null && (app.mClient.linkStatus == 0 
				|| app.mClient.linkStatus == 3)) {
			// init() runs off the main thread. Every onResume that finds status 0 or 3 starts
			// another thread.
			new Thread(new Runnable() {
	
				@Override
				public void run() {
					app.mClient.init();
				}
			}).start();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int dpi = newConfig.orientation;
		// setContentView is not called again, so this re-registers the listeners on the views
		// already shown.
		initViews();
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
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.control_mode:
			currentKey.MsgContent = 202;
			break;
			
		case R.id.control_home:
			currentKey.MsgContent = 102;
			break;
			
		case R.id.control_menu:
			currentKey.MsgContent = 229;
			break;
		
		case R.id.control_back:
			currentKey.MsgContent = 158;
			break;
			
		case R.id.control_mute:
			currentKey.MsgContent = 201;
			break;
			
		case R.id.control_state:
			// 语音识别按钮
			app.command.sendSpeechRecongnitionCommand();
			// Returning here keeps sendCurrentKey below from also sending a key for the speech
			// button.
			return ;
			
		case R.id.control_media_play:
			currentKey.MsgContent = 85;
			break;
			
		case R.id.control_media_pre:
			currentKey.MsgContent = 88;
			break;
			
		case R.id.control_media_next:
			currentKey.MsgContent = 87;
			break;
			
		case R.id.control_voluem_dec:
			currentKey.MsgContent = 114;
			break;
			
		case R.id.control_voluem_inc:
			currentKey.MsgContent = 115;
			break;
			
		case R.id.control_dpad_up:
			currentKey.MsgContent = 103;
			break;
			
		case R.id.control_dpad_center:
			currentKey.MsgContent = 232;
			break;
			
		case R.id.control_dpad_down:
			currentKey.MsgContent = 108;
			break;
			
		case R.id.control_dpad_left:
			currentKey.MsgContent = 105;
			break;
			
		case R.id.control_dpad_right:
			currentKey.MsgContent = 106;
			break;
			
		case R.id.control_music:
			currentKey.MsgContent = 121;
			break;
			
		case R.id.control_radio:
			currentKey.MsgContent = 118;
			break;
			
		case R.id.control_navi:
			currentKey.MsgContent = 117;
			break;
			
		case R.id.control_dvd:
			currentKey.MsgContent = 119;
			break;
			
		default:
			break;
		}
		// Every case except control_state reaches this send. An unlisted id sends currentKey
		// unchanged, meaning the last code set or the KeyCommand's starting value.
		app.command.sendCurrentKey(currentKey);
	}
	
	/**
	 * Every id handled in onClick must be registered here. findViewById returns null for an id
	 * missing from the layout, and setOnClickListener then throws.
	 */
	private void initViews() {
		
		Button button;
		
		button = (Button)findViewById(R.id.control_state);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_home);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_dpad_center);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_dpad_left);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_dpad_right);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_dpad_up);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_dpad_down);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_media_play);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_media_pre);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_media_next);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_voluem_inc);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_voluem_dec);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_mode);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_mute);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_menu);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_back);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_dvd);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_music);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_radio);
		button.setOnClickListener(this);
		
		button = (Button)findViewById(R.id.control_navi);
		button.setOnClickListener(this);
	}
	
}
