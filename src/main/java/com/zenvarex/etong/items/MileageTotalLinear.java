/*
 * Summary block of trip totals in which each setter writes one statistic into its own
 * SetupUserLinear row. Most setters turn an empty or literal "null" value into "0" and append a
 * unit. setTime writes its value as given, and setDuration renders seconds as hours, minutes and
 * seconds. The accelerate and moderate counts get the 次 count suffix.
 */
package com.zenvarex.etong.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.etong.R;
import com.zenvarex.etong.utils.Utils;

public class MileageTotalLinear extends LinearLayout {

	private TextView txtTime;
	private SetupUserLinear llTotalMileage;
	private SetupUserLinear llMaxSpeed;
	private SetupUserLinear llAvgSpeed;
	private SetupUserLinear llAvgOil;
	private SetupUserLinear llOil;
	private SetupUserLinear llDuration;
	private SetupUserLinear llAccelerate;
	private SetupUserLinear llModerate;
	/**
	 * Inflated into this layout, so lookups on view and on this are equivalent.
	 */
	public MileageTotalLinear(Context context) {
		super(context);
		
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_layout_mileage_total_linear, this);

		txtTime = (TextView)view.findViewById(R.id.txtTime);
		llTotalMileage = (SetupUserLinear)view.findViewById(R.id.mileage);
		llMaxSpeed = (SetupUserLinear)view.findViewById(R.id.maxSpeed);
		llAvgSpeed = (SetupUserLinear)view.findViewById(R.id.avgSpeed);
		llAvgOil = (SetupUserLinear)findViewById(R.id.avgOilwear);
		llOil = (SetupUserLinear)view.findViewById(R.id.oilwear);
		llDuration = (SetupUserLinear)view.findViewById(R.id.duration);
		llAccelerate = (SetupUserLinear)view.findViewById(R.id.accelerate);
		llModerate = (SetupUserLinear)view.findViewById(R.id.moderate);
	}
	
	public void setTime(String value){
		
		// No substitution here, so an empty string leaves the time blank.
		txtTime.setText(value);
	}
	
	public void setTotalMileage(String value){
		
		// The value must be non-null; e.g. "" shows as "0 Km" and "12.5" as "12.5 Km".
		if(value.equals("") || value.equals("null")) {
			value = "0";
		}
		
		llTotalMileage.setEditText(value + " Km");
	}
	
	public void setMaxSpeed(String value){
		
		if(value.equals("") || value.equals("null")) {
			value = "0";
		}
		llMaxSpeed.setEditText(value + " Km/h");
	}
	
	public void setAvgSpeed(String value){
		
		if(value.equals("") || value.equals("null")){
			value = "0";
		}
		llAvgSpeed.setEditText(value + " Km/h");
	}
	
	public void setAvgOilWear(String value){
		
		if(value.equals("") || value.equals("null")) {
			value = "0";
		}
		// The unit is litres per 100 km, while setTotalOil uses plain litres.
		llAvgOil.setEditText(value + " L/100Km");
	}
	
	public void setTotalOil(String value){
		
		if(value.equals("") || value.equals("null")) {
			value = "0";
		}
		llOil.setEditText(value + " L");
	}
	
	public void setDuration(String value){
		
		long duration = Utils.parseLong(value);
		// Hours are not capped at a day, e.g. 90000 seconds gives 25小时0分钟0秒 and 59 gives
		// 0小时0分钟59秒.
		String strDuration = duration/3600 + "小时" + (duration%3600)/60 + "分钟" + duration%60 + "秒";
		llDuration.setEditText(strDuration);
	}

	public void setAccelerate(String value) {

		if(value.equals("") || value.equals("null")) {
			value = "0";
		}
		// Counts are shown with the 次 suffix, e.g. "" becomes "0 次".
		llAccelerate.setEditText(value + " 次");

	}

	public void setModerate(String value) {

		if(value.equals("") || value.equals("null")) {
			value = "0";
		}
		llModerate.setEditText(value + " 次");
	}
}
