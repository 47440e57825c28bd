/*
 * Shows a server-search dialog as soon as the screen is created, and offers entries that open the
 * remote-control and remote-music activities; the screen entry only shows a toast. connect()
 * records the chosen address on the shared BMapApiApp, stops the current MobileClient if its link
 * succeeded, installs a new client with a Command built over it, and then starts the client's
 * init() on its own thread.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zenvarex.etong.carnet.Command;
import com.zenvarex.etong.carnet.MobileClient;
import com.zenvarex.etong.carnet.RemoteControlActivity;
import com.zenvarex.etong.carnet.RemoteMusicActivity;
import com.zenvarex.etong.carnet.SearchServerDialog;

public class CarRemote extends Activity {
	private static final String TAG = "=== CarRemote ===";
	private Context mContext;
	private BMapApiApp mApp;
	private ProgressDialog mProgressDialog;

	private static final int SHOW_SERVER_DIALOG = 1001;

	private static final int MSG_HANDLER1 = 100;
	private static final int MSG_HANDLER2 = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() >>>>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_car_remote);
		// init() runs first because it assigns mContext and mApp, which the click handlers and
		// connect() read.
		init();
		initViews();
	}

	private void init() {
		Log.d(TAG, "init() >>>>>");
		mContext = this;
		mApp = (BMapApiApp) getApplication();
		mProgressDialog = new ProgressDialog(mContext);
	}

	private void initViews() {
		Log.d(TAG, "initViews() >>>>>");
		// showDialog() makes the activity build the dialog through onCreateDialog() on first use
		// and reuse it for later calls with the same id.
		showDialog(SHOW_SERVER_DIALOG);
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

	/**
	 * Every message reaches the default branch and is ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}
		};
	};

	public void onBtnBack(View v) {
		onBackPressed();
	}

	public void onLinearControl(View v) {
		startActivity(new Intent(mContext, RemoteControlActivity.class));
	}

	public void onLinearMusic(View v) {
		startActivity(new Intent(mContext, RemoteMusicActivity.class));
	}

	public void onLinearScreen(View v) {
		Toast.makeText(mContext, R.string.no_use, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The old client is stopped only when its linkStatus is LINK_SUCCESS, and the new client and
	 * its Command are assigned one after the other, so mApp.command wraps the client just
	 * installed.
	 */
	public void connect(String ip) {
		Log.d(TAG, "connect() >>> IP = " + ip);
		mApp.ip = ip;

		try {
			if (mApp.mClient.linkStatus == MobileClient.LINK_SUCCESS) {
				mApp.mClient.stop();
			}
			mApp.mClient = new MobileClient(ip, 6000);
			mApp.command = new Command(mApp.mClient);
		} catch (Exception e) {
		}

		// init() runs on a new thread rather than the caller's and reads mApp.mClient when it
		// runs, so it acts on whatever client the try block left in place.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mApp.mClient.init();
			}
		}).start();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only SHOW_SERVER_DIALOG gets a SearchServerDialog; any other id is left to the base
		// class.
		switch (id) {
		case SHOW_SERVER_DIALOG:
			dialog = new SearchServerDialog(this);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Shows mProgressDialog with the app name before an empty background step, then dismisses it
	 * if it is still showing.
	 */
	private class MyTask extends AsyncTask<Void, Void, Void> {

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
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

	}
}
