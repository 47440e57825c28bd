/*
 * Shows the signed-in user's profile and car details, lets the user edit and save them, and offers
 * an icon download, a version check and logout. Each network step runs in an AsyncTask:
 * GetInfoTask posts the token and fills the string fields and SetupUserLinear rows, SettingTask
 * posts the edited values back, ImageTask copies the icon into mDownFile, UpdateTask queries
 * BaseHttpClient, and LogoutTask clears the token. Background failures reach the UI only as
 * what-codes sent to mHandler, which shows a toast. Edit mode is the isInEdit flag switched by
 * toEdit and toUserInfo. The birthday and purchase date travel as epoch-second strings in
 * strBirthday and strBuytime, written both by the server reply and by the date picker.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvarex.etong.items.SetupUserLinear;
import com.zenvarex.etong.store.AppSoft;
import com.zenvarex.etong.store.BaseHttpClient;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarUserInfo extends Activity
{
	/* === Static Fields === */
	private static final String TAG = "=== CarUserInfo ===";
	/**
	 * What-codes posted from doInBackground to mHandler; each maps to one toast string in
	 * handleMessage, so a new code needs a matching case there or it is silently dropped.
	 */
	private static final int MSG_GET_USERINFO_FAILED	= 100;
	private static final int MSG_GET_USERINFO_NODATA	= 101;
	private static final int MSG_SAVE_USERINFO_FAILED	= 102;
	private static final int MSG_GET_ICON_FAILED		= 103;
	private static final int MSG_NETWORK_ERROR			= 104;
	private static final int MSG_LOGOUT_FAILED			= 105;
	
	/* === Runtime Properties === */
	private boolean isPaused		= false;
	/**
	 * True while the edit layout is shown; onBtnOption and onBackPressed both branch on it, so it
	 * must stay in step with what toEdit and toUserInfo do to the views.
	 */
	boolean isInEdit				= false;
	/**
	 * Target of ImageTask's download and source of the bitmap shown in imgIcon; init picks which
	 * of two files it names.
	 */
	private File mDownFile;
	
	/**
	 * View id of the date field last clicked, read later by the date-set callback to decide
	 * whether the picked date is the birthday or the purchase time.
	 */
	private int itemId;
	private Calendar mCalendar		= Calendar.getInstance();
	/**
	 * Epoch seconds as decimal text, such as "1234567890"; GetInfoTask seeds them from the server,
	 * the date picker overwrites them, and SettingTask sends whatever they hold.
	 */
	private String strBuytime		= "";
	private String strBirthday		= "";
	
	/* === Usr Info Properties === */
	private String strNewVersionName, strVersionName;
	/**
	 * These hold the raw values from the last successful GetInfoTask reply, kept as the strings
	 * JSONObject.optString returned; onPostExecute copies them into the views.
	 */
	private String strImgUrl;
	private String strUserNickName;
	private String strUserRealName;
	private String strUserType;
	private String strUserGender;
	private String strUserTelnumber;
	private String strUserIdcard;
	private String strUserEmail;
	private String strUserBirthday;
	private String strUserAddress;
	private String strUserDistrict;
	
	private String strCarVehicleNo;
	private String strCarBrandname;
	private String strCarTypename;
	private String strCarArrangement;
	private String strCarColor;
	private String strCarEquid;
	private String strCarVin;
	private String strCarBuytime;
	
	/* === UI Properties === */
	private Context mContext;
	/**
	 * One dialog is shared by every task; each onPreExecute shows it and swaps in a freshly
	 * inflated progress layout, and each onPostExecute dismisses it only if it is still showing.
	 */
	private ProgressDialog mProgressDialog;
	private TextView txtName, txtDistrict, txtServiceNumber, txtChangeUser, txtVersion, txtBuyTime, txtBirthday;
	private ImageView imgIcon, imgUserExpand, imgCarExpand, imgAboutExpand;
	private Button btnOption;
	private LinearLayout llUser, llCar, llAbout, llSetup, llGender;
	private RelativeLayout rlUser;
	private RadioGroup groupGender;
	
	private SetupUserLinear mUserNickname;
	private SetupUserLinear mUserRealname;
	private SetupUserLinear mUserType;
	private SetupUserLinear mUserGender;
	private SetupUserLinear mUserTelnumber;
	private SetupUserLinear mUserIdcard;
	private SetupUserLinear mUserEmail;
	private SetupUserLinear mUserAddress;
	private SetupUserLinear mUserDistrict;
	
	private SetupUserLinear mCarVehicleno;
	private SetupUserLinear mCarBrandname;
	private SetupUserLinear mCarTypename;
	private SetupUserLinear mCarArrangement;
	private SetupUserLinear mCarColor;
	private SetupUserLinear mCarEquid;
	private SetupUserLinear mCarVin;
	
	/* === Listeners === */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Resetting to now means the picker always opens on today's date rather than on the
			// stored one.
			mCalendar = Calendar.getInstance();
			// Remembered here because the callback below runs later, when the user confirms, and
			// needs to know which field opened the dialog.
			itemId = v.getId();
			Log.d(TAG, " id =" + itemId);
			Dialog dateDialog = new DatePickerDialog(mContext,
					new OnDateSetListener()
					{

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth)
						{
							// Only the two date fields are handled; any other id leaves both
							// strings and both texts untouched.
							if (itemId == R.id.txtBirthday )
							{
								// monthOfYear from the picker is zero-based, hence the +1 for
								// display only; Calendar.set below takes the zero-based value as
								// it is.
								txtBirthday.setText(year + getString( R.string.userinfo_year)
										+ (monthOfYear + 1)+getString( R.string.userinfo_month)
										+ dayOfMonth + getString( R.string.userinfo_day));
								// Sets local midnight of the picked day; the milliseconds left
								// over from getInstance are dropped by the division by 1000, so a
								// millis value of 1234567890123 becomes the string "1234567890".
								mCalendar.set(year, monthOfYear, dayOfMonth, 0,
										0, 0);
								strBirthday = mCalendar.getTimeInMillis()   / 1000 +"" ;
								
							}
							else if (itemId == R.id.txtBuyTime  )
							{
								txtBuyTime.setText(year +getString( R.string.userinfo_year)
										+ (monthOfYear + 1)+ getString( R.string.userinfo_month)
										+ dayOfMonth +  getString( R.string.userinfo_day));
								mCalendar.set(year, monthOfYear, dayOfMonth, 0,
										0, 0);
								strBuytime = mCalendar.getTimeInMillis()   / 1000 +""; 
							}
						}
					}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH));

			dateDialog.show();
		}
	};
	
	/**
	 * Formats epoch values for display; the pattern puts literal characters after the year, month
	 * and day digits.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5");
	
	/* === Handle Methods === */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e(TAG, "onCreate() >>>>>" );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_car_userinfo);
		
		// init must run first because initViews ends by starting GetInfoTask, whose dialog and
		// icon download need mProgressDialog and mDownFile.
		init();
		initViews();
	}
	
	private void init()
	{
		mContext = this;
		mProgressDialog = new ProgressDialog(mContext);		
		// The download file sits on external storage under the ZenvarexETong folder;
		// Utils.createNewFile is given the full path.
		mDownFile	= Utils.createNewFile(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).
		append("/ZenvarexETong/down_icon.jpg").toString());
		
		// If down_icon.jpg already holds data, it is deleted and mDownFile is pointed at
		// up_icon.jpg instead; ImageTask later writes to whichever file this leaves in mDownFile.
		if(mDownFile.length() != 0)
		{
			Log.d(TAG, "mDownFile length = " + mDownFile.length());
			mDownFile.delete();
			Log.d(TAG, "mDownFile length delete");
			mDownFile = Utils.createNewFile(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).
					append("/ZenvarexETong/up_icon.jpg").toString());
			Log.d(TAG, "mDownFile length = " + mDownFile.length());
		}
	}
	
	private void initViews()
	{
		txtName	= (TextView)findViewById(R.id.txtNickName);
		txtDistrict	= (TextView)findViewById(R.id.txtDistrict);
		txtServiceNumber	= (TextView)findViewById(R.id.txtServiceNumber);
		txtChangeUser	= (TextView)findViewById(R.id.txtChangeUser);
		txtVersion = (TextView) this.findViewById(R.id.txtVersion);
		
		// strNewVersionName starts equal to the installed version and is replaced by UpdateTask
		// with the version the server reports.
		strVersionName = getVersionName();		
		strNewVersionName = strVersionName;
    	
    	txtVersion.setText(strVersionName);
    	
		imgIcon	=	(ImageView)findViewById(R.id.imgIcon);
		btnOption	=	(Button)findViewById(R.id.btnOption);
		imgUserExpand	=	(ImageView)findViewById(R.id.imgUserInfoExpand);
		imgCarExpand	=	(ImageView)findViewById(R.id.imgCarInfoExpand);
		imgAboutExpand	=	(ImageView)findViewById(R.id.imgAboutExpand);
		llSetup	=	(LinearLayout)findViewById(R.id.llSetup);
		rlUser	=	(RelativeLayout)findViewById(R.id.rlUser);
		llUser	=	(LinearLayout)findViewById(R.id.llUserInfo);
		llCar	=	(LinearLayout)findViewById(R.id.llCarInfo);
		llAbout	=	(LinearLayout)findViewById(R.id.llAbout);
		llGender = (LinearLayout)findViewById(R.id.llGender);
		
		mUserNickname	= (SetupUserLinear)findViewById(R.id.usrNickName);
		mUserRealname   = (SetupUserLinear)findViewById(R.id.usrRealName);
		mUserType		= (SetupUserLinear)findViewById(R.id.usrType);
		mUserGender		= (SetupUserLinear)findViewById(R.id.usrGender);
		mUserTelnumber	= (SetupUserLinear)findViewById(R.id.usrTelNumber);
		mUserIdcard		= (SetupUserLinear)findViewById(R.id.usrIdCard);
		mUserEmail		= (SetupUserLinear)findViewById(R.id.usrEmail);
		mUserAddress	= (SetupUserLinear)findViewById(R.id.usrAddress);
		mUserDistrict   = (SetupUserLinear)findViewById(R.id.usrDistrict);
		
		mCarVehicleno	= (SetupUserLinear)findViewById(R.id.carTspNo);
		mCarBrandname	= (SetupUserLinear)findViewById(R.id.carBrandName);
		mCarTypename	= (SetupUserLinear)findViewById(R.id.carTypeName);
		mCarArrangement	= (SetupUserLinear)findViewById(R.id.carArrangement);
		mCarColor		= (SetupUserLinear)findViewById(R.id.carColor);
		mCarEquid		= (SetupUserLinear)findViewById(R.id.carEquId);
		mCarVin			= (SetupUserLinear)findViewById(R.id.carVin);
		
		groupGender		= (RadioGroup)	findViewById(R.id.groupGender);
		txtBirthday		= (TextView)	findViewById(R.id.txtBirthday);
		txtBuyTime		= (TextView)	findViewById(R.id.txtBuyTime);
		
		// Both date fields share one listener, which tells them apart by view id.
		txtBirthday.setOnClickListener(clickListener);
		txtBuyTime.setOnClickListener(clickListener);
		
		// Each of the three section headers toggles its body between VISIBLE and GONE and swaps
		// the arrow image; a body in the INVISIBLE state matches neither case, and the click then
		// does nothing.
		findViewById(R.id.llUserInfoTitle).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				switch (llUser.getVisibility())
				{
					case View.VISIBLE:
						
						llUser.setVisibility(View.GONE);
						imgUserExpand.setImageResource(R.drawable.setup_expand);
						break;
						
					case View.GONE:
						
						llUser.setVisibility(View.VISIBLE);
						imgUserExpand.setImageResource(R.drawable.setup_collapse);
						break;
				}
			}
		});
		
		findViewById(R.id.llCarInfoTitle).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				switch (llCar.getVisibility())
				{
					case View.VISIBLE:
						
						llCar.setVisibility(View.GONE);
						imgCarExpand.setImageResource(R.drawable.setup_expand);
						break;
						
					case View.GONE:
						
						llCar.setVisibility(View.VISIBLE);
						imgCarExpand.setImageResource(R.drawable.setup_collapse);
						break;
				}
			}
		});
		
		findViewById(R.id.llAboutTitle).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				switch (llAbout.getVisibility())
				{
					case View.VISIBLE:
						
						llAbout.setVisibility(View.GONE);
						imgAboutExpand.setImageResource(R.drawable.setup_expand);
						break;
						
					case View.GONE:
						
						llAbout.setVisibility(View.VISIBLE);
						imgAboutExpand.setImageResource(R.drawable.setup_collapse);
						break;
				}
			}
		});
		
		// The first fetch starts as soon as the views exist, and its result fills them in
		// onPostExecute.
		new GetInfoTask().execute();
	}
	
	/* === Overridden Methods === */
	@Override
	protected void onResume()
	{
		Log.e(TAG, "onResume() >>>>>" );
		super.onResume();	
	}
	
	@Override
	protected void onPause()
	{
		Log.e(TAG, "onPause() >>>>>" );
		super.onPause();
		// Marks that the activity has left the foreground, for example while CarSetup is open;
		// toUserInfo uses it with Constants.isIconSetupSuccessed to decide whether to fetch again.
		isPaused = true;
	}
	
	@Override
	protected void onDestroy()
	{
		Log.e(TAG, "onDestroy() >>>>>" );
		super.onDestroy();
	}
	
	/* === OnClick Methods === */
	public void onBtnBack(View v)
	{
		onBackPressed();
	}
	
	/**
	 * One button does both jobs: in view mode it enters edit mode, and in edit mode it saves; the
	 * switch back to view mode happens only in SettingTask.onPostExecute on success.
	 */
	public void onBtnOption(View v)
	{
		if (isInEdit)
		{
			new SettingTask().execute();	
		}
		else
		{
			toEdit();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back while editing returns to view mode without sending anything; only outside edit mode
		// does it close the activity.
		if (isInEdit)
		{
			toUserInfo();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Returns the installed versionName, or "" when the package lookup throws.
	 */
	private String getVersionName()
	{
		String versionName = "";
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			return versionName;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return versionName;
	}
	
	/**
	 * Restores view mode: shows the header, hides the setup area, shows the rows hidden during
	 * editing, shows gender as text instead of radio buttons, and locks every field.
	 */
	private void toUserInfo()
	{
		isInEdit = false;
		
		rlUser.setVisibility(View.VISIBLE);
		llSetup.setVisibility(View.GONE);
		
		mUserType.setVisibility(View.VISIBLE);
		mCarBrandname.setVisibility(View.VISIBLE);
		mCarTypename.setVisibility(View.VISIBLE);
		
		mUserGender.setVisibility(View.VISIBLE);
		llGender.setVisibility(View.GONE);
		
		btnOption.setText(R.string.main_edit);
		
		setUneditable();
		
		// Refetches only when the activity has been paused and the icon flag is set. execute runs
		// onPreExecute at once, so both flags are still true when GetInfoTask picks its icon
		// message; they are cleared only after that.
		if (isPaused && Constants.isIconSetupSuccessed)
		{
			new GetInfoTask().execute();
			isPaused = false;
			Constants.isIconSetupSuccessed = false;
		}
	}
	
	/**
	 * Mirror of toUserInfo: hides the header, shows the setup area, hides user type, brand and
	 * type name, and swaps the gender text for the radio group before unlocking the fields.
	 */
	private void toEdit()
	{
		isInEdit = true;
		
		rlUser.setVisibility(View.GONE);
		llSetup.setVisibility(View.VISIBLE);
		
		mUserType.setVisibility(View.GONE);
		mCarBrandname.setVisibility(View.GONE);
		mCarTypename.setVisibility(View.GONE);
		
		mUserGender.setVisibility(View.GONE);
		llGender.setVisibility(View.VISIBLE);
		
		btnOption.setText(R.string.main_save);
		
		setEditable();
	}
	
	/**
	 * The two date fields are plain TextViews, so they are enabled rather than made editable;
	 * being enabled lets their click listener open the picker.
	 */
	private void setEditable()
	{
		mUserNickname.setEditable(true);
		mUserRealname.setEditable(true);
		mUserType.setEditable(true);
		mUserGender.setEditable(true);
		mUserTelnumber.setEditable(true);
		mUserIdcard.setEditable(true);
		mUserEmail.setEditable(true);
		txtBirthday.setEnabled(true);
		mUserAddress.setEditable(true);
		mUserDistrict.setEditable(true);
		
		mCarVehicleno.setEditable(true);
		mCarBrandname.setEditable(true);
		mCarTypename.setEditable(true);
		mCarArrangement.setEditable(true);
		mCarColor.setEditable(true);
		mCarEquid.setEditable(true);
		mCarVin.setEditable(true);
		txtBuyTime.setEnabled(true);
		
		mUserNickname.setEditBackground(R.drawable.login_bg_edit);
		mUserRealname.setEditBackground(R.drawable.login_bg_edit);
		mUserType.setEditBackground(R.drawable.login_bg_edit);
		mUserGender.setEditBackground(R.drawable.login_bg_edit);
		mUserTelnumber.setEditBackground(R.drawable.login_bg_edit);
		mUserIdcard.setEditBackground(R.drawable.login_bg_edit);
		mUserEmail.setEditBackground(R.drawable.login_bg_edit);
		txtBirthday.setBackgroundResource(R.drawable.login_bg_edit);
		mUserAddress.setEditBackground(R.drawable.login_bg_edit);
		mUserDistrict.setEditBackground(R.drawable.login_bg_edit);
		
		mCarVehicleno.setEditBackground(R.drawable.login_bg_edit);
		mCarBrandname.setEditBackground(R.drawable.login_bg_edit);
		mCarTypename.setEditBackground(R.drawable.login_bg_edit);
		mCarArrangement.setEditBackground(R.drawable.login_bg_edit);
		mCarColor.setEditBackground(R.drawable.login_bg_edit);
		mCarEquid.setEditBackground(R.drawable.login_bg_edit);
		mCarVin.setEditBackground(R.drawable.login_bg_edit);
		txtBuyTime.setBackgroundResource(R.drawable.login_bg_edit);
	}
	
	/**
	 * Disabling the date TextViews also stops their click listener from firing, so the picker
	 * cannot open outside edit mode.
	 */
	private void setUneditable()
	{
		mUserNickname.setEditable(false);
		mUserRealname.setEditable(false);
		mUserType.setEditable(false);
		mUserGender.setEditable(false);
		mUserTelnumber.setEditable(false);
		mUserIdcard.setEditable(false);
		mUserEmail.setEditable(false);
		txtBirthday.setEnabled(false);
		mUserAddress.setEditable(false);
		mUserDistrict.setEditable(false);
		
		mCarVehicleno.setEditable(false);
		mCarBrandname.setEditable(false);
		mCarTypename.setEditable(false);
		mCarArrangement.setEditable(false);
		mCarColor.setEditable(false);
		mCarEquid.setEditable(false);
		mCarVin.setEditable(false);
		txtBuyTime.setEnabled(false);
		
		mUserNickname.setEditBackgroundColor(android.R.color.transparent);
		mUserRealname.setEditBackgroundColor(android.R.color.transparent);
		mUserType.setEditBackgroundColor(android.R.color.transparent);
		mUserGender.setEditBackgroundColor(android.R.color.transparent);
		mUserTelnumber.setEditBackgroundColor(android.R.color.transparent);
		mUserIdcard.setEditBackgroundColor(android.R.color.transparent);
		mUserEmail.setEditBackgroundColor(android.R.color.transparent);
		txtBirthday.setBackgroundResource(android.R.color.transparent);
		mUserAddress.setEditBackgroundColor(android.R.color.transparent);
		mUserDistrict.setEditBackgroundColor(android.R.color.transparent);
		
		mCarVehicleno.setEditBackgroundColor(android.R.color.transparent);
		mCarBrandname.setEditBackgroundColor(android.R.color.transparent);
		mCarTypename.setEditBackgroundColor(android.R.color.transparent);
		mCarArrangement.setEditBackgroundColor(android.R.color.transparent);
		mCarColor.setEditBackgroundColor(android.R.color.transparent);
		mCarEquid.setEditBackgroundColor(android.R.color.transparent);
		mCarVin.setEditBackgroundColor(android.R.color.transparent);
		txtBuyTime.setBackgroundResource(android.R.color.transparent);
	}
	
	/**
	 * Password change and icon change both open CarSetup and are told apart only by the "type"
	 * extra.
	 */
	public void onLinearPassword(View v)
	{
		Intent intent = new Intent(CarUserInfo.this, CarSetup.class);
		intent.putExtra("type", "password");
		startActivity(intent);
	}
	
	/**
	 * Opening CarSetup pauses this activity, and onPause sets isPaused, so a later toUserInfo can
	 * refetch the info and icon if Constants.isIconSetupSuccessed is set.
	 */
	public void onLinearIcon(View v)
	{
		Intent intent = new Intent(CarUserInfo.this, CarSetup.class);
		intent.putExtra("type", "icon");
		startActivity(intent);
	}
	
	public void onLinearCheckVersion(View v)
	{
		new UpdateTask().execute();
	}
	
	public void onLinearLogout(View v)
	{
		new LogoutTask().execute();
	}
	
	/* === Sub Functions === */
	private String parseDateFromString(String parseString)
	{
		 // Treats the string as epoch seconds and multiplies by 1000 for Date, so "1234567890"
		 // becomes 1234567890000 ms before sdf formats it.
		 return sdf.format(new Date( Utils.parseLong(parseString) * 1000));
	}
	
	/**
	 * "1" and "2" are the only gender codes recognised, and any other value shows as empty text;
	 * gender must not be null, since equals is called on it.
	 */
	private String parseGender(String gender)
	{
		if (gender.equals("1"))
		{
			return getString(R.string.userinfo_male);
		}
		else if (gender.equals("2"))
		{
			return getString(R.string.userinfo_female);
		}
		else
		{
			return "";
		}
	}
	
	/* === Handlers === */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the main thread because the Handler was created there with the activity.
			// Background tasks send codes here instead of showing toasts themselves, and unknown
			// codes are ignored.
			switch (msg.what)
			{
				case MSG_GET_USERINFO_FAILED :
					
					Utils.showShortToast(mContext, R.string.userinfo_getinfo_failed);
					break;
					
				case MSG_GET_USERINFO_NODATA :
					
					Utils.showShortToast(mContext, R.string.userinfo_getinfo_nodata);
					break;
					
				case MSG_SAVE_USERINFO_FAILED :
					
					Utils.showShortToast(mContext, R.string.userinfo_saveinfo_failed);
					break;
					
				case MSG_GET_ICON_FAILED :
					
					Utils.showShortToast(mContext, R.string.userinfo_geticon_failed);
					break;
					
				case MSG_NETWORK_ERROR :
					
					Utils.showShortToast(mContext, R.string.app_network_error);
					break;
					
				case MSG_LOGOUT_FAILED: 
					
					Utils.showShortToast(mContext, R.string.userinfo_logout_failed);
					break;
			}
			
		}
	};
	
	/**
	 * Posts the current token to the logout URL; only a JSON reply with success true marks the
	 * logout as done, and shared state is changed only in onPostExecute.
	 */
	private class LogoutTask extends AsyncTask<String, Void, Void>
	{
		private boolean isLogoutSuccessed = false;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			mProgressDialog.show();
			View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
			((TextView) view.findViewById(R.id.message)).setText(R.string.userinfo_logouting);
			mProgressDialog.setContentView(view);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			
			if (isLogoutSuccessed)
			{
				// The token and service number are cleared on the main thread after the request.
				// onBackPressed then leaves edit mode if isInEdit is set, and otherwise closes the
				// activity.
				Constants.token = "";
				Constants.serviceNumber = "";
				
				onBackPressed();
			}
		}
		
		@Override
		protected Void doInBackground(String... params)
		{
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("token", Constants.token);
			
			String result = HttpImpl.httpPost(Constants.LOGOUT_URL, hash);
			
			// A network error and a success-false reply both show the logout-failed toast; a
			// malformed reply is only logged and leaves isLogoutSuccessed false, so nothing
			// visible happens.
			if (result.equals(Constants.RET_NETWORK_ERROR))
			{
				mHandler.sendEmptyMessage(MSG_LOGOUT_FAILED);
			}
			else
			{        	
	        	try
				{
	        		JSONObject json = new JSONObject(result);
	        		
	        		if (json.optBoolean("success", false))
	        		{
	        			isLogoutSuccessed = true;
	        		}
	        		else
	        		{
	            		mHandler.sendEmptyMessage(MSG_LOGOUT_FAILED);
	        		}
				}
				catch (JSONException e)
				{
					Log.d(TAG, "LoginTask() >>>>> JSONException()");
				}
			}	
			
			return null;
		}	
	}

	/**
	 * Loads profile and car data with the token; isSuccessed gates every view update, so on any
	 * failure the views keep their previous contents.
	 */
	private class GetInfoTask extends AsyncTask<Void, Void, Void>
	{
		private boolean isSuccessed = false;
		
		@Override
		protected void onPreExecute()
		{
			Log.d("UserInfoTask", "onPreExecute() >>>>>");
			super.onPreExecute();
			
			mProgressDialog.show();
			View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
			
			// The same flags that toUserInfo checks pick the dialog text: an icon refresh after
			// returning from setup, otherwise a plain info load.
			if (isPaused && Constants.isIconSetupSuccessed)
			{
				((TextView) view.findViewById(R.id.message)).setText(R.string.userinfo_getting_icon);
			}
			else
			{
				((TextView) view.findViewById(R.id.message)).setText(R.string.userinfo_getting_info);
			}
			
			mProgressDialog.setContentView(view);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d("UserInfoTask", "doInBackground() >>>>>");
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("token", Constants.token);
			// Posts just the token; SettingTask posts to the same URL with the edited fields
			// added.
			String result = HttpImpl.httpPost(Constants.USERINFO_SET_URL, hash);
			
			Log.d(TAG, "result = " + result);
			if (result.equals(Constants.RET_NETWORK_ERROR))
			{
				mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(result);
					
					// optBoolean without a default treats a missing "success" as false, so such a
					// reply takes the error path.
					if (json.optBoolean("success"))
					{
						isSuccessed = true;
						json = json.getJSONObject("data");
						strImgUrl = json.optString("iconimg");
						
						// An AsyncTask has to be started from the main thread, hence runOnUiThread
						// here inside doInBackground; ImageTask itself also skips the path "null".
						if(!strImgUrl.equals(""))
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									new ImageTask().execute(strImgUrl);
								}
							});
						}
												
						strUserNickName = json.optString("nickname");
						strUserRealName = json.optString("name");
						strUserType 	= json.optString("type");
						strUserGender 	= json.optString("gender");
						strUserTelnumber = json.optString("telnumber");
						strUserIdcard = json.optString("idcard");
						strUserEmail = json.optString("email");
						// The chained assignments also seed strBirthday and strBuytime, so a save
						// that never touches the date pickers resends the server's own values.
						strUserBirthday = strBirthday = json.optString("birthday");
						strUserAddress = json.optString("address");
						strUserDistrict = json.optString("district");
						
						strCarVehicleNo = json.optString("vehicleno");
						strCarBrandname	= json.optString("brand_name");
						strCarTypename	= json.optString("type_name");
						strCarArrangement= json.optString("arrangement");
						strCarColor		= json.optString("color");
						strCarEquid		= json.optString("equid");
						strCarVin		= json.optString("vin");
						strCarBuytime	= strBuytime = json.optString("buytime");
					}
					else
					{
						// errcode "0601" gets the no-data toast; any other failure code gets the
						// generic failure toast.
						if (json.optString("errcode").equals("0601"))
						{
							mHandler.sendEmptyMessage(MSG_GET_USERINFO_NODATA);
						}
						else
						{
							mHandler.sendEmptyMessage(MSG_GET_USERINFO_FAILED);
						}
					}
				}
				catch (JSONException e)
				{
					// A malformed reply shows no toast; only the log records it.
					isSuccessed = false;
					Log.d("UserInfoTask", "JSONException() >>>>>");
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.d("UserInfoTask", "onPostExecute() >>>>>");
			super.onPostExecute(result);
			
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			
			if (isSuccessed)
			{
				// The header blanks out the literal text "null"; the rows below receive the raw
				// strings unchanged.
				txtName.setText(strUserNickName.equals("null") ? "" : strUserNickName);
				txtDistrict.setText(strUserDistrict.equals("null") ? ""  : strUserDistrict);
				txtServiceNumber.setText(Constants.serviceNumber);
				
				mUserNickname.setEditText(strUserNickName);
				mUserRealname.setEditText(strUserRealName);
				mUserType.setEditText(strUserType);
				// Gender shows as text in view mode and as the radio group in edit mode, so both
				// are set; with a code other than 1 or 2, no check call is made and the group
				// keeps its previous state.
				mUserGender.setEditText(parseGender(strUserGender));
				if (strUserGender.equals("1"))
				{
					groupGender.check(R.id.radioMale);
				}
				else if (strUserGender.equals("2"))
				{
					groupGender.check(R.id.radioFemale);
				}
				mUserTelnumber.setEditText(strUserTelnumber);
				mUserIdcard.setEditText(strUserIdcard);
				mUserEmail.setEditText(strUserEmail);
				// The epoch strings go through parseDateFromString for display, while the raw
				// values stay in strBirthday and strBuytime for saving.
				txtBirthday.setText(parseDateFromString(strUserBirthday));
				mUserAddress.setEditText(strUserAddress);
				mUserDistrict.setEditText(strUserDistrict);
				
				
				mCarVehicleno.setEditText(strCarVehicleNo);
				mCarBrandname.setEditText(strCarBrandname);
				mCarTypename.setEditText(strCarTypename);
				mCarArrangement.setEditText(strCarArrangement);
				mCarColor.setEditText(strCarColor);
				mCarEquid.setEditText(strCarEquid);
				mCarVin.setEditText(strCarVin);
				txtBuyTime.setText(parseDateFromString(strCarBuytime));
			}
		}
	}
	
	/**
	 * Sends the edited fields and the token; user type is sent even though its row is hidden in
	 * edit mode, while brand name and type name are not sent at all.
	 */
	private class SettingTask extends AsyncTask<Void, Void, Void>
	{
		private boolean isSettingSuccess = false;
		
		@Override
		protected void onPreExecute()
		{
			Log.d("SettingTask", "onPreExecute() >>>>>");
			super.onPreExecute();
			
			mProgressDialog.show();
			View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
			((TextView) view.findViewById(R.id.message)).setText(R.string.userinfo_saving_info);
			mProgressDialog.setContentView(view);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d("SettingTask", "doInBackground() >>>>>");
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("token", Constants.token);
			hash.put("nickname", mUserNickname.getEditText());
			hash.put("name", mUserRealname.getEditText());
			hash.put("type", mUserType.getEditText());
			
			// With neither radio checked, getCheckedRadioButtonId returns -1, and no "gender" key
			// is put into the map.
			int id = groupGender.getCheckedRadioButtonId();

			switch (id)
			{
				case R.id.radioMale:
					hash.put("gender", "1");
					break;
					
				case R.id.radioFemale:
					hash.put("gender", "2");
					break;
			}

			hash.put("telnumber", mUserTelnumber.getEditText());
			hash.put("idcard", mUserIdcard.getEditText());
			hash.put("email", mUserEmail.getEditText());
			// The dates come from the string fields, not from the TextViews, so the value sent is
			// epoch seconds whether it was loaded or picked.
			hash.put("birthday", strBirthday);
			hash.put("address", mUserAddress.getEditText());
			hash.put("district", mUserDistrict.getEditText());
			
			hash.put("vehicleno", mCarVehicleno.getEditText());
			hash.put("arrangement", mCarArrangement.getEditText());
			hash.put("color", mCarColor.getEditText());
			hash.put("equid", mCarEquid.getEditText());
			hash.put("vin", mCarVin.getEditText());
			hash.put("buytime", strBuytime);
			
			String result = HttpImpl.httpPost(Constants.USERINFO_SET_URL, hash);
			Log.d(TAG, "result = " + result);
			if (result.equals(Constants.RET_NETWORK_ERROR))
			{
				mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(result);
						
					// A reply without success true shows the save-failed toast, and so does
					// malformed JSON; a network error shows the network toast instead.
					if (json.optBoolean("success", false))
					{
						isSettingSuccess = true;
						
					}
					else
					{
						mHandler.sendEmptyMessage(MSG_SAVE_USERINFO_FAILED);
					}	
				}
				catch (JSONException e)
				{
					Log.d("SettingTask", "JSONException() >>>>>");
					mHandler.sendEmptyMessage(MSG_SAVE_USERINFO_FAILED);
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.d("SettingTask", "onPostExecute() >>>>>");
			super.onPostExecute(result);
			
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			
			if (isSettingSuccess)
			{
				// Returns to view mode, then refreshes the gender text from the radio choice; the
				// saved values are not fetched again here unless toUserInfo's refetch condition
				// holds.
				toUserInfo();
				Utils.showShortToast(mContext, R.string.userinfo_saveinfo_successed);
				
				int id = groupGender.getCheckedRadioButtonId();

				switch (id)
				{
					case R.id.radioMale:
						mUserGender.setEditText(getString(R.string.userinfo_male));
						break;
						
					case R.id.radioFemale:
						mUserGender.setEditText(getString(R.string.userinfo_female));
						break;
				}
			}
		}
	}
	
	/**
	 * Copies the image found at URL_IMAGEPATH plus the given relative path into mDownFile, then
	 * shows it in imgIcon.
	 */
	private class ImageTask extends AsyncTask<String, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			Log.d("ImageTask", "onPreExecute() >>>>>");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			Log.d("ImageTask", "doInBackground() >>>>>");
        	
			URL image_url;
			int bytesRead;
        	byte[] buffer = new byte[1024]; 
        	InputStream is = null; 
        	OutputStream os = null;
        	
        	String iconPath = params[0];
        	
        	// The literal text "null" and the empty string both skip the download, leaving
        	// mDownFile as it was.
        	if (!iconPath.equals("null") && !iconPath.equals(""))
        	{
        	
        	try
			{
				image_url = new URL(Constants.URL_IMAGEPATH + iconPath);
				is = image_url.openConnection().getInputStream(); 
				os = new FileOutputStream(mDownFile); 
				
				// Copies in 1 KB chunks until read returns 0 or -1, writing only the bytes
				// actually read each time.
				while ((bytesRead=is.read(buffer))> 0) 
				{ 
				os.write(buffer,0,bytesRead); 
				} 
				

			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
        	finally
        	{
        		// Both streams are closed here whether or not the copy succeeded; the null checks
        		// cover failures that happened before a stream was opened.
        		try
				{
        			if (os != null)
					os.close();
        			if (is != null)
					is.close();
		        }
				catch (IOException e)
				{
					e.printStackTrace();
				}
        	}
        	}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Log.d("ImageTask", "onPostExecute() >>>>>");
			super.onPostExecute(result);
			
			// A zero-length file counts as no download, so imgIcon keeps its current image.
			if (mDownFile.length() != 0)
			{
				Log.d("ImageTask" , "mDownFile length = " + mDownFile.length());
				Bitmap bm = BitmapFactory.decodeFile(mDownFile.getAbsolutePath());
				imgIcon.setImageBitmap(bm);
			}
		}

	}
	
	/**
	 * Asks the update service whether a newer build exists. isSuccessed and isFailed together give
	 * three outcomes: offer the update, show a network error, or report that there is no new
	 * version.
	 */
	private class UpdateTask extends AsyncTask<String, Void, Void>
	{
		private boolean isSuccessed = false;
		private boolean isFailed = false; //检查出错，不是没有新版本
		private AppSoft apk = null;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			mProgressDialog.show();
			View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
			((TextView) view.findViewById(R.id.message)).setText(R.string.setup_checking);
			mProgressDialog.setContentView(view);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			
			if (isSuccessed)
			{
				// The dialog offers update now, later or cancel; only update now acts, and it
				// starts CarDownloadService with the AppSoft record unless Constants.isDownloading
				// is already true.
				new MyZoneAlert.Builder(mContext)
				.setTitle(R.string.setup_check_version)
				.setMessage(getString(R.string.setup_have_new_version) + " V" + strNewVersionName)
				.setPositiveButton(R.string.setup_update_now, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Log.d(TAG, "Constants.isDownloading = " + Constants.isDownloading);
						if (!Constants.isDownloading)
						{
							Intent intent = new Intent(mContext, CarDownloadService.class);
							intent.putExtra("apk_to_download", apk);
							startService(intent);
						}
					}
				})
				.setNeutralButton(R.string.setup_update_later, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.main_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
			}
			else if (isFailed)
			{
				Utils.showShortToast(mContext, R.string.app_network_error);
			}
			else
			{
				new MyZoneAlert.Builder(mContext)
				.setTitle(R.string.setup_check_version)
				.setMessage(R.string.setup_no_new_version)
				.setNegativeButton(R.string.main_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
			}
		}

		@Override
		protected Void doInBackground(String... params)
		{
			Log.d("UpdateTask", "doInBackground() >>>");

			// The query is the package name, a colon and the installed version, so with
			// strVersionName "1.2" it is PACKAGE_NAME followed by ":1.2".
			String updateStr = Constants.PACKAGE_NAME + ":" + strVersionName;
			HashMap<String, AppSoft> updateAppMap;
			
			try
			{
				updateAppMap = BaseHttpClient.getUpdateAppSoftByJson(updateStr, null);
				
				if (updateAppMap != null)
				{
					Log.d("UpdateTask", "updateAppMap is not null");
					
					// An empty map sets neither flag, so onPostExecute reports no new version; a
					// null map or a thrown exception counts as a failed check.
					if (updateAppMap.size() > 0)
					{
						apk = updateAppMap.get(Constants.PACKAGE_NAME);
						
						// Only isNeedUpdate equal to 1 offers the download; the server's version
						// is recorded for the dialog text either way.
						if (apk.isNeedUpdate == 1)
						{
							isSuccessed = true;
						}
						
						strNewVersionName = apk.version;

						Log.d("UpdateTask", "apk name = " + apk.name);
						Log.d("UpdateTask", "apk pname = " + apk.pname);
						Log.d("UpdateTask", "apk version = " + apk.version);
						Log.d("UpdateTask", "apk icon = " + apk.icon);
						Log.d("UpdateTask", "apk classid = " + apk.classid);
						Log.d("UpdateTask", "apk size = " + apk.size);
						Log.d("UpdateTask", "apk apk = " + apk.apk);
						Log.d("UpdateTask", "apk picUrlLst= " + apk.picUrlLst);
						Log.d("UpdateTask", "apk path = " + apk.apkPath);
						Log.d("UpdateTask", "apk isNeedUpdate = " + apk.isNeedUpdate);
					}
					else
					{
						Log.d("UpdateTask", "size is 0");
					}
				}
				else
				{
					Log.d("UpdateTask", "updateAppMap is null");
					isFailed = true;
				}
			}
			catch (JSONException e)
			{
				Log.d("", "JSONException() >>>");
				isFailed = true;
			}
			catch (IOException e)
			{
				Log.d("", "IOException() >>>");
				isFailed = true;
			}		
			
			return null;
		}
	}
}
