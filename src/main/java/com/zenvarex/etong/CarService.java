/*
 * Manages four car reminders: maintenance, insurance, yearly inspection and speed limit. Each has
 * a tab panel, an enable checkbox and a submit action. On creation it opens a per-service-number
 * preference file and wires the views, then GetNoticeTask posts the token to Constants.NOTICE_URL,
 * loads every setting into the string and boolean fields, and fills the panels from them. Each
 * save task posts its own subset of those fields to the same URL and, on success, writes derived
 * reminder values to the preferences. A successful maintenance save reloads everything. Background
 * threads report failures through mHandler, which shows a toast on the UI thread.
 */
package com.zenvarex.etong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvarex.etong.utils.Constants;
import com.zenvarex.etong.utils.HttpImpl;
import com.zenvarex.etong.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarService extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "=== CarService ===";

    /**
     * What codes for mHandler; background tasks send them with sendEmptyMessage so the toast is
     * shown on the UI thread.
     */
    private static final int MSG_GETNOTICE_FAILED = 100;
    private static final int MSG_SETNOTICE_FAILED = 101;
    private static final int MSG_NETWORK_ERROR = 102;
    private static final int MSG_GETNOTICE_NODATA = 103;

    private Context mContext;

    /**
     * Shared by all save tasks; each one writes only its own keys and then commits.
     */
    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;
    /**
     * Scratch calendar shared by the date pickers and the post-execute steps; each user sets it
     * with setTimeInMillis, set or getInstance before reading it.
     */
    private Calendar mCalendar;

    /* 保养 */
    private Button btnMaintain;
    private Button btnMaintainSubmit;
    private LinearLayout llMaintain;
    private CheckBox chkMaintain;
    private TextView txtMaintainCurrMileage;
    private TextView txtMaintainNextMileage;
    private TextView txtMaintainNextTime;

    /* 保险 */
    private Button btnInsurance;
    private Button btnInsuranceCompany;
    private Button btnInsuranceSubmit;
    private RelativeLayout rlInsurance;
    private CheckBox chkInsurance;
    private EditText edtCompany;
    private TextView txtInsuranceTimePicker;

    /* 验车 */
    private Button btnCheck;
    private Button btnCheckSubmit;
    private RelativeLayout rlCheck;
    private CheckBox chkCheck;
    private TextView txtCheckBuytimePicker;

    /* 超速 */
    private Button btnSpeed;
    private Button btnSpeedSubmit;
    private RelativeLayout rlSpeed;
    private CheckBox chkSpeed;
    private EditText edtSpeed;

    /**
     * Formats stored second timestamps for display; a value in seconds is multiplied by 1000
     * before it is wrapped in a Date.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

    /**
     * Raw server values, kept as strings and parsed only when needed; date fields hold Unix
     * seconds as text.
     */
    private String strMileage;
    private String strMileageSpacing;
    private String strDate;
    private String strDateSpacing;
    private String strInsuranceCompany;
    private String strInsuranceDate;
    private String strCheckBuytime;
    private String strSpeedLimit;
    private String strUpdateTime;
    /**
     * Enable flags mirror the checkboxes through onCheckedChanged and are sent as "1" or "2" by
     * getCheckState.
     */
    private boolean isMaintainEnabled;
    private boolean isInsuranceEnabled;
    private boolean isCheckEnabled;
    private boolean isSpeedEnabled;

    /**
     * One progress dialog reused by every task; each onPreExecute shows it and then swaps in a
     * fresh content view with its own message.
     */
    private ProgressDialog mProgressDialog;

    /**
     * True from GetNoticeTask.onPreExecute until the end of its onPostExecute, so checkbox changes
     * made by the code do not open the maintenance dialog.
     */
    private boolean isGettingNotice = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate() >>>>>");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_car_service);

        // init must run before GetNoticeTask, because its onPostExecute reads mPref for the
        // first-entry flag.
        init();
        initViews();
        // Loading starts right away; the views show their layout defaults until onPostExecute
        // fills them.
        new GetNoticeTask().execute();
    }

    private void init() {
        Log.d(TAG, "init() >>>>>");
        mContext = this;
        // One preference file per service number, private to the app.
        mPref = getSharedPreferences("zenvarex_zone_" + Constants.serviceNumber, MODE_PRIVATE);
        mEditor = mPref.edit();
    }

    private void initViews() {
        Log.d(TAG, "initViews() >>>>>");
        mProgressDialog = new ProgressDialog(mContext);

        // CheckBox
        chkMaintain = (CheckBox) findViewById(R.id.chkMaintainEnable);
        chkInsurance = (CheckBox) findViewById(R.id.chkInsuranceEnable);
        chkCheck = (CheckBox) findViewById(R.id.chkCheckEnable);
        chkSpeed = (CheckBox) findViewById(R.id.chkSpeedEnable);
        // One listener handles all four checkboxes, branching on the view id.
        chkMaintain.setOnCheckedChangeListener(this);
        chkInsurance.setOnCheckedChangeListener(this);
        chkCheck.setOnCheckedChangeListener(this);
        chkSpeed.setOnCheckedChangeListener(this);

        // 保养
        txtMaintainCurrMileage = (TextView) findViewById(R.id.txtMaintainCurrMileage);
        txtMaintainNextMileage = (TextView) findViewById(R.id.txtMaintainNextMileage);
        txtMaintainNextTime = (TextView) findViewById(R.id.txtMaintainNextTime);

        // 保险
        txtInsuranceTimePicker = (TextView) findViewById(R.id.txtInsuranceTime);
        // Tapping the date text opens a date picker for that field, so the text view acts as the
        // button.
        txtInsuranceTimePicker.setOnClickListener(this);

        // 验车
        txtCheckBuytimePicker = (TextView) findViewById(R.id.txtCheckBuytime);
        txtCheckBuytimePicker.setOnClickListener(this);

        // 保险公司、超速
        edtCompany = (EditText) findViewById(R.id.edtCompany);
        edtSpeed = (EditText) findViewById(R.id.edtSpeed);

        // 提醒项
        btnMaintain = (Button) findViewById(R.id.btnMaintain);
        btnInsurance = (Button) findViewById(R.id.btnInsurance);
        btnCheck = (Button) findViewById(R.id.btnCheck);
        btnSpeed = (Button) findViewById(R.id.btnSpeed);
        // Tab buttons only switch the visible panel; they do not touch any data.
        btnMaintain.setOnClickListener(this);
        btnInsurance.setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        btnSpeed.setOnClickListener(this);

        // 提醒项提交按钮
        btnMaintainSubmit = (Button) findViewById(R.id.btnMaintainSetup);
        btnInsuranceSubmit = (Button) findViewById(R.id.btnInsuranceSubmit);
        btnInsuranceCompany = (Button) findViewById(R.id.btnInsuranceCompany);
        btnCheckSubmit = (Button) findViewById(R.id.btnCheckSubmit);
        btnSpeedSubmit = (Button) findViewById(R.id.btnSpeedSubmit);
        // The maintenance submit does not post directly; it opens the maintenance dialog, whose OK
        // button starts SaveMaintainTask.
        btnMaintainSubmit.setOnClickListener(this);
        btnInsuranceSubmit.setOnClickListener(this);
        btnCheckSubmit.setOnClickListener(this);
        btnSpeedSubmit.setOnClickListener(this);
        btnInsuranceCompany.setOnClickListener(this);

        // 提醒项设置
        llMaintain = (LinearLayout) findViewById(R.id.llMaintain);
        rlInsurance = (RelativeLayout) findViewById(R.id.rlInsurance);
        rlCheck = (RelativeLayout) findViewById(R.id.rlCheck);
        rlSpeed = (RelativeLayout) findViewById(R.id.rlSpeed);

        // The maintenance tab is the one selected at start.
        toMaintain();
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
     * Handler for a layout back control, routed through onBackPressed so both paths behave the
     * same.
     */
    public void onBtnBack(View v) {
        onBackPressed();
    }

    /**
     * 返回下拉列表位置对应的保养间隔时间
     */
    private String getTime(int position) {
        // The spinner positions match the order of the service_time_integer array, so a position
        // indexes it directly.
        String[] arrTime = getResources().getStringArray(R.array.service_time_integer);
        return arrTime[position];
    }

    /**
     * 返回下拉列表的当前位置
     */
    private int getTimePosition(String time) {
        // Reverse of getTime: the index of the matching array entry, or 0 when time is null or
        // matches nothing, so the spinner falls back to its first item.
        if (time != null) {
            String[] arrTime = getResources().getStringArray(R.array.service_time_integer);
            for (int i = 0; i < arrTime.length; i++) {
                if (time.equals(arrTime[i])) {
                    return i;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * 在状态提交服务器时，用来对boolean进行转换<br>
     * 勾选为"1"，未勾选为"2"
     */
    private String getCheckState(boolean isChecked) {
        // The server encodes enabled as "1" and disabled as "2", so false maps to "2", not "0".
        return isChecked ? "1" : "2";
    }

    @Override
    public void onClick(View v) {
        // Tab buttons, pickers and submit buttons all share this single dispatch on the view id.
        switch (v.getId()) {

            case R.id.btnMaintain:
                toMaintain();
                break;

            case R.id.btnInsurance:
                toInsurance();
                break;

            case R.id.btnCheck:
                toCheck();
                break;

            case R.id.btnSpeed:
                toSpeed();
                break;

            case R.id.btnMaintainSetup:
                showMaintainDialog();
                break;

            case R.id.btnInsuranceCompany:
                // Builds a custom title view so the company list dialog matches the app's title
                // bar style.
                TextView titleCompany = new TextView(mContext);
                titleCompany.setText(R.string.service_insurance_title);
                titleCompany.setBackgroundResource(R.drawable.navi_title);
                titleCompany.setTextColor(Color.WHITE);
                titleCompany.setTextSize(24f);
                titleCompany.setGravity(Gravity.CENTER);
                new AlertDialog.Builder(mContext)
                        .setCustomTitle(titleCompany)
                        .setItems(getResources().getStringArray(R.array.service_companys),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The chosen entry is only copied into the edit box; the
                                        // user can still edit it, and SaveInsuranceTask reads the
                                        // box itself.
                                        edtCompany.setText(getResources().getStringArray(
                                                R.array.service_companys)[which]);
                                    }
                                })
                        .show();
                break;

            case R.id.txtInsuranceTime:
                showDatePickDialog(R.id.txtInsuranceTime);
                break;

            case R.id.btnInsuranceSubmit:
                // The insurance save sends strInsuranceDate as it stands: the loaded value, or the
                // last date picked.
                new SaveInsuranceTask().execute();
                break;

            case R.id.txtCheckBuytime:
                showDatePickDialog(R.id.txtCheckBuytime);
                break;

            case R.id.btnCheckSubmit:
                new SaveCheckTask().execute();
                break;

            case R.id.btnSpeedSubmit:
                new SaveSpeedTask().execute();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every case stores the new state in its flag; only the maintenance box also opens a
        // dialog.
        switch (buttonView.getId()) {
            case R.id.chkMaintainEnable:
                isMaintainEnabled = isChecked;
                // 获取提醒数据时勾选状态由程序设置，此时不弹出对话框
                if (!isGettingNotice) {
                    showMaintainDialog();
                }
                break;

            case R.id.chkInsuranceEnable:
                isInsuranceEnabled = isChecked;
                break;

            case R.id.chkCheckEnable:
                isCheckEnabled = isChecked;
                break;

            case R.id.chkSpeedEnable:
                isSpeedEnabled = isChecked;
                break;

            default:
                break;
        }
    }

    /**
     * Each of the four to-methods highlights its own tab button and makes its panel VISIBLE while
     * the other three stay INVISIBLE, so they keep their layout space; exactly one panel is shown
     * after any of them.
     */
    private void toMaintain() {
        btnMaintain.setBackgroundResource(R.drawable.service_bg_sel);
        btnInsurance.setBackgroundColor(Color.TRANSPARENT);
        btnCheck.setBackgroundColor(Color.TRANSPARENT);
        btnSpeed.setBackgroundColor(Color.TRANSPARENT);

        llMaintain.setVisibility(LinearLayout.VISIBLE);
        rlInsurance.setVisibility(RelativeLayout.INVISIBLE);
        rlCheck.setVisibility(RelativeLayout.INVISIBLE);
        rlSpeed.setVisibility(RelativeLayout.INVISIBLE);
    }

    private void toInsurance() {
        btnInsurance.setBackgroundResource(R.drawable.service_bg_sel);
        btnMaintain.setBackgroundColor(Color.TRANSPARENT);
        btnCheck.setBackgroundColor(Color.TRANSPARENT);
        btnSpeed.setBackgroundColor(Color.TRANSPARENT);

        llMaintain.setVisibility(LinearLayout.INVISIBLE);
        rlInsurance.setVisibility(RelativeLayout.VISIBLE);
        rlCheck.setVisibility(RelativeLayout.INVISIBLE);
        rlSpeed.setVisibility(RelativeLayout.INVISIBLE);
    }

    private void toCheck() {
        btnCheck.setBackgroundResource(R.drawable.service_bg_sel);
        btnInsurance.setBackgroundColor(Color.TRANSPARENT);
        btnMaintain.setBackgroundColor(Color.TRANSPARENT);
        btnSpeed.setBackgroundColor(Color.TRANSPARENT);

        llMaintain.setVisibility(LinearLayout.INVISIBLE);
        rlInsurance.setVisibility(RelativeLayout.INVISIBLE);
        rlCheck.setVisibility(RelativeLayout.VISIBLE);
        rlSpeed.setVisibility(RelativeLayout.INVISIBLE);
    }

    private void toSpeed() {
        btnSpeed.setBackgroundResource(R.drawable.service_bg_sel);
        btnInsurance.setBackgroundColor(Color.TRANSPARENT);
        btnCheck.setBackgroundColor(Color.TRANSPARENT);
        btnMaintain.setBackgroundColor(Color.TRANSPARENT);

        llMaintain.setVisibility(LinearLayout.INVISIBLE);
        rlInsurance.setVisibility(RelativeLayout.INVISIBLE);
        rlCheck.setVisibility(RelativeLayout.INVISIBLE);
        rlSpeed.setVisibility(RelativeLayout.VISIBLE);
    }

    /**
     * Remembers which text view the shared date picker targets, since the listener is created once
     * per dialog and checks this id when the date is set.
     */
    private int txtId;

    /**
     * 显示DatePicker对话框
     */
    private void showDatePickDialog(int id) {
        // The picker opens on today's date, not on the stored one.
        mCalendar = Calendar.getInstance();
        txtId = id;
        Dialog dateDialog = new DatePickerDialog(mContext,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
                        if (txtId == R.id.txtInsuranceTime) {
                            // DatePicker months are zero-based, so the text shows monthOfYear + 1;
                            // picking March gives monthOfYear 2 and the text shows 3.
                            txtInsuranceTimePicker.setText(new StringBuilder().append(year)
                                    .append(getString(R.string.service_year)).append(monthOfYear + 1)
                                    .append(getString(R.string.service_month)).append(dayOfMonth)
                                    .append(getString(R.string.service_day)).toString());
                            // Time of day is set to midnight; set leaves milliseconds untouched,
                            // but the division by 1000 below drops them, so the stored value is
                            // whole seconds as text.
                            mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            strInsuranceDate = mCalendar.getTimeInMillis() / 1000 + "";
                        } else if (txtId == R.id.txtCheckBuytime) {
                            txtCheckBuytimePicker.setText(new StringBuilder().append(year)
                                    .append(getString(R.string.service_year)).append(monthOfYear + 1)
                                    .append(getString(R.string.service_month)).append(dayOfMonth)
                                    .append(getString(R.string.service_day)).toString());
                            mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            strCheckBuytime = mCalendar.getTimeInMillis() / 1000 + "";
                        }
                    }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }

    /**
     * 保养提示信息对话框
     */
    private void showMaintainDialog() {
        Log.d(TAG, "showMaintainDialog() >>>>>");
        // A new dialog layout is inflated on every call, so its fields always start from the
        // current field values rather than from an earlier edit.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_layout_maintain, null);
        final EditText edtCurrMileage = (EditText) layout.findViewById(R.id.edtCurrMileage);
        final EditText edtInterMileage = (EditText) layout.findViewById(R.id.edtInterMileage);
        final TextView txtCurrTime = (TextView) layout.findViewById(R.id.txtCurrTime);
        final Spinner spinInterTime = (Spinner) layout.findViewById(R.id.spinInterTime);

        // Mileage is parsed and then printed again, so the box shows a plain number rather than
        // the raw server text.
        edtCurrMileage.setText(Utils.parseLong(strMileage) + "");
        // When the stored interval parses to 0, the box offers 5000 instead; that value is only
        // sent if the user confirms with OK.
        if (Utils.parseInt(strMileageSpacing) == 0) {
            edtInterMileage.setText("5000");
        } else {
            edtInterMileage.setText(Utils.parseInt(strMileageSpacing) + "");
        }
        // The stored maintenance date is in seconds, so it is multiplied by 1000 to make a Date
        // for display.
        txtCurrTime.setText(sdf.format(new Date(Utils.parseLong(strDate) * 1000)));
        // Restores the spinner to the saved interval by looking up its array index.
        spinInterTime.setSelection(getTimePosition(strDateSpacing));

        txtCurrTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new calendar set to today is used as the picker's start date.
                mCalendar = Calendar.getInstance();
                Dialog dateDialog = new DatePickerDialog(mContext,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                    int dayOfMonth) {
                                txtCurrTime.setText(new StringBuilder().append(year)
                                        .append(getString(R.string.service_year))
                                        .append(monthOfYear + 1)
                                        .append(getString(R.string.service_month)).append(dayOfMonth)
                                        .append(getString(R.string.service_day)).toString());
                                mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                // Writes strDate directly, even if the dialog is then cancelled;
                                // the other dialog values are copied only on OK.
                                strDate = mCalendar.getTimeInMillis() / 1000 + "";
                            }
                        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH));
                dateDialog.show();
            }

        });

        // MyZoneAlert's builder is used for this dialog, with the inflated layout as its content.
        new MyZoneAlert.Builder(mContext)
                .setTitle(R.string.service_maintain_setup)
                .setContentView(layout)
                .setPositiveButton(R.string.main_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Mileage values are stored as typed, trimmed; an empty box stays empty,
                        // and SaveMaintainTask then leaves that key out of the post.
                        strMileage = edtCurrMileage.getText().toString().trim();
                        strMileageSpacing = edtInterMileage.getText().toString().trim();
                        // The spinner position is turned back into the interval string from the
                        // same array used for restoring it.
                        strDateSpacing = getTime(spinInterTime.getSelectedItemPosition());
                        // The fields must be assigned before the task starts, because
                        // doInBackground reads them on another thread.
                        new SaveMaintainTask().execute();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.main_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 获取服务的提醒列表
     */
    private class GetNoticeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set only when the server reports success; onPostExecute fills the views whether or not
         * it is set.
         */
        private boolean isSuccessed = false;

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("GetNoticeTask", "doInBackground() >>>>>");
            HashMap<String, String> hash = new HashMap<String, String>();
            // The load request sends only the token; the save tasks post to the same URL with
            // extra keys.
            hash.put("token", Constants.token);

            // httpPost signals a transport failure by returning the Constants.RET_NETWORK_ERROR
            // string rather than a JSON body.
            String result = HttpImpl.httpPost(Constants.NOTICE_URL, hash);
            Log.d(TAG, "result = " + result);
            if (result.equals(Constants.RET_NETWORK_ERROR)) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // optBoolean returns false when the key is missing, so a reply without
                    // "success" takes the error branch.
                    if (jsonObj.optBoolean("success")) {
                        isSuccessed = true;
                        jsonObj = jsonObj.getJSONObject("data");
                        // 保险
                        strInsuranceCompany = jsonObj.optString("insurance_company");
                        // org.json returns the text "null" for a JSON null, so that is mapped to
                        // an empty company name.
                        strInsuranceCompany = strInsuranceCompany.equals("null") ? ""
                                : strInsuranceCompany;
                        strInsuranceDate = jsonObj.optString("insurance_date");
                        // Only the text "1" counts as enabled; "2", empty or any other value gives
                        // false.
                        isInsuranceEnabled = (jsonObj.optString("insurance_tag"))
                                .equals("1") ? true : false;
                        // 验车
                        strCheckBuytime = jsonObj.optString("check_date");
                        isCheckEnabled = (jsonObj.optString("check_tag"))
                                .equals("1") ? true : false;
                        // 超速
                        strSpeedLimit = jsonObj.optString("hypervelocity");
                        isSpeedEnabled = (jsonObj.optString("hypervelocity_tag"))
                                .equals("1") ? true : false;
                        // 保养
                        strMileage = jsonObj.optString("curr_mileage");
                        // optString returns "" for a missing key, so these fields hold empty text
                        // rather than null after a successful load.
                        strMileageSpacing = jsonObj.optString("mileage_spacing");
                        strDate = jsonObj.optString("maintain_data");
                        strDateSpacing = jsonObj.optString("maintain_spacing");
                        isMaintainEnabled = (jsonObj.optString("maintain_tag"))
                                .equals("1") ? true : false;
                        // 更新时间
                        strUpdateTime = jsonObj.optString("updatetime");
                    } else {
                        // 判断服务的返回数据是否为空
                        if (jsonObj.optString("errcode").equals("0601")) {
                            // Error code "0601" is treated as no stored data and gets its own
                            // toast; any other failure shows the generic one.
                            mHandler.sendEmptyMessage(MSG_GETNOTICE_NODATA);
                        } else {
                            mHandler.sendEmptyMessage(MSG_GETNOTICE_FAILED);
                        }
                    }
                } catch (JSONException e) {
                    // A parse error shows the generic load-failure toast, and onPostExecute still
                    // fills the views from whatever the fields already hold.
                    isSuccessed = false;
                    Log.d(TAG, "JSONException() >>>>>");
                    mHandler.sendEmptyMessage(MSG_GETNOTICE_FAILED);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d("GetNoticeTask", "onPreExecute() >>>>>");
            super.onPreExecute();
            // Setting the flag here, on the UI thread before the background work, covers the
            // setChecked calls in onPostExecute.
            isGettingNotice = true;
            mProgressDialog.show();
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(R.string.service_getting_notice);
            mProgressDialog.setContentView(view);
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("GetNoticeTask", "onPostExecute() >>>>>");
            super.onPostExecute(result);
            // The check avoids dismissing a dialog that has already been closed.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Calling setChecked here fires onCheckedChanged when the state changes, which updates
            // the same flags; isGettingNotice keeps the maintenance dialog from opening.
            chkMaintain.setChecked(isMaintainEnabled);
            chkInsurance.setChecked(isInsuranceEnabled);
            chkCheck.setChecked(isCheckEnabled);
            chkSpeed.setChecked(isSpeedEnabled);

            // 保养
            txtMaintainCurrMileage.setText(String.valueOf(Utils.parseLong(strMileage)));
            // Next service mileage is current plus interval: 12000 plus 5000 shows "17000 km".
            txtMaintainNextMileage.setText(String.valueOf(Utils.parseLong(strMileage)
                    + Utils.parseLong(strMileageSpacing))
                    + " km");
            // A new calendar instance is created here, since the save tasks later reuse mCalendar.
            mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(Utils.parseLong(strDate) * 1000);
            // The interval counts months of 30 days: a spacing of "3" moves the date forward 90
            // days.
            mCalendar.add(Calendar.DATE, (Utils.parseInt(strDateSpacing)) * 30);
            txtMaintainNextTime.setText(sdf.format(new Date(mCalendar.getTimeInMillis())));

            // 保险
            edtCompany.setText(strInsuranceCompany);
            // Stored dates are seconds, so each is multiplied by 1000 before formatting.
            txtInsuranceTimePicker.setText(""
                    + sdf.format(new Date(Utils.parseLong(strInsuranceDate) * 1000)));

            // 验车
            txtCheckBuytimePicker.setText(""
                    + sdf.format(new Date(Utils.parseLong(strCheckBuytime) * 1000)));

            // 超速
            edtSpeed.setText(Utils.parseInt(strSpeedLimit) + "");

            // 判断是否第一次进入
            boolean hasEntered = mPref.getBoolean("hasEntered", false);
            // Until a maintenance save succeeds and sets hasEntered, each load ends by opening the
            // maintenance dialog.
            if (!hasEntered) {
                showMaintainDialog();
            }
            // Cleared last, after any dialog opened above, so later user checkbox taps open the
            // maintenance dialog again.
            isGettingNotice = false;
        }
    }

    /**
     * 保存保险项
     */
    private class SaveInsuranceTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts false and is set only when the reply parses and reports success; network errors
         * and parse errors both leave it false.
         */
        private boolean isSuccessed;

        @Override
        protected Void doInBackground(Void... params) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("token", Constants.token);
            // The posted keys match those read by GetNoticeTask, so a later load returns what was
            // saved.
            hash.put("insurance_tag", getCheckState(isInsuranceEnabled));
            hash.put("insurance_date", strInsuranceDate);
            // The company is read from the edit box at send time, not from strInsuranceCompany.
            hash.put("insurance_company", edtCompany.getText().toString().trim());

            // Any network error posts its toast, and onPostExecute then shows the save-failed
            // toast as well.
            String result = HttpImpl.httpPost(Constants.NOTICE_URL, hash);
            Log.d(TAG, "result = " + result);
            if (result.equals(Constants.RET_NETWORK_ERROR)) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (jsonObj.optBoolean("success", false)) {
                        isSuccessed = true;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException() >>>>>");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(R.string.service_saving_progress);
            mProgressDialog.setContentView(view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (isSuccessed) {
                // Preferences keep the insurance date in milliseconds, unlike the seconds sent to
                // the server.
                mEditor.putString("insurance_company", edtCompany.getText().toString().trim());
                mEditor.putLong("insurance_time", Utils.parseLong(strInsuranceDate) * 1000);
                mEditor.putBoolean("insurance_enabled", isInsuranceEnabled);
                // A fixed value of 60 is written each time insurance is saved.
                mEditor.putInt("insurance_first_space", 60);
                mEditor.commit();
                Utils.showShortToast(mContext, R.string.service_saving_successed);
            } else {
                Utils.showShortToast(mContext, R.string.service_saving_failed);
            }
        }
    }

    /**
     * 保存验车项
     */
    private class SaveCheckTask extends AsyncTask<Void, Void, Void> {
        private boolean isSuccessed;

        @Override
        protected Void doInBackground(Void... params) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("token", Constants.token);
            hash.put("check_tag", getCheckState(isCheckEnabled));
            hash.put("check_date", strCheckBuytime);

            String result = HttpImpl.httpPost(Constants.NOTICE_URL, hash);
            Log.d(TAG, "result = " + result);
            if (result.equals(Constants.RET_NETWORK_ERROR)) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (jsonObj.optBoolean("success", false)) {
                        isSuccessed = true;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException() >>>>>");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(R.string.service_saving_progress);
            mProgressDialog.setContentView(view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (isSuccessed) {
                // Relies on mCalendar having been set by the earlier load; setTimeInMillis
                // replaces its time before use.
                mCalendar.setTimeInMillis(Utils.parseLong(strCheckBuytime) * 1000);
                // 购车时间加2年
                mCalendar.add(Calendar.YEAR, 2);
                // Stored as milliseconds: a buy date of 1 March 2020 gives a stored reminder time
                // of 1 March 2022.
                mEditor.putLong("check_buytime", mCalendar.getTimeInMillis());
                mEditor.putBoolean("check_enabled", isCheckEnabled);
                mEditor.putInt("check_first_space", 60);
                mEditor.commit();
                Utils.showShortToast(mContext, R.string.service_saving_successed);
            } else {
                Utils.showShortToast(mContext, R.string.service_saving_failed);
            }
        }

    }

    /**
     * 保存保养项
     */
    private class SaveMaintainTask extends AsyncTask<Void, Void, Void> {
        /**
         * The save is started only from the dialog's OK button, after strMileage and
         * strMileageSpacing have been set from the edit boxes.
         */
        private boolean isSuccessed;

        @Override
        protected Void doInBackground(Void... params) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("token", Constants.token);
            hash.put("maintain_tag", getCheckState(isMaintainEnabled));
            // Empty mileage values are left out of the post, unlike the date fields, which are
            // always sent.
            if (!strMileage.equals("")) {
                hash.put("curr_mileage", strMileage);
            }
            if (!strMileageSpacing.equals("")) {
                hash.put("mileage_spacing", strMileageSpacing);
            }
            // strDate holds the loaded value unless the dialog's date picker set a new one.
            hash.put("maintain_data", strDate);
            hash.put("maintain_spacing", strDateSpacing);

            String result = HttpImpl.httpPost(Constants.NOTICE_URL, hash);
            Log.d(TAG, "result = " + result);
            if (result.equals(Constants.RET_NETWORK_ERROR)) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (jsonObj.optBoolean("success")) {
                        isSuccessed = true;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException() >>>>>");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(R.string.service_saving_progress);
            mProgressDialog.setContentView(view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (isSuccessed) {
                // 当前里程与保养间隔里程相加
                mEditor.putLong(
                        "maintain_next_mileage",
                        Utils.parseLong(strMileage) + Utils.parseLong(strMileageSpacing));

                // Next maintenance time uses the same 30-day-month rule as the display in
                // GetNoticeTask.
                mCalendar.setTimeInMillis(Utils.parseLong(strDate) * 1000);
                mCalendar.add(Calendar.DATE, (Utils.parseInt(strDateSpacing)) * 30);
                mEditor.putLong("maintain_next_time", mCalendar.getTimeInMillis());
                mEditor.putBoolean("maintain_enabled", isMaintainEnabled);
                // Written under the key "maintian_first_space" with the fixed value 7.
                mEditor.putInt("maintian_first_space", 7);
                // 记录已设置过保养信息
                mEditor.putBoolean("hasEntered", true);
                mEditor.commit();
                Utils.showShortToast(mContext, R.string.service_saving_successed);
                // Reloads all data so the maintenance panel shows the newly computed next mileage
                // and time.
                new GetNoticeTask().execute();
            } else {
                Utils.showShortToast(mContext, R.string.service_saving_failed);
            }
        }
    }

    /**
     * 保存超速项
     */
    private class SaveSpeedTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts false and is set only when the reply parses and reports success.
         */
        private boolean isSuccessed;

        @Override
        protected Void doInBackground(Void... params) {
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("token", Constants.token);
            hash.put("hypervelocity_tag", getCheckState(isSpeedEnabled));
            // The speed text is not trimmed, unlike the company and mileage inputs.
            String speed = edtSpeed.getText().toString();
            if (!speed.equals("")) {
                hash.put("hypervelocity", speed);
            }

            String result = HttpImpl.httpPost(Constants.NOTICE_URL, hash);
            Log.d(TAG, "result = " + result);
            if (result.equals(Constants.RET_NETWORK_ERROR)) {
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (jsonObj.optBoolean("success", false)) {
                        isSuccessed = true;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException() >>>>>");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_my_progress, null);
            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(R.string.service_saving_progress);
            mProgressDialog.setContentView(view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (isSuccessed) {
                // An empty field was not sent, so the server keeps the loaded speed.
                String speed = edtSpeed.getText().toString();
                // Saves the loaded limit when the field is empty, and the typed text otherwise.
                mEditor.putString("speed_speed", speed.equals("") ? strSpeedLimit : speed);
                mEditor.putBoolean("speed_enabled", isSpeedEnabled);
                mEditor.commit();
                Utils.showShortToast(mContext, R.string.service_saving_successed);
            } else {
                Utils.showShortToast(mContext, R.string.service_saving_failed);
            }
        }
    }

    /**
     * Built when the activity is created on the main thread, so handleMessage runs there and can
     * show toasts for the background tasks.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GETNOTICE_FAILED:
                    Utils.showShortToast(mContext, R.string.service_getnotice_failed);
                    break;

                case MSG_SETNOTICE_FAILED:
                    Utils.showShortToast(mContext, R.string.service_setnotice_failed);
                    break;

                case MSG_GETNOTICE_NODATA:
                    Utils.showShortToast(mContext, R.string.service_getnotice_nodata);
                    break;

                case MSG_NETWORK_ERROR:
                    Utils.showShortToast(mContext, R.string.app_network_error);
                    break;

                default:
                    break;
            }
        }
    };
}
