package com.zenvarex.etong;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * 常用电话
 */
public class CarContact extends Activity {
	private static final String TAG = "=== CarContact ===";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() >>>>>");
		setContentView(R.layout.layout_car_contact);
	}
}
