/*
 * Lets the user either change the account password or pick and upload a new avatar, and the
 * intent's "type" extra selects which of the two panels is visible. A camera thumbnail or a
 * gallery image is scaled to 50x50, written as JPEG to mUpFile and previewed, and the set button
 * uploads that file through IconTask. The password form is checked on the UI thread before
 * PassTask posts the token, the old password and the new password. Both tasks report through
 * message codes sent to mHandler, which shows the matching toast on the main thread, and both
 * share mProgressDialog. Constants.isIconSetupSuccessed is cleared in init() and set only by a
 * successful upload.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarSetup extends Activity {
	private static final String TAG = "=== CarSetup ===";
	private Context mContext;
	private SharedPreferences.Editor mEditor;
	private ProgressDialog mProgressDialog;

	private TextView mTxtTitle;
	private ImageView mImgIcon;
	private EditText mEdtOldPass;
	private EditText mEdtNewPass;
	private EditText mEdtConfirmPass;
	private LinearLayout mLinearIcon;
	private LinearLayout mLinearPass;

	/**
	 * mDownFile holds the icon shown when the screen opens, and mUpFile holds the image that
	 * onBtnSet() uploads.
	 */
	private File mDownFile;
	private File mUpFile;

	/**
	 * Captured by onBtnOk() on the UI thread and later read by PassTask in the background.
	 */
	private String oldPass;
	private String newPass;
	private String confirmPass;

	// GET、POST方式请求失败
	private static final int MSG_NETWORK_ERROR = 101;
	/**
	 * Each code maps to exactly one toast in mHandler.
	 */
	private static final int MSG_PASS_NOT_EQUAL = 100;
	private static final int MSG_TEXT_IS_EMPTY = 102;
	private static final int MSG_CHANGE_PASS_SUCCESSED = 103;
	private static final int MSG_CHANGE_PASS_FAILED = 104;
	private static final int MSG_SET_ICON_SUCCESSED = 105;
	private static final int MSG_SET_ICON_FAILED = 106;

	/**
	 * Tell camera and gallery results apart in onActivityResult().
	 */
	private static final int REQUEST_CAMERA = 200;
	private static final int REQUEST_GALLERY = 201;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() >>>>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_car_setup);
		init();
		initViews();
		// This has to come after initViews(), because the panel switches use the title and layout
		// views bound there; without a matching extra, both panels keep their layout defaults.
		Intent intent = getIntent();
		if (intent != null) {
			String type = intent.getStringExtra("type");
			if ("password".equals(type)) {
				toChangePassword();
			} else if ("icon".equals(type)) {
				toChangeIcon();
			}
		}
	}

	private void init() {
		mContext = this;
		// This editor later stores the new password once a change succeeds.
		mEditor = getSharedPreferences("zenvarex_zone",
				MODE_PRIVATE).edit();
		mProgressDialog = new ProgressDialog(this);
		// Cleared on every entry, so the flag reflects only an upload made during this visit.
		Constants.isIconSetupSuccessed = false;
		mDownFile = Utils.createNewFile(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/ZenvarexETong/down_icon.jpg");
		mUpFile = Utils.createNewFile(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ZenvarexETong/up_icon.jpg");
		// A non-empty leftover upload file is deleted and replaced, so onBtnSet() cannot send an
		// old image before a new one is picked.
		if (mUpFile.length() != 0) {
			Log.d(TAG, "mUpFile length = " + mUpFile.length());
			mUpFile.delete();
			Log.d(TAG, "mUpFile length delete");
			mUpFile = Utils.createNewFile(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/ZenvarexZone/up_icon.jpg");
			Log.d(TAG, "mUpFile length = " + mUpFile.length());
		}
	}

	private void initViews() {
		mTxtTitle = (TextView) findViewById(R.id.txtTitle);
		mEdtOldPass = (EditText) findViewById(R.id.edtOldPass);
		mEdtNewPass = (EditText) findViewById(R.id.edtNewPass);
		mEdtConfirmPass = (EditText) findViewById(R.id.edtConfirmPass);
		mImgIcon = (ImageView) findViewById(R.id.imgIcon);
		mLinearIcon = (LinearLayout) findViewById(R.id.llIcon);
		mLinearPass = (LinearLayout) findViewById(R.id.rlPassword);
		// File.length() is 0 for a missing or empty file, so a preview is decoded only when the
		// icon file holds data.
		if (mDownFile.length() != 0) {
			Log.d(TAG, "mDownFile length = " + mDownFile.length());
			mImgIcon.setImageBitmap(BitmapFactory.decodeFile(mDownFile
					.getAbsolutePath()));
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

	/**
	 * The empty check runs before the match check; for example old "a", new "b" and confirm "c"
	 * gives MSG_PASS_NOT_EQUAL and sends no request, while a blank field always gives
	 * MSG_TEXT_IS_EMPTY.
	 */
	public void onBtnOk(View v) {
		oldPass = mEdtOldPass.getText().toString().trim();
		newPass = mEdtNewPass.getText().toString().trim();
		confirmPass = mEdtConfirmPass.getText().toString().trim();
		if (oldPass.equals("") || newPass.equals("")
				|| confirmPass.equals("")) {
			mHandler.sendEmptyMessage(MSG_TEXT_IS_EMPTY);
		} else {
			if (!newPass.equals(confirmPass)) {
				mHandler.sendEmptyMessage(MSG_PASS_NOT_EQUAL);
			} else {
				new PassTask().execute();
			}
		}
	}

	public void onBtnCancel(View v) {
		onBackPressed();
	}

	/**
	 * Switching to the password panel also clears any earlier input.
	 */
	public void onLinearPassword(View v) {
		toChangePassword();
		mEdtOldPass.setText("");
		mEdtNewPass.setText("");
		mEdtConfirmPass.setText("");
	}

	public void onLinearIcon(View v) {
		toChangeIcon();
	}

	public void onBtnCamera(View v) {
		// With no output location given, the camera returns a small thumbnail in the "data" extra,
		// which onActivityResult() reads.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	public void onBtnPhoto(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Does nothing until a pick has written data to mUpFile.
	 */
	public void onBtnSet(View v) {
		if (mUpFile.length() != 0) {
			new IconTask().execute();
		}
	}

	/**
	 * Created on the main thread, so messages sent from doInBackground() are handled there and the
	 * toasts appear safely on the UI.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NETWORK_ERROR:
				Utils.showShortToast(mContext, R.string.app_network_error);
				break;
			case MSG_PASS_NOT_EQUAL:
				Utils.showShortToast(mContext, R.string.setup_pass_notequal);
				break;
			case MSG_TEXT_IS_EMPTY:
				Utils.showShortToast(mContext, R.string.setup_pass_isempty);
				break;
			case MSG_CHANGE_PASS_SUCCESSED:
				Utils.showShortToast(mContext,
						R.string.setup_change_pass_successed);
				break;
			case MSG_CHANGE_PASS_FAILED:
				Utils.showShortToast(mContext, R.string.setup_change_pass_failed);
				break;
			case MSG_SET_ICON_SUCCESSED:
				Utils.showShortToast(mContext, R.string.setup_set_icon_successed);
				break;
			case MSG_SET_ICON_FAILED:
				Utils.showShortToast(mContext, R.string.setup_set_icon_failed);
				break;
			default:
				break;
			}
		};
	};

	public void onBtnBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap = null;
		Log.d(TAG, "onActivityResult() >>>>>");
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick is ignored, and mUpFile and the preview stay as they were.
		if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "onActivityResult() >>>>> OK ");
			if (requestCode == REQUEST_CAMERA) {
				Log.d(TAG, "onActivityResult() >>>>> Camera ");
				Bundle extras = data.getExtras();
				bitmap = (Bitmap) extras.get("data");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(mUpFile);
					// The image is stretched to 50x50 without keeping the aspect ratio (a 160x120
					// thumbnail becomes 50x50) and written at quality 100.
					bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (FileNotFoundException e) {
					Log.d(TAG, "FileNotFoundException() >>> Camera ");
					bitmap = null; //头像文件未写入，不显示
					mHandler.sendEmptyMessage(MSG_SET_ICON_FAILED);
				} finally {
					// The stream is closed whether or not writing succeeded, and a failure to
					// close is ignored.
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
				if (bitmap != null) {
					mImgIcon.setImageBitmap(bitmap);
				}
			} else if (requestCode == REQUEST_GALLERY) {
				Log.d(TAG, "onActivityResult() >>>>> GALLERY ");

				Uri imgUri = data.getData();
				Log.d(TAG, "imgUri = " + imgUri.toString());
				FileOutputStream fos = null;
				InputStream is = null;
				try {
					// Both streams open before decoding, so a FileNotFoundException from either
					// one leaves bitmap null and skips the preview.
					fos = new FileOutputStream(mUpFile);
					is = getContentResolver().openInputStream(imgUri);
					bitmap = BitmapFactory.decodeStream(is);
					bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (FileNotFoundException e) {
					Log.d(TAG, "FileNotFoundException() >>> Gallery ");
					mHandler.sendEmptyMessage(MSG_SET_ICON_FAILED);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
				if (bitmap != null) {
					mImgIcon.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the hidden panel's space in the layout.
	 */
	private void toChangePassword() {
		mTxtTitle.setText(R.string.setup_title_pass);
		mLinearIcon.setVisibility(View.INVISIBLE);
		mLinearPass.setVisibility(View.VISIBLE);
	}

	private void toChangeIcon() {
		mTxtTitle.setText(R.string.setup_title_icon);
		mLinearIcon.setVisibility(View.VISIBLE);
		mLinearPass.setVisibility(View.INVISIBLE);
	}

	/**
	 * isSuccessed is set in the background step and read in onPostExecute() once the request has
	 * finished.
	 */
	private class PassTask extends AsyncTask<Void, Void, Void> {
		// 更改密码是否成功
		private boolean isSuccessed = false;

		@Override
		protected Void doInBackground(Void... params) {
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("token", Constants.token);
			hash.put("oldpwd", oldPass);
			// confirmPass is equal to newPass, because onBtnOk() starts this task only when the
			// two match.
			hash.put("newpwd", confirmPass);
			String result = HttpImpl.httpPost(
					Constants.CHANGE_PASS_URL, hash);
			// A result equal to RET_NETWORK_ERROR counts as a failed request. Otherwise the body
			// is parsed, a missing or non-boolean "success" counts as false, and an unparseable
			// body gives the network-error toast.
			if (result.equals(Constants.RET_NETWORK_ERROR)) {
				mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean success = jsonObj.optBoolean("success", false);
					if (success) {
						isSuccessed = true;
						mHandler.sendEmptyMessage(MSG_CHANGE_PASS_SUCCESSED);
					} else {
						mHandler.sendEmptyMessage(MSG_CHANGE_PASS_FAILED);
					}
				} catch (JSONException e) {
					Log.d(TAG, "LoginTask() >>>>> JSONException()");
					mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// show() comes before setContentView() because the dialog builds its own layout when
			// it is first shown, and the custom view set afterwards replaces that layout.
			mProgressDialog.show();
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.layout_my_progress, null);
			TextView txtMessage = (TextView) view.findViewById(R.id.message);
			txtMessage.setText(R.string.setup_pass_changing);
			mProgressDialog.setContentView(view);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// On success the saved password becomes the new one if "is_pwd_remembered" is true and
			// an empty string if it is not, and then the screen closes.
			if (isSuccessed) {
				mEditor.putString("password", getSharedPreferences("zenvarex_zone",
						MODE_PRIVATE).getBoolean("is_pwd_remembered", false) ? confirmPass : "");
				mEditor.commit();
				onBackPressed();
			}
		}
	}

	/**
	 * Uploads mUpFile with the token. Unlike PassTask, an unparseable reply gives the icon-failed
	 * toast rather than the network error.
	 */
	private class IconTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("token", Constants.token);
			String result = HttpImpl.fileUpload(
					Constants.CHANGE_ICON_URL, hash, mUpFile);
			Log.e(TAG, result);
			if (result.equals(Constants.RET_NETWORK_ERROR)) {
				mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					boolean success = jsonObj.optBoolean("success", false);
					if (success) {
						Constants.isIconSetupSuccessed = true;
						mHandler.sendEmptyMessage(MSG_SET_ICON_SUCCESSED);
					} else {
						mHandler.sendEmptyMessage(MSG_SET_ICON_FAILED);
					}
				} catch (JSONException e) {
					Log.d(TAG, "LoginTask() >>>>> JSONException()");
					mHandler.sendEmptyMessage(MSG_SET_ICON_FAILED);
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.layout_my_progress, null);
			TextView txtMessage = (TextView) view.findViewById(R.id.message);
			txtMessage.setText(R.string.setup_icon_setting);
			mProgressDialog.setContentView(view);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Checked first so that a dialog already dismissed is not dismissed again.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
}
