/*
 * A dialog for picking a server IP in one of three ways: typing it, choosing one of the app's
 * known IPs, or running a LAN search. The constructor needs a CarRemote context and reads
 * BMapApiApp.mServerIPs. onCreate builds the views, a broadcast receiver that reloads those IPs,
 * and the button handlers. LanSearcher callbacks are posted to MyHandler, which updates the list
 * and the status text. setOnShowListener registers the receiver and setOnDismissListener
 * unregisters it, so the two calls must be paired and onCreate must run first.
 */
package com.zenvarex.etong.carnet;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvarex.etong.BMapApiApp;
import com.zenvarex.etong.CarRemote;
import com.zenvarex.etong.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchServerDialog extends Dialog {
	private final String TAG = "SearchServerDialog";
	/**
	 * The what codes of MyHandler messages: SEARCH_FINISH when the searcher ends, FIND_NEW_SERVER
	 * with the IP string in obj.
	 */
	static final int SEARCH_FINISH=1;
	static final int FIND_NEW_SERVER=2;
	private CarRemote carRemote;
	private Button btnCancel;
	private TextView txtInfo;
	private ListView lstServerIPs;
	/**
	 * Keeps a second search from starting. It is set true only when search() succeeds, and is
	 * cleared by a finish, a cancel, a list pick, onStop or back.
	 */
	private boolean isSearching =false;
	private LanSearcher mLanSearcher;
	/**
	 * Holds the IPs found by the current LAN search, while mAppServerIps holds a copy of the app's
	 * known IPs; the list shows whichever of the two backs the current adapter.
	 */
	private List<String> mServerIps;
	private MyHandler mHandler;
	private ArrayAdapter<String> mArrayAdapter;
	private TextView tv_ip;

	BMapApiApp app;
	private List<String> mAppServerIps;
	public SearchServerDialog(Context context) {
		super(context,R.style.MyAlertDialog);
		Log.e(TAG, "SearchServerDialog()");
		mServerIps=new ArrayList<String>();
		// Made in the constructor, so handleMessage runs on the looper of the thread that builds
		// the dialog.
		mHandler=new MyHandler();
		// The cast throws ClassCastException unless the dialog is built with a CarRemote.
		carRemote=(CarRemote) context;
		app = (BMapApiApp) carRemote.getApplication();
		mAppServerIps = new ArrayList<String>();
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_layout_search_server);
		
		Log.e(TAG, "create");
		
		btnCancel=(Button) findViewById(R.id.btn_cancel_search);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mLanSearcher!=null){
					isSearching=false;
					mLanSearcher.setCancel(true);
				}
				dismiss();
			}
		});
		txtInfo=(TextView) findViewById(R.id.txt_search_progress);
		txtInfo.setText(R.string.search_progress_pre);
		
		lstServerIPs=(ListView) findViewById(R.id.lst_server_ips);
		// First fill of the list from the application's IP list; the adapter shows this copy, not
		// app.mServerIPs itself.
		mAppServerIps.addAll(app.mServerIPs);
		mArrayAdapter=new ArrayAdapter<String>(carRemote, android.R.layout.simple_list_item_1,  mAppServerIps);
		lstServerIPs.setAdapter(mArrayAdapter);
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// While registered, rebuilds the adapter from app.mServerIPs each time this action
				// arrives.
				if (intent.getAction().equals("com.mobileCilent.appIpChanged")) {

					Log.e(TAG, "re");
					if (lstServerIPs != null) {
						mAppServerIps.clear();
						mAppServerIps.addAll(app.mServerIPs);
						mArrayAdapter=new ArrayAdapter<String>(carRemote, 
								android.R.layout.simple_list_item_1,  mAppServerIps);
						lstServerIPs.setAdapter(mArrayAdapter);
						mArrayAdapter.notifyDataSetChanged();
					}
				}
			}
		};
		
		lstServerIPs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows use simple_list_item_1, whose root is a TextView, so the cast gives the IP
				// text. Picking a row only fills the input field and stops any search; connecting
				// still needs the connect button.
				CharSequence ip= ((TextView)view).getText();
				tv_ip.setText(ip.toString());
				
				if(mLanSearcher!=null){
					isSearching=false;
					mLanSearcher.setCancel(true);
				}
			}

		});
		tv_ip = (TextView)(findViewById(R.id.txt_search_ip));
		SharedPreferences settings=carRemote.getSharedPreferences("setting" ,Context.MODE_PRIVATE);
		// Prefills the last saved IP, or an empty field if none was saved.
		tv_ip.setText("" + settings.getString("ip", ""));
		
		findViewById(R.id.btn_search_connect).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Three outcomes: empty text shows error, a malformed address shows error2, and a
				// valid one is saved, connected to and the dialog closed.
				if(!tv_ip.getText().toString().equals("")){
					Pattern pattern=Pattern.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");
					Matcher matcher=pattern.matcher(tv_ip.getText().toString() );
					if(matcher.matches()){
						SharedPreferences.Editor settingsEdit=carRemote.getSharedPreferences("setting" ,Context.MODE_PRIVATE).edit();
						settingsEdit.putString("ip", tv_ip.getText().toString());
						settingsEdit.commit();
						Toast.makeText(carRemote, R.string.succ, Toast.LENGTH_SHORT).show();
						carRemote.connect(tv_ip.getText().toString());
						dismiss();
					}else{
						Toast.makeText(carRemote, R.string.error2, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(carRemote, R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		
		findViewById(R.id.btn_search_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isSearching){
					// Clears earlier results; the list keeps its current adapter until the first
					// FIND_NEW_SERVER swaps it over to mServerIps.
					mServerIps.clear();
					mArrayAdapter.notifyDataSetChanged();
					mLanSearcher=new LanSearcher();
					mLanSearcher.setLanSearcherListener(new LanSearcherListener() {
						
						@Override
						public void searchEnd() {
							Log.d(TAG, "search end");
							// The callbacks only post messages, so all view changes happen in
							// MyHandler.handleMessage.
							mHandler.sendEmptyMessage(SEARCH_FINISH);
						}
						
						@Override
						public void foundServer(String ip) {
							mHandler.sendMessage(Message.obtain(mHandler, FIND_NEW_SERVER,ip));
							
						}
					});
					
					boolean result=mLanSearcher.search(6000, 6, 200);
					// A false result leaves isSearching false, so the search button can be pressed
					// again.
					if(!result){
						txtInfo.setText(R.string.network_error);
					}else{
						isSearching=true;
						txtInfo.setText(R.string.search_progress);
					}
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "Search server dialog onStart");
	}
	
	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		super.setOnDismissListener(listener);
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, so this call must follow a setOnShowListener call.
		carRemote.unregisterReceiver(receiver);

	}
	@Override
	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		super.setOnShowListener(listener);
		// Uses lstServerIPs and receiver, which are both set in onCreate, so the dialog must
		// already be created.
		mAppServerIps.clear();
		mAppServerIps.addAll(app.mServerIPs);
		mArrayAdapter=new ArrayAdapter<String>(carRemote, 
				android.R.layout.simple_list_item_1,  mAppServerIps);
		lstServerIPs.setAdapter(mArrayAdapter);
		mArrayAdapter.notifyDataSetChanged();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mobileCilent.appIpChanged");
		carRemote.registerReceiver(receiver, intentFilter);
	}
	
	BroadcastReceiver receiver;

	@Override
	protected void onStop() {
		Log.e(TAG, "onStop");
		// Resets the results and the status text and stops any running search, so reopening starts
		// from the pre-search state.
		if(mServerIps!=null){
			mServerIps.clear();	
			mArrayAdapter.notifyDataSetChanged();
			txtInfo.setText(R.string.search_progress_pre);
		}
		if(mLanSearcher!=null){
			isSearching=false;
			mLanSearcher.setCancel(true);
		}
		
		super.onStop();
	}



	@Override
	public void onBackPressed() {
		// When a searcher exists this only cancels it; super.onBackPressed then cancels the dialog
		// if it is cancelable.
		if(mLanSearcher!=null){
			isSearching=false;
			mLanSearcher.setCancel(true);
		}else{
			dismiss();
		}
		super.onBackPressed();
	}

	class MyHandler extends Handler{

		public MyHandler() {
		}

		/**
		 * The looper argument is not passed on to Handler, so this constructor also binds to the
		 * current thread's looper.
		 */
		public MyHandler(Looper looper) {
		}

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case SEARCH_FINISH:
				if(txtInfo!=null){
					// An empty result list shows no_vnc_server; otherwise search_finish is shown.
					if(mServerIps.size()==0){
						txtInfo.setText(R.string.no_vnc_server);
					}else{
						txtInfo.setText(R.string.search_finish);
					}
				}
				isSearching=false;
				break;
			case FIND_NEW_SERVER:
				String ip=(String)msg.obj;
				Log.d(TAG, "Handle find new server, ip: "+ip);
				mServerIps.add(ip);
				// Each found server leads to a new adapter over mServerIps, which replaces the
				// view of mAppServerIps.
				if(mArrayAdapter!=null){
					mArrayAdapter=new ArrayAdapter<String>(carRemote, android.R.layout.simple_list_item_1,  mServerIps);
				}
				lstServerIPs.setAdapter(mArrayAdapter);
				mArrayAdapter.notifyDataSetChanged();
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
}
