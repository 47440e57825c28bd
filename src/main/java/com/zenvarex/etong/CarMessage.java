/*
 * Shows a list of service messages stored through a content provider, a detail pane for one
 * message, and loads messages from a server in batches keyed by message id. The refresh listener
 * runs UpMessageTask, which posts the saved maxId. The down-refresh listener runs DownMessageTask,
 * which posts the saved minId. Both tasks insert rows not already stored, save maxId and minId to
 * SharedPreferences, and requery the list cursor on the UI thread. Clicking a row fills the detail
 * pane and starts ImageTask, which downloads the message's first image into one fixed file.
 * Background threads report problems through mHandler, and maxId, minId and mIconFile are read and
 * written from both the UI thread and task threads.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.etong.items.MessageAdapter;
import com.zenvarex.etong.items.PullToRefreshListView;
import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarMessage extends Activity {
	private static final String TAG = "=== CarMessage ===";

	/**
	 * Codes for mHandler: background tasks send these with sendEmptyMessage so the toast is shown
	 * on the thread that owns mHandler.
	 */
	private static final int MSG_GET_FAILED = 100;// 获取消息失败
	private static final int MSG_NO_MORE = 101;// 获取全部消息
	private static final int MSG_GET_NODATA = 102; //暂无消息
	private static final int MSG_NETWORK_ERROR = 103; // 网络连接失败

	private TextView mTxtTitle, mTxtTime, mTxtContent;
	private ImageView mImgIcon;
	private Button mBtnDelete;
	private ProgressBar mProgress;
	private Context mContext;

	private PullToRefreshListView mListView;
	private LinearLayout llDetail;
	private MessageAdapter mAdapter;
	private Cursor mCursor;
	private SharedPreferences mPref;
	private SharedPreferences.Editor mEditor;
	private File mIconFile;

	private String mStrTitle = "", mStrTime = "", mStrContent = "";
	private String mStrImages = "";
	/**
	 * Row _id received from the list's delete icon through mHandler case 10011.
	 */
	private long deleteId;// 删除用
	/**
	 * Provider _id of the message shown in the detail pane; onBtnOption deletes this row.
	 */
	private long selectId; // 选中 项

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Highest and lowest server message ids fetched so far, persisted as message_maxid and
	 * message_minid; "0" when nothing has been saved.
	 */
	private String maxId, minId;
	private boolean isProgressShowing = false;// 是否在刷新数据
	private boolean isInDetail = false;// 是否在详细页面

	/**
	 * Filled by getMessageCount from the newest and oldest stored row of this service number, and
	 * reset to "0" when the column reads "null" or is empty.
	 */
	private String currDatabaseMaxId = "0"; // 数据库中最大id
	private String currDatabaseMinId = "0"; // 数据库中最小id

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() >>>>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_car_message);

		init();
		initViews();
	}

	private void init() {
		mContext = this;

		// The preference file name includes the service number, so each service number keeps its
		// own maxid and minid.
		mPref = getSharedPreferences("zenvarex_zone_"
				+ Constants.serviceNumber, Context.MODE_PRIVATE);
		mEditor = mPref.edit();

		maxId = mPref.getString("message_maxid", "0");
		minId = mPref.getString("message_minid", "0");
		Log.d(TAG, "======>maxid = " + maxId + " minId = " + minId);

		// A non-empty icon file from earlier use is deleted and recreated, so ImageTask's length
		// check cannot show an old image.
		mIconFile = Utils.createNewFile(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/ZenvarexZone/message_icon.jpg");
		if(mIconFile.length() != 0) {
			Log.d(TAG, "mIconFile length = " + mIconFile.length());
			mIconFile.delete();
			Log.d(TAG, "mIconFile length delete");
			mIconFile = Utils.createNewFile(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/ZenvarexZone/message_icon.jpg");
			Log.d(TAG, "mIconFile length = " + mIconFile.length());
		}
	}

	private void initViews() {
		mTxtTitle = (TextView) findViewById(R.id.txtMsgTitle);// 标题
		mTxtTime = (TextView) findViewById(R.id.txtMsgTime);// 时间
		mTxtContent = (TextView) findViewById(R.id.txtMsgContent);// 内容
		mImgIcon = (ImageView) findViewById(R.id.imgMSgIcon);// 图标

		mBtnDelete = (Button) findViewById(R.id.btnOption); // 删除按钮

		mProgress = (ProgressBar) findViewById(R.id.progressRight);// 刷新进度转圈
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		llDetail = (LinearLayout) findViewById(R.id.llDetail);

		// Rows for this service number only, newest server id first; the same cursor is requeried
		// after inserts and deletes so the list updates.
		mCursor = managedQuery(MessageItem.CONTENT_URI, null, "servnum='"
				+ Constants.serviceNumber + "'", null, "id DESC");
		// 列表中只显示标题，时间，删除
		mAdapter = new MessageAdapter(mHandler, mContext,
				R.layout.item_layout_message_list, mCursor, new String[] {
						"title", "addtime", "_id"}, new int[] {
						R.id.txtMessageTitle, R.id.txtMessageAddTime,
						R.id.imgMessageDelete});
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				new UpMessageTask().execute();
			}
		});

		mListView.setOnDownRefreshListener(new PullToRefreshListView.OnDownRefreshListener() {

			@Override
			public void onRefresh() {
				new DownMessageTask().execute();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter maps only three columns, so the row is read again by its _id to get
				// contents and images.
				Cursor cursor = getContentResolver().query(
						MessageItem.CONTENT_URI, null, "_id=" + id, null,
						"id DESC");

				if (cursor.moveToFirst()) {
					selectId = id;

					int titleColumn = cursor.getColumnIndex("title");
					int timeColumn = cursor.getColumnIndex("addtime");
					int imageColumn = cursor.getColumnIndex("images");
					int contentColumn = cursor.getColumnIndex("contents");
					Log.d("Test", "titleColumn = " + titleColumn
							+ " timeColumn = " + timeColumn
							+ "  contentColumn = " + contentColumn
							+ " imagesColumn = " + imageColumn);

					mStrTitle = cursor.getString(titleColumn);
					// addtime is stored in seconds
					mStrTime = sdf.format(new Date(Long.parseLong(cursor
							.getString(timeColumn)) * 1000));
					mStrContent = cursor.getString(contentColumn);
					mStrImages = cursor.getString(imageColumn);

					Log.d(TAG, mStrTitle + " | " + mStrTime + " | "
							+ mStrContent + " | " + mStrImages);
					mTxtTitle.setText(mStrTitle);
					mTxtTime.setText(mStrTime);
					mTxtContent.setText(mStrContent);

					
					// images is a "|"-separated list and only its first entry is fetched;
					// "a.jpg|b.jpg" yields "a.jpg", and an empty string yields "", which ImageTask
					// skips.
					new ImageTask().execute(mStrImages.split("\\|")[0]);
					toDetail();

					cursor.close();
				}
			}
		});

		// The first load runs only when a network is available; otherwise the list shows only what
		// is already stored.
		if(Utils.isNetworkAvailable(mContext)) {
			new UpMessageTask().execute();
		}
	}

	/**
	 * Hides the progress spinner even while a task runs; toMessageList brings it back from
	 * isProgressShowing.
	 */
	private void toDetail() {
		isInDetail = true;

		mListView.setVisibility(View.INVISIBLE);
		llDetail.setVisibility(View.VISIBLE);
		mBtnDelete.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.INVISIBLE);

		Log.d(TAG, "toDetail() >>>>> mStrImages = " + mStrImages);

	}

	private void toMessageList() {
		isInDetail = false;

		mListView.setVisibility(View.VISIBLE);
		llDetail.setVisibility(View.INVISIBLE);
		mBtnDelete.setVisibility(View.INVISIBLE);
		// The icon is hidden so the next message does not show this one's image before its own
		// download finishes.
		mImgIcon.setVisibility(View.GONE);

		if (isProgressShowing) {
			mProgress.setVisibility(View.VISIBLE);
		} else {
			mProgress.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume() >>>>>");
		super.onResume();

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause() >>>>>");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy() >>>>>");		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed() >>>>>");
		// In the detail pane, back returns to the list instead of closing the activity.
		if (!isInDetail) {
			super.onBackPressed();
		} else {
			toMessageList();
		}
	}

	public void onBtnBack(View v) {
		onBackPressed();
	}

	/**
	 * After confirmation, deletes the message open in the detail pane, requeries the shared cursor
	 * and returns to the list.
	 */
	public void onBtnOption(View v) {
		new MyZoneAlert.Builder(mContext)
				.setTitle(R.string.message_title_delete)
				.setMessage(R.string.message_message_delete)
				.setPositiveButton(R.string.main_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								getContentResolver().delete(
										MessageItem.CONTENT_URI,
										"_id=" + selectId, null);
								mCursor.requery();
								toMessageList();
							}
						})
				.setNegativeButton(R.string.main_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Matches on the server id with no servnum filter, so an id stored under any service number
	 * counts as present and is not inserted again.
	 */
	private boolean isMessageExist(String msgId) {
		boolean isExist = false;
		Cursor c = mContext.getContentResolver().query(
				MessageItem.CONTENT_URI, new String[] { "_id", "id" },
				"id=?", new String[] { msgId }, "id DESC");

		if (c != null) {
			if (c.getCount() > 0) {
				isExist = true;
			}
			c.close();
		}

		return isExist;
	}

	/**
	 * Counts this service number's rows, and because they are sorted id DESC, takes the first row
	 * as the highest id and the last as the lowest.
	 */
	private int getMessageCount() {
		Log.d(TAG, "getMessageCount");
		Cursor cursor = getContentResolver().query(MessageItem.CONTENT_URI,
				null, "servnum=?", new String[] { Constants.serviceNumber }, "id DESC");
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			Log.d(TAG, "count = " + count);

			if (count > 0) {
				if (cursor.moveToFirst()) {
					currDatabaseMaxId = cursor.getString(cursor.getColumnIndex("id"));
					Log.d(TAG, "currDatabaseMaxid = " + currDatabaseMaxId);
					if(currDatabaseMaxId.equals("null") || currDatabaseMaxId.equals("")) {
						currDatabaseMaxId = "0";
					}
				}
				
				if(cursor.moveToLast()) {
					currDatabaseMinId = cursor.getString(cursor.getColumnIndex("id"));
					Log.d(TAG, "currDatabaseMaxid = " + currDatabaseMinId);
					if(currDatabaseMinId.equals("null") || currDatabaseMinId.equals("")) {
						currDatabaseMinId = "0";
					}
				}
			}

			cursor.close();
		}
		return count;
	}

	/**
	 * Deletes the row whose icon was tapped, then replaces both the cursor and the adapter instead
	 * of requerying the existing cursor.
	 */
	private void showDeleteDialog(final long id) {
		new MyZoneAlert.Builder(mContext)
				.setTitle(R.string.message_title_delete)
				.setMessage(R.string.message_message_delete)
				.setPositiveButton(R.string.main_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getContentResolver().delete(
										MessageItem.CONTENT_URI, "_id=" + id,
										null);

								mCursor = managedQuery(MessageItem.CONTENT_URI,
										null, "servnum='"
												+ Constants.serviceNumber
												+ "'", null, "id DESC");
								mAdapter = new MessageAdapter(mHandler,
										mContext, R.layout.item_layout_message_list,
										mCursor, new String[] { "title",
												"addtime", "_id" },
										new int[] { R.id.txtMessageTitle,
												R.id.txtMessageAddTime,
												R.id.imgMessageDelete });
								mListView.setAdapter(mAdapter);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.main_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Fetches messages newer than maxId and merges them into the provider.
	 */
	private class UpMessageTask extends AsyncTask<Void, Void, Void> {
		private boolean isHaveNewMessage = false;
		
		@Override
		protected void onPreExecute() {
			Log.d("UpMessageTask", "onPreExecute() >>>>>");
			super.onPreExecute();
			mProgress.setVisibility(View.VISIBLE);
			isProgressShowing = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("UpMessageTask", "doInBackground() >>>>>");
			String jsonStr;

			// maxid
			// token
			Log.e(TAG, "maxId = " + maxId);
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("token", Constants.token);
			hash.put("maxid", maxId);
			jsonStr = HttpImpl.httpPost(
					Constants.SERVERMESSAGE_URL, hash);

			// On a network error only a toast is shown; ids and rows stay unchanged.
			if (jsonStr.equals(Constants.RET_NETWORK_ERROR)) {
				mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
			} else {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					
					// A reply without "success" counts as failed.
					boolean isSuccess = jsonObj.optBoolean("success", false);
					if (isSuccess) {
						JSONArray jsonArr = jsonObj.getJSONObject("data")
								.getJSONArray("rows");
						if (jsonArr.length() > 0) {// 有新消息
							isHaveNewMessage = true;
							
							// 最大消息id
							String topId = jsonArr.getJSONObject(0).getString("id");
							// 最小消息id
							String bottomId = jsonArr.getJSONObject(jsonArr.length()-1).getString("id");
							
							int count = getMessageCount();
							Log.d("UpMessageTask", "count = " + count);
							
							// If the whole batch is newer than every stored row, the stored rows
							// for this service are deleted so the list is not left with a gap. For
							// example, with stored 10..20 and a batch of 31..40, the old rows are
							// wiped. With a batch of 18..25, they are kept.
							if(Integer.parseInt(bottomId) > Integer.parseInt(currDatabaseMaxId) && count > 0) {// 从服务器取出的最小的消息大于数据库中最大的消息
								getContentResolver().delete(
										MessageItem.CONTENT_URI, "servnum=?",
										new String[] { Constants.serviceNumber });
								
								// Both branches set the saved range to the new batch's ends.
								maxId = topId; 
								minId = bottomId; 
							} else {
								maxId = topId; 
								minId = bottomId; 
							}

							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject msgObj = jsonArr.getJSONObject(i);
								
								ContentValues values = new ContentValues();
								String msgId = msgObj.getString("id");
								values.put("id", msgId);
								values.put("type", msgObj.getString("type"));
								values.put("title", msgObj.getString("title"));
								values.put("contents",
										msgObj.getString("contents"));
								values.put("images",
										msgObj.getString("images"));
								values.put("addtime",
										msgObj.getString("addtime"));
								values.put("servnum", Constants.serviceNumber);

								// Skips ids already stored, so overlapping batches do not create
								// duplicate rows.
								if (!isMessageExist(msgId)) {
									getContentResolver().insert(
											MessageItem.CONTENT_URI, values);
								}
							}

							// commit writes synchronously, which is acceptable here because this
							// runs on the task's background thread.
							mEditor.putString("message_maxid", maxId);
							mEditor.putString("message_minid", minId);
							mEditor.commit();
						}else { // 没有新消息
							isHaveNewMessage = false;
						}
					} else {
						mHandler.sendEmptyMessage(MSG_GET_FAILED);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("UpMessageTask", "onPostExecute() >>>>>");
			super.onPostExecute(result);
			
			// Requery only when rows arrived; onRefreshComplete runs in every case so the list's
			// refresh state always resets, even after an error.
			if(isHaveNewMessage) {
				Log.d("UpMessageTask", "have new message !");
				mCursor.requery();
			}
			mListView.onRefreshComplete();
			mProgress.setVisibility(View.INVISIBLE);
			isProgressShowing = false;
		}

	}

	/**
	 * Fetches messages older than minId; only minId moves, and maxId is saved unchanged.
	 */
	private class DownMessageTask extends AsyncTask<Void, Void, Void> {
		private boolean isHaveOldMessage = false;

		@Override
		protected void onPreExecute() {
			Log.d("DownMessageTask", "onPreExecute() >>>>>");
			super.onPreExecute();
			mProgress.setVisibility(View.VISIBLE);
			isProgressShowing = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("DownMessageTask", "doInBackground() >>>>>");
			String jsonStr;

			// minid
			// token
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("token", Constants.token);
			hash.put("minid", minId);
			jsonStr = HttpImpl.httpPost(
					Constants.SERVERMESSAGE_URL, hash);
			// On a network error the method returns early, so nothing is parsed or stored.
			if (jsonStr.equals(Constants.RET_NETWORK_ERROR)) {
				mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
				return null;
			}

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				boolean isSuccess = jsonObj.optBoolean("success", false);
				if (isSuccess) {
					JSONArray jsonArr = jsonObj.getJSONObject("data")
							.getJSONArray("rows");
					
					if (jsonArr.length() > 0) {// 有旧消息
						isHaveOldMessage = true;
						
						// 最大的消息id
						String topId = jsonArr.getJSONObject(0).getString("id");
						// 最小的消息id						
						String bottomId = jsonArr.getJSONObject(jsonArr.length()-1).getString("id");						
						// The lowest id of this batch becomes the cursor for the next
						// down-refresh.
						minId = bottomId; // 更新本地最小消息id

						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject msgObj = jsonArr.getJSONObject(i);

							ContentValues values = new ContentValues();
							String msgId = msgObj.getString("id");
							values.put("id", msgId);
							values.put("type", msgObj.getString("type"));
							values.put("title", msgObj.getString("title"));
							values.put("contents",
									msgObj.getString("contents"));
							values.put("images", msgObj.getString("images"));
							values.put("addtime", msgObj.getString("addtime"));
							values.put("servnum", Constants.serviceNumber);

							if (!isMessageExist(msgId)) {
								getContentResolver().insert(
										MessageItem.CONTENT_URI, values);
							}
						}
							mEditor.putString("message_maxid", maxId);
						mEditor.putString("message_minid", minId);
						mEditor.commit();
					}else { // 没有旧消息
						isHaveOldMessage = false;
					}

				} else {					
					// errcode "0601" is reported as no data; every other failure uses the generic
					// failure toast.
					String errcode = jsonObj.optString("errcode");
					if(errcode.equals("0601")) {
						mHandler.sendEmptyMessage(MSG_GET_NODATA);
					} else {
						mHandler.sendEmptyMessage(MSG_GET_FAILED);
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("DownMessageTask", "onPostExecute() >>>>>");
			super.onPostExecute(result);
			if(isHaveOldMessage) {
				Log.d("DownMessageTask", "have new message !");
				mCursor.requery();
			}
			// Always ends the down-refresh state and clears the spinner flag, whatever the result
			// was.
			mListView.onDownRefreshComplete();
			mProgress.setVisibility(View.INVISIBLE);
			isProgressShowing = false;
		}

	}

	/**
	 * Created as a field while the activity is built on the UI thread, so handleMessage runs there
	 * and can show toasts and dialogs.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_FAILED:
				Utils.showShortToast(mContext, R.string.message_msg_failed);
				break;
			case MSG_NO_MORE:
				Utils.showShortToast(mContext, R.string.app_getall);
				break;
				
			case MSG_GET_NODATA:
				Utils.showShortToast(mContext, R.string.message_msg_nodata);
				break;
				
			// The sender must put a Long _id in msg.obj; the cast and the dialog depend on that.
			case 10011:
				deleteId = (Long) msg.obj;
				showDeleteDialog(deleteId);
				break;
				
			case MSG_NETWORK_ERROR:
				Utils.showShortToast(mContext, R.string.app_network_error);
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Downloads one image named by a path relative to URL_MESSAGE_IMAGEPATH into mIconFile, then
	 * shows it in mImgIcon.
	 */
	private class ImageTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			Log.d("ImageTask", "onPreExecute() >>>>>");
			super.onPreExecute();
			// Clears the previous download first, so the length check in onPostExecute reflects
			// only this download.
			if(mIconFile.length() != 0) {
				mIconFile.delete();
				mIconFile = Utils.createNewFile(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/ZenvarexZone/message_icon.jpg");
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			Log.d("ImageTask", "doInBackground() >>>>>");
			byte[] buffer = new byte[1024];			
			String iconPath = params[0];
			URL imageUrl;
			int len;
			InputStream is = null;
			OutputStream os = null;

			Log.d("ImageTask", "icon url = " + Constants.URL_MESSAGE_IMAGEPATH
					+ iconPath);
			/*iconPath maybe "" or "null" */
			if(!iconPath.equals("null") && !iconPath.equals("")) {
				try {
					imageUrl = new URL(Constants.URL_MESSAGE_IMAGEPATH
							+ iconPath);
					is = imageUrl.openConnection().getInputStream();

					os = new FileOutputStream(mIconFile);
					// Copies the stream in 1024-byte chunks until read returns no more bytes.
					while ((len = is.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closes both streams whether or not the copy succeeded; a failure while
					// closing is only logged.
					try {
						if (os != null)
							os.close();
						if (is != null)
							is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("ImageTask", "onPostExecute() >>>>>");
			super.onPostExecute(result);
			// The image is shown only when the file has bytes, so a skipped or failed download
			// leaves the icon hidden.
			if(mIconFile.length() != 0) {
				mImgIcon.setImageBitmap(BitmapFactory.decodeFile(mIconFile
						.getAbsolutePath()));
				mImgIcon.setVisibility(View.VISIBLE);
			}
		}

	}
}
