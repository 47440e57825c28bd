/*
 * Lets the user pick local audio files and upload them over FTP to a remote device, then sends
 * that device a play command for what was uploaded. Files come from one of two views: a flat song
 * list read once from the MediaStore, or a directory browser over external storage. The browser
 * shows only audio files and folders that contain some, and caches listings of shallow folders.
 * Both views keep a selectedList on their adapter, and FtpTask reads the list of the active view.
 * Back, up and folder taps share one 400 ms debounce, and navigation goes through mHandler
 * messages on the main thread. The upload root is one of three paths; the choice is saved in the
 * "setting" preferences and restored in initViews.
 */
package com.zenvarex.etong.carnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvarex.etong.BMapApiApp;
import com.zenvarex.etong.R;
import com.zenvarex.etong.carnet.Command.MusicCommand;
import com.zenvarex.etong.carnet.FileListAdapter.FileItemEntity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class RemoteMusicActivity extends Activity {

	private static final String TAG = "=== RemoteMusicActivity ===";
	
	private Button bt_byMusic, bt_byDir, bt_selectAll, bt_send, bt_up;
	private TextView tv_path;
	private ListView lv_fileList, lv_allMusic, lv_music_set_frame;
	private RelativeLayout musicPathLayout, music_set_frame;
	private ProgressDialog musicDialog, mpDialog, uploadDialog;
	private ImageView iv_set;
	/**
	 * Remote folder the upload goes to. It is set only for storage choices 0, 1 and 2; any other
	 * stored value leaves it null.
	 */
	private String homePath, remoteRootPath = null;
	private Context mContext = null;
	private FileListAdapter adapter_fileList = null, adapter_allMusicList = null;
	private boolean isByMusic = true;// 是否根据音乐列表
	/**
	 * Folder listings keyed by absolute path. Entries are only added, so a cached folder keeps its
	 * first listing for the life of this activity.
	 */
	private HashMap<String, ArrayList<FileItemEntity>> folderCache = null;
	/**
	 * Song entries read from the MediaStore. They are loaded once, and later by-song switches
	 * reuse the same entity objects.
	 */
	private ArrayList<FileItemEntity> allMusic = null;
	/**
	 * Folder shown in the browser. ListFileTask writes it from a background thread, and the
	 * handler compares it with the storage root.
	 */
	private String currentPath = null;
	/**
	 * Time of the last accepted back, up or folder tap. A tap is ignored if it comes 400 ms or
	 * less after this.
	 */
	long lastUpTime = 0;
	private BMapApiApp app;

	/**
	 * What codes for mHandler; MSG_LOADFILE is read but does nothing.
	 */
	private final int MSG_UP = 1;
	private final int MSG_BACK = 2;
	private final int MSG_CANCEL_UPLOAD = 3;
	private final int MSG_SELECTALL = 4;
	private final int MSG_LOADFILE = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music);
		mContext = this;
		// The storage root is both the start folder and the lowest level the browser can climb up
		// to.
		homePath = Environment.getExternalStorageDirectory().getPath();
		currentPath = homePath;
		initViews();
		allMusic = new ArrayList<FileListAdapter.FileItemEntity>();
		folderCache = new HashMap<String, ArrayList<FileItemEntity>>();
		isByMusic = true;
		if (isByMusic) {
			new ListAllMusicTask().execute();
		} else {
			new ListFileTask().execute(homePath);
		}
		app = (BMapApiApp) mContext.getApplicationContext();
	}

	@Override
	protected void onPause() {
		Log.e("ttttttt", "onPause");
		// Dismisses the list and upload spinners before the activity leaves the foreground;
		// musicDialog is left as is.
		mpDialog.dismiss();
		uploadDialog.dismiss();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// init runs on a new thread and only when the link status is NO_LINK or LINK_FAILURE.
		if (app.mClient != null) {
			if (app.mClient.linkStatus == MobileClient.NO_LINK
					|| app.mClient.linkStatus == MobileClient.LINK_FAILURE) {
				new Thread(new Runnable() {
					public void run() {
						app.mClient.init();
					}
				}).start();
			}
		}
	}

	/***
	 * 返回逻辑处理
	 */
	@Override
	public void onBackPressed() {
		// Debounce: a back press at 1000 ms is handled, one at 1300 ms is dropped (300 ≤ 400), and
		// one at 1500 ms is handled again.
		if (System.currentTimeMillis() - lastUpTime > 400L) {
			lastUpTime = System.currentTimeMillis();
			mHandler.sendEmptyMessage(MSG_BACK);
		}
	}

	/**
	 * Runs on the main thread, so the adapter lists and selection are changed only here or in
	 * other UI callbacks.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UP:
				// At the storage root the up button does nothing. Deeper down, the selection is
				// dropped before the parent folder is listed, so nothing stays selected in a
				// folder that is no longer shown.
				if (!currentPath.equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())) {
					for (FileItemEntity item : adapter_fileList.selectedList) {
						item.setSelected(false);
					}
					adapter_fileList.notifyDataSetChanged();
					adapter_fileList.selectedList.clear();
					// The list was just cleared, so this check always turns multi-select off and
					// folder taps open folders again.
					if (adapter_fileList.selectedList.size() == 0) {
						adapter_fileList.isMultiSelected = false;
					} else {
						adapter_fileList.isMultiSelected = true;
					}
					new ListFileTask().execute(new File(currentPath).getParent());
				}
				break;
			case MSG_BACK:
				if (music_set_frame.getVisibility() == View.VISIBLE) {
					music_set_frame.setVisibility(View.GONE);
				} else {
					// In by-song mode or at the storage root back closes the activity; deeper it
					// goes up one level like the up button.
					if (isByMusic || currentPath.equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())) {
						RemoteMusicActivity.this.finish();
					} else {
						for (FileItemEntity item : adapter_fileList.selectedList) {
							item.setSelected(false);
						}
						adapter_fileList.notifyDataSetChanged();
						adapter_fileList.selectedList.clear();
						if (adapter_fileList.selectedList.size() == 0) {
							adapter_fileList.isMultiSelected = false;
						} else {
							adapter_fileList.isMultiSelected = true;
						}
						new ListFileTask().execute(new File(currentPath).getParent());
					}
				}
				break;
			// Clears the browser selection after an upload starts or is cancelled; the flags are
			// reset on each entity so cached listings show them unselected.
			case MSG_CANCEL_UPLOAD:
				for (FileItemEntity item : adapter_fileList.selectedList) {
					item.setSelected(false);
				}
				adapter_fileList.notifyDataSetChanged();
				adapter_fileList.selectedList.clear();
				if (adapter_fileList.selectedList.size() == 0) {
					adapter_fileList.isMultiSelected = false;
				} else {
					adapter_fileList.isMultiSelected = true;
				}
				break;
			case MSG_SELECTALL:
				if (isByMusic) {
					// Toggles by comparing counts only: with 5 songs and 3 selected, all 5 become
					// selected; with 5 of 5 selected, all are cleared.
					if (adapter_allMusicList.selectedList.size() == adapter_allMusicList.getList().size()) {
						adapter_allMusicList.selectedList.clear();
						for (FileItemEntity item : adapter_allMusicList.getList()) {
							item.setSelected(false);
						}
					} else {
						adapter_allMusicList.selectedList.clear();
						for (FileItemEntity item : adapter_allMusicList.getList()) {
							item.setSelected(true);
						}
						adapter_allMusicList.selectedList.addAll(adapter_allMusicList.getList());
					}
					adapter_allMusicList.notifyDataSetChanged();
				} else {
					// Same count-based toggle for the current folder, after which multi-select
					// mode follows whether anything is left selected.
					if (adapter_fileList.selectedList.size() == adapter_fileList.getList().size()) {
						adapter_fileList.selectedList.clear();
						for (FileItemEntity item : adapter_fileList.getList()) {
							item.setSelected(false);
						}
						adapter_fileList.notifyDataSetChanged();
					} else {
						adapter_fileList.selectedList.clear();
						for (FileItemEntity item : adapter_fileList.getList()) {
							item.setSelected(true);
						}
						adapter_fileList.selectedList.addAll(adapter_fileList.getList());
						adapter_fileList.notifyDataSetChanged();
					}
					if (adapter_fileList.selectedList.size() == 0) {
						adapter_fileList.isMultiSelected = false;
					} else {
						adapter_fileList.isMultiSelected = true;
					}
				}
				break;
			case MSG_LOADFILE:
				String path = msg.getData().getString("path");
				if (path.equals(currentPath)) {

				}
				break;
			default:
				break;
			}
		}
	};

	/***
	 * 对界面控件进行赋值
	 */
	private void initViews() {
		bt_byMusic = (Button) findViewById(R.id.music_bt_by_song);
		bt_byDir = (Button) findViewById(R.id.music_bt_by_dir);
		bt_byMusic.setSelected(true);
		isByMusic = true;
		bt_selectAll = (Button) findViewById(R.id.music_bt_selectall);
		iv_set = (ImageView) findViewById(R.id.music_bt_set);
		bt_send = (Button) findViewById(R.id.music_bt_send);
		bt_up = (Button) findViewById(R.id.music_bt_up);
		tv_path = (TextView) findViewById(R.id.music_tv_path);
		musicPathLayout = (RelativeLayout) findViewById(R.id.music_path);
		music_set_frame = (RelativeLayout) findViewById(R.id.music_set_frame);
		lv_music_set_frame = (ListView) findViewById(R.id.music_set_frame_list);
		lv_allMusic = (ListView) findViewById(R.id.music_lv_allMusic);
		lv_fileList = (ListView) findViewById(R.id.music_lv_fileList);
		adapter_fileList = new FileListAdapter(mContext);
		lv_fileList.setAdapter(adapter_fileList);
		lv_fileList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While anything is selected, a tap toggles the item whether it is a file or a
				// folder, so folders can be chosen for upload instead of opened.
				if (adapter_fileList.isMultiSelected) {
					if (adapter_fileList.getItem(position).isSelected()) {
						adapter_fileList.getItem(position).setSelected(false);
						adapter_fileList.selectedList.remove(adapter_fileList.getItem(position));
					} else {
						adapter_fileList.getItem(position).setSelected(true);
						adapter_fileList.selectedList.add(adapter_fileList.getItem(position));
					}
				} else {
					// With nothing selected, a file tap starts a selection and a folder tap opens
					// the folder, debounced like the up button.
					if (adapter_fileList.getItem(position).isFile()) {
						if (adapter_fileList.getItem(position).isSelected()) {
							adapter_fileList.getItem(position).setSelected(false);
							adapter_fileList.selectedList.remove(adapter_fileList.getItem(position));
						} else {
							adapter_fileList.getItem(position).setSelected(true);
							adapter_fileList.selectedList.add(adapter_fileList.getItem(position));
						}
					} else {// 文件夹
						if (System.currentTimeMillis() - lastUpTime > 400L) {
							lastUpTime = System.currentTimeMillis();
							new ListFileTask().execute(adapter_fileList.getItem(position).getFilePath());
						}
					}
				}
				// Multi-select mode is derived from the selection after each tap; removing the
				// last selected item drops back to open-on-tap for folders.
				if (adapter_fileList.selectedList.size() == 0) {
					adapter_fileList.isMultiSelected = false;
				} else {
					adapter_fileList.isMultiSelected = true;
				}
				adapter_fileList.notifyDataSetChanged();
			}

		});

		bt_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - lastUpTime > 400L) {
					lastUpTime = System.currentTimeMillis();
					mHandler.sendEmptyMessage(MSG_UP);
				}
			}
		});

		bt_byDir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bt_byMusic.setSelected(false);
				bt_byDir.setSelected(true);
				// Switching to folder view always restarts at the storage root, not at the last
				// browsed folder.
				lv_allMusic.setVisibility(View.GONE);
				lv_fileList.setVisibility(View.VISIBLE);
				musicPathLayout.setVisibility(View.VISIBLE);
				isByMusic = false;
				new ListFileTask().execute(homePath);
				// ListFileTask shows mpDialog in onPreExecute, which has already run, so this only
				// closes a song-list spinner that may still be up.
				if (musicDialog.isShowing()) {
					musicDialog.dismiss();
				}
			}
		});
		bt_selectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(MSG_SELECTALL);
			}
		});

		bt_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uploads are allowed only with a client whose linkStatus is LINK_SUCCESS.
				if (app.mClient == null || app.mClient.linkStatus != MobileClient.LINK_SUCCESS) {
					Toast.makeText(mContext, R.string.main_connect_no, Toast.LENGTH_SHORT).show();
					return;
				}
				if (isByMusic) {
					if (adapter_allMusicList.selectedList.size() == 0) {
						Toast.makeText(mContext, R.string.music_select_null, Toast.LENGTH_SHORT).show();
					} else {
						new FtpTask().execute();
					}
				} else {
					if (adapter_fileList.selectedList.size() == 0) {
						Toast.makeText(mContext, R.string.music_select_null, Toast.LENGTH_SHORT).show();
					} else {
						new FtpTask().execute();
					}
				}
			}
		});

		bt_byMusic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bt_byMusic.setSelected(true);
				bt_byDir.setSelected(false);
				lv_allMusic.setVisibility(View.VISIBLE);
				lv_fileList.setVisibility(View.GONE);
				musicPathLayout.setVisibility(View.GONE);
				isByMusic = true;
				// The MediaStore query is skipped when allMusic is already filled, so this switch
				// only refreshes the adapter from the cached songs.
				new ListAllMusicTask().execute();
				if (mpDialog.isShowing()) {
					mpDialog.dismiss();
				}
			}
		});

		adapter_allMusicList = new FileListAdapter(mContext);
		// Song list taps always toggle selection, since this view has no folders to open.
		adapter_allMusicList.isMultiSelected = true;
		lv_allMusic.setAdapter(adapter_allMusicList);
		lv_allMusic.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter_allMusicList.getItem(position).isSelected()) {
					adapter_allMusicList.getItem(position).setSelected(false);
					adapter_allMusicList.selectedList.remove(adapter_allMusicList.getItem(position));
				} else {
					adapter_allMusicList.getItem(position).setSelected(true);
					adapter_allMusicList.selectedList.add(adapter_allMusicList.getItem(position));
				}
				adapter_allMusicList.notifyDataSetChanged();
			}

		});
		/***
		 * 设置音乐上传到车机的存储路径
		 */
		lv_music_set_frame.setAdapter(new MusicSetListAdapter(mContext));
		iv_set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (music_set_frame.getVisibility() == View.GONE) {
					music_set_frame.setVisibility(View.VISIBLE);
				} else {
					music_set_frame.setVisibility(View.GONE);
				}
			}
		});
		SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
		// The stored value is the index that was tapped in the storage list; with no saved value
		// it defaults to 0, the /sdcard root.
		int store = sp.getInt("stroe", 0);
		iv_set.setImageDrawable(null);
		if (store == 0) {
			remoteRootPath = "/sdcard";
			iv_set.setImageResource(R.drawable.music_setting_sd);
		} else if (store == 1) {
			remoteRootPath = "/udisk";
			iv_set.setImageResource(R.drawable.music_setting_usb);
		} else if (store == 2) {
			remoteRootPath = "/extsd";
			iv_set.setImageResource(R.drawable.music_setting_local);
		}

		lv_music_set_frame.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				music_set_frame.setVisibility(View.GONE);
				iv_set.setImageDrawable(null);
				// Same index-to-path mapping as at startup. The index is saved even if it falls
				// outside 0 to 2, and in that case the path and icon are left cleared or
				// unchanged.
				if (index == 0) {
					remoteRootPath = "/sdcard";
					iv_set.setImageResource(R.drawable.music_setting_sd);
				} else if (index == 1) {
					remoteRootPath = "/udisk";
					iv_set.setImageResource(R.drawable.music_setting_usb);
				} else if (index == 2) {
					remoteRootPath = "/extsd";
					iv_set.setImageResource(R.drawable.music_setting_local);
				}
				SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
				Editor editor = sp.edit();
				editor.putInt("stroe", index);
				editor.commit();
			}
		});

		musicDialog = new ProgressDialog(mContext);
		musicDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		musicDialog.setMessage(getString(R.string.prodialog_msg));
		musicDialog.setCancelable(true);

		mpDialog = new ProgressDialog(mContext);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(getString(R.string.prodialog_msg));
		mpDialog.setCancelable(true);

		uploadDialog = new ProgressDialog(mContext);
		uploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		uploadDialog.setMessage(getString(R.string.music_upload_dialog_msg));
		uploadDialog.setCancelable(true);
		// The cancel button clears the selection of whichever view is active before it flags the
		// upload.
		uploadDialog.setButton(getString(R.string.oprater_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isByMusic) {
					for (FileItemEntity entity : adapter_allMusicList.selectedList) {
						entity.setSelected(false);
					}
					adapter_allMusicList.selectedList.clear();
					adapter_allMusicList.notifyDataSetChanged();
				} else {
					mHandler.sendEmptyMessage(MSG_CANCEL_UPLOAD);
				}
				// Sets the command's cancelUpload flag to stop the running upload; the
				// selection is cleared before that.
				app.command.cancelUpload = true;
				dialog.cancel();
			}
		});
	}

	class ListAllMusicTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			musicDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Queries only on the first run. Each row gives the file path (DATA), display name and
			// size, and every entry is marked as a file.
			if (allMusic.size() <= 0) {
				ContentResolver musicResolver = getContentResolver();
				Cursor cursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToPrevious();
					String filePath, fileName;
					long size;
					// A new cursor sits before its first row, so this loop visits each row once
					// from the first.
					while (cursor.moveToNext()) {
						filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
						fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
						size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
						FileItemEntity fe = adapter_allMusicList.new FileItemEntity();
						fe.setFileName(fileName);
						fe.setFilePath(filePath);
						fe.setFile(true);
						fe.setFileSize(size);
						allMusic.add(fe);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// Refills the adapter's own list with the shared song entities, so selection flags
			// already set on them show again.
			adapter_allMusicList.getList().clear();
			adapter_allMusicList.getList().addAll(allMusic);
			adapter_allMusicList.notifyDataSetChanged();
			if (musicDialog.isShowing()) {
				musicDialog.dismiss();
			}
		}
	}

	class ListFileTask extends AsyncTask<String, ArrayList<FileItemEntity>, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mpDialog.show();
		}

		@Override
		protected Void doInBackground(String... paths) {
			try {
				String path = paths[0];
				// currentPath is set before the folder is read, so a later task started for
				// another folder overwrites it.
				currentPath = path;
				// A cached list is handed to the adapter as is, so selection flags set on its
				// items stay with them when the folder is shown again. The adapter takes the list
				// on the main thread, in onProgressUpdate.
				if (folderCache.get(path) != null) {
					publishProgress(folderCache.get(path));
				} else {
					File dir = new File(path);
					File[] files = dir.listFiles(new MyFilenameFilter());
					ArrayList<FileItemEntity> items = new ArrayList<FileItemEntity>();
					if (files != null) {
						for (File f : files) {
							FileItemEntity fe = adapter_fileList.new FileItemEntity();
							fe.setFileName(f.getName());
							fe.setFilePath(f.getAbsolutePath());
							if (f.isFile()) {
								fe.setFile(true);
								fe.setFileSize(f.length());
							} else {
								fe.setFile(false);
							}
							items.add(fe);
						}
					}
					// Publishes only if no newer ListFileTask has changed currentPath in the
					// meantime, so a slow listing cannot replace the folder the user moved to.
					if (path.equals(currentPath)) {
						publishProgress(items);
					}
					// Cache listings of the top three directory levels
					if (dir.getPath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())
							|| dir.getParent().equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())
							|| dir.getParentFile().getParent().equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())) {
						// With root /storage/emulated/0, the folders Music and Music/Pop under it
						// are cached but Music/Pop/Live is not. A cached list is stored even if it
						// was not shown.
						folderCache.put(path, items);
					}
				}
			} catch (Exception e) {
				// Any failure, for example a null parent near the top of the tree, ends the
				// listing with a log line. The adapter keeps its old list, and onPostExecute still
				// closes the spinner.
				Log.e(TAG, "load files error");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(ArrayList<FileItemEntity>... values) {
			// The adapter takes the list object itself; for a cached folder, this is the same list
			// stored in folderCache.
			adapter_fileList.setList(values[0]);
			tv_path.setText(currentPath);
			adapter_fileList.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			// The spinner closes whether the listing was shown, skipped as stale, or failed.
			if (mpDialog.isShowing()) {
				mpDialog.dismiss();
			}
		}
	}

	class FtpTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			uploadDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
			// Target address saved elsewhere in the "setting" preferences; the default is an empty
			// string when none has been stored.
			String ip = sp.getString("ip", "");
			ArrayList<String> files = new ArrayList<String>();
			// Collects paths from the active view. Selected folders are passed to
			// FileUtil.getFiles along with the list it fills.
			if (isByMusic) {
				for (FileItemEntity item : adapter_allMusicList.selectedList) {
					if (item.isFile()) {
						files.add(item.getFilePath());
					} else {
						FileUtil.getFiles(item.getFilePath(), files);
					}
				}
			} else {
				for (FileItemEntity item : adapter_fileList.selectedList) {
					if (item.isFile()) {
						files.add(item.getFilePath());
					} else {
						FileUtil.getFiles(item.getFilePath(), files);
					}
				}
			}
			// Clears the selection on the UI thread as soon as the path list is built, before the
			// upload call blocks.
			publishProgress();
			// With no paths collected, no upload is tried and result stays null, which
			// onPostExecute reports as an error.
			if (files.size() > 0) {
				try {
					// Blocks this background thread until ftpUploadKeepingNames returns; any
					// exception leaves result null.
					result = app.command.ftpUploadKeepingNames(ip, remoteRootPath, files);
				} catch (Exception e) {
					Log.e(TAG, "ftp error");
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (isByMusic) {
				for (FileItemEntity entity : adapter_allMusicList.selectedList) {
					entity.setSelected(false);
				}
				adapter_allMusicList.selectedList.clear();
				adapter_allMusicList.notifyDataSetChanged();
			} else {
				mHandler.sendEmptyMessage(MSG_CANCEL_UPLOAD);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			uploadDialog.dismiss();
			// A null result (empty list or exception) and the value "-1" both show the error
			// toast; nothing is sent to play.
			if (result == null || result.equals("-1")) {
				Toast.makeText(mContext, "传输出错", Toast.LENGTH_SHORT).show();
			} else if (result != null) {
				Toast.makeText(mContext, "传输" + result, Toast.LENGTH_SHORT).show();

				MusicCommand musicCommand = app.command.new MusicCommand();
				// A result with an extension names a single file, otherwise a folder
				if (result.contains(".")) {
					// For example, a result of "song.mp3" sends MsgID 3 and a result of "Music"
					// sends MsgID 4, with the result string as the content.
					musicCommand.MsgID = 3;
				} else {
					musicCommand.MsgID = 4;
				}
				musicCommand.MsgContent = result;
				app.command.sendMusicPlayCommand(musicCommand);
			}
		}
	}

	class MyFilenameFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String filename) {
			// The filter is called for each entry; dir is the folder being listed, so this builds
			// the entry's full path.
			File f = new File(dir, filename);
			if (f.isFile()) {
				// The suffix test is case-sensitive, so "a.mp3" is shown but "A.MP3" is not.
				if (filename.endsWith(".mp3") || filename.endsWith(".wma") || filename.endsWith(".midi") || filename.endsWith(".cda") || filename.endsWith(".wav") || filename.endsWith(".ra") || filename.endsWith(".rm") || filename.endsWith(".rmx") || filename.endsWith(".vqf")) {
					return true;
				} else {
					return false;
				}
			} else {
				// Folders are checked recursively: folder A holding only folder B that holds x.mp3
				// is shown, because B passes. Empty or unreadable folders are hidden, and every
				// check walks the whole subtree.
				File[] fs = f.listFiles(new MyFilenameFilter());
				if (fs != null && fs.length > 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

}
