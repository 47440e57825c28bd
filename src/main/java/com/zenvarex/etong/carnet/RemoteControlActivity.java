/*
 * Turns a grid of on-screen buttons into key commands sent over a link held by the application
 * object. onCreate inflates the layout, gets the shared BMapApiApp and makes one
 * Command.KeyCommand that every later click reuses. initViews then makes this activity the click
 * listener of each button. onClick either stores a key code in that shared command and passes it
 * to app.command.sendCurrentKey, or, for the speech button, sends a separate command. onResume
 * starts a reconnect through app.mClient when its link status shows no link or a failure.
 */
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

public class RemoteControlActivity extends Activity implements android.view.View.OnClickListener {
	
	private static final String TAG = "=== RemoteControlActivity ===";
	
	BMapApiApp 			app;
	Context 			mContext;
	/**
	 * One command object is reused for every press and only its MsgContent changes between sends,
	 * so each send carries whatever code the last click stored.
	 */
	Command.KeyCommand 	currentKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() >>>>>");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remotecontrol);

		mContext = this;
		app = (BMapApiApp) mContext.getApplicationContext();
		// Made before initViews sets any listener, so no click can reach onClick while currentKey
		// is still null; the inner-class creation ties it to the app's own Command instance.
		currentKey = app.command.new KeyCommand();
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		Log.e(TAG, "onResume() >>>>>");
		super.onResume();
		// reconnect when there is no link or it failed
		if(app.mClient != null && (app.mClient.linkStatus == MobileClient.NO_LINK 
				|| app.mClient.linkStatus == MobileClient.LINK_FAILURE)) {
			// init() runs off the main thread. Every onResume that finds NO_LINK or LINK_FAILURE starts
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
		// Calls only initViews and not setContentView, so the same button views are looked up
		// again and given this listener again.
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
		// Each case only picks a key code and the single send after the switch does the work. For
		// example, tapping control_voluem_inc stores VOLUME_UP, and sendCurrentKey then carries
		// VOLUME_UP. An id not listed here reaches default, which leaves MsgContent as it was, so
		// the previous key code is sent again.
		switch (v.getId()) {
		
		case R.id.control_mode:
			currentKey.MsgContent = Command.KEYCODE.MODE;
			break;
			
		case R.id.control_home:
			currentKey.MsgContent = Command.KEYCODE.HOME;
			break;
			
		case R.id.control_menu:
			currentKey.MsgContent = Command.KEYCODE.MENU;
			break;
		
		case R.id.control_back:
			currentKey.MsgContent = Command.KEYCODE.BACK;
			break;
			
		case R.id.control_mute:
			currentKey.MsgContent = Command.KEYCODE.MUTE;
			break;
			
		case R.id.control_state:
			// 语音识别按钮
			app.command.sendSpeechRecognitionCommand();
			// Returns instead of breaking, so the speech command is not followed by a
			// sendCurrentKey call.
			return ;
			
		case R.id.control_media_play:
			currentKey.MsgContent = Command.KEYCODE.MEDIA_PLAY_PAUSE;
			break;
			
		case R.id.control_media_pre:
			currentKey.MsgContent = Command.KEYCODE.MEDIA_PREVIOUS;
			break;
			
		case R.id.control_media_next:
			currentKey.MsgContent = Command.KEYCODE.MEDIA_NEXT;
			break;
			
		case R.id.control_voluem_dec:
			currentKey.MsgContent = Command.KEYCODE.VOLUME_DOWN;
			break;
			
		case R.id.control_voluem_inc:
			currentKey.MsgContent = Command.KEYCODE.VOLUME_UP;
			break;
			
		case R.id.control_dpad_up:
			currentKey.MsgContent = Command.KEYCODE.DPAD_UP;
			break;
			
		case R.id.control_dpad_center:
			currentKey.MsgContent = Command.KEYCODE.DPAD_CENTER;
			break;
			
		case R.id.control_dpad_down:
			currentKey.MsgContent = Command.KEYCODE.DPAD_DOWN;
			break;
			
		case R.id.control_dpad_left:
			currentKey.MsgContent = Command.KEYCODE.DPAD_LEFT;
			break;
			
		case R.id.control_dpad_right:
			currentKey.MsgContent = Command.KEYCODE.DPAD_RIGHT;
			break;
			
		case R.id.control_music:
			currentKey.MsgContent = Command.KEYCODE.MUSIC;
			break;
			
		case R.id.control_radio:
			currentKey.MsgContent = Command.KEYCODE.RADIO;
			break;
			
		case R.id.control_navi:
			currentKey.MsgContent = Command.KEYCODE.NAVI;
			break;
			
		case R.id.control_dvd:
			currentKey.MsgContent = Command.KEYCODE.DVD;
			break;
			
		default:
			break;
		}
		// Reached by every case except control_state.
		app.command.sendCurrentKey(currentKey);
	}
	
	/**
	 * Looks up the twenty buttons and makes this activity the click listener of each; every id
	 * here has a matching case in onClick. If an id is missing from the current layout,
	 * findViewById returns null and the setOnClickListener call throws.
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
