/*
 * Downloads one APK in a started, unbound service, shows its progress in a custom notification and
 * opens the installer when it finishes. onStartCommand reads the AppSoft extra and calls download,
 * which starts a Downloader on a worker thread and then schedules a Timer that reads its percent
 * every 500 ms and posts it to mHandler. The handler redraws the notification, and at 100 percent
 * it opens the installer, deletes the download history and stops the service. Failures cancel the
 * timer and notification, show a toast and stop the service.
 */
package com.zenvarex.etong;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenvarex.etong.store.AppSoft;
import com.zenvarex.etong.store.Downloader;
import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CarDownloadService extends Service {

	private static final String TAG = "=== CarDownloadService ===";

	private static final int MSG_UPDATE_PROGRESS = 10001;
	private static final int MSG_DOWNLOAD_FAILED = 10002;

	/**
     * notification通知的id
     */
	private static final int NOTIFICATION_ID = 1001;
	
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private RemoteViews mViews;
	private Timer timer;
	/**
	 * Written by the timer task on the Timer thread and read in handleMessage.
	 */
	private int mProgress;
	
	private Downloader mDownloader;
	private AppSoft appSoft;
	private Context mContext;
	
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the service, which is
	 * the main thread, so every case below runs there.
	 */
	Handler mHandler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_PROGRESS://更新通知栏progress；百分比
            	mViews.setProgressBar(R.id.progress, 100, mProgress, false);
            	mViews.setTextViewText(R.id.textview, mProgress + " %");
                //向系统发出notification
                mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                // Reaching 100 is the only completion signal, so the timer keeps firing and
                // redrawing until getPercent reports at least 100.
                if(mProgress >= 100) {
                	//下载完后，取消notification，取消timer等；
                	timer.cancel();
                	mNotificationManager.cancel(NOTIFICATION_ID);
                	//这个file为刚下载的apk文件
                    File file = new File(appSoft.apkPath);
                    if (file.exists()) {
                    //安装刚下载完毕的apk；
                    	Intent it = new Intent(Intent.ACTION_VIEW);
                    	it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    	// Needed because startActivity is called from a Service context, which has
                    	// no activity task to join.
                    	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	startActivity(it);
                    }
                    
                    //删除下载记录
                	mDownloader.deleteHistory();
                    
                    stopSelf();
                }
                break;
            case MSG_DOWNLOAD_FAILED:
            case Downloader.MSG_THREAD_ERROR: //Downloader发出的下载出错消息
            	//下载出错，取消timer和notification；下载线程出错时保存下载记录；关闭service
            	timer.cancel(); //删除timer;
            	mNotificationManager.cancel(NOTIFICATION_ID); //删除notification;
            	Utils.showShortToast(mContext, R.string.notify_download_failed);
            	Constants.isDownloading = false; //下载标识为false，表示未下载
            	// MSG_DOWNLOAD_FAILED is only sent when download() threw before starting, so
            	// history is saved only for errors raised by the Downloader's threads.
            	if (msg.what != MSG_DOWNLOAD_FAILED) mDownloader.saveDownHistory();  //下载线程出错时保存下载记录
            	stopSelf();
            	break;
            default:
            	break;
            }
        }
    };
	
	@Override
	public void onCreate() {
		 Log.e(TAG, "onCreate() >>>");
		 super.onCreate();
		 
		mContext = this;
		//创建Notification,绑定RemoteViews以及PendingIntent
    	mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	mNotification = new Notification(R.drawable.ic_launcher, getString(R.string.setup_begin_download), System.currentTimeMillis());
    	mViews = new RemoteViews(getPackageName(), R.layout.item_layout_notify2);
    	mViews.setImageViewResource(R.id.image, R.drawable.ic_launcher);
    	// Tapping the notification opens CarUserInfo.
    	Intent it = new Intent(this, CarUserInfo.class);
    	PendingIntent contentIntent = PendingIntent //点击通知跳转activity
    			.getActivity(this, 0, it, 0);
    	mNotification.contentView = mViews;
    	mNotification.contentIntent = contentIntent;
    	//设置notification的flags
    	mNotification.flags |= Notification.FLAG_NO_CLEAR;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onStartCommand() >>>");
		
		// The intent can be null when the system restarts the service, so a missing extra also
		// leads to stopSelf.
		appSoft = intent != null ? (AppSoft) intent.getSerializableExtra("apk_to_download") : null;//要下载的app信息
		
		// Created before the null check because onDestroy always calls timer.cancel(), which would
		// fail on a null timer after the early stopSelf.
		timer = new Timer();
		
		if(appSoft != null){
			Log.d(TAG, "appSoft  is not null");
			Log.d(TAG, "apk apk = " + appSoft.apk);
			Log.d(TAG, "apk path = " + appSoft.apkPath);
			download(appSoft.apk, appSoft.apkPath); 
		} else { //app信息为null时，关闭service；
			Log.d(TAG, "appSoft  is null");
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy() >>>");
		Constants.isDownloading = false; 
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void download(final String fileUrl, final String filePath) {
		//开启线程下载文件
		new Thread(new Runnable() {
			//第一步oncreate--->第二步onStartCommand--->第三步download
			@Override
			public void run() {
				mDownloader = new Downloader(mContext, fileUrl, filePath, 4, mHandler);
				try {
					mDownloader.download(); //下载操作
					// Set only when download() returns without throwing.
					Constants.isDownloading = true;
				} catch (Downloader.DownloadException e) {
					Log.d(TAG, e.toString());
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
					return; //未开始下载，不设计划任务
				}
				//设置计划任务
				try {
					// The first run happens at once, then every 500 ms. If getPercent returns 37,
					// the notification shows a 37/100 bar and the text "37 %".
					timer.schedule(new TimerTask() {
	    	        	@Override
						public void run() {
	    	        		//获取当前下载百分比
	    	        		mProgress = mDownloader.getPercent();
	    	        		mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
	    	        	}
					}, 0, 500); //0ms后开始，每隔500ms执行一次
				} catch (IllegalStateException e) { //计划前已下载出错，timer已被取消
					Constants.isDownloading = false;
				}
			}

		}).start();
	}

}
