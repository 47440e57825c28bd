/*
 * Collapsible trip record: tapping the title bar toggles the detail list between shown and gone
 * and swaps the expand icon, with the state kept in isVisible. Each setter writes one value with
 * its unit into a SetupUserLinear row, turning an empty or literal "null" string into "0".
 * setDuration splits a count of seconds into hours, minutes and seconds.
 */
package com.zenvarex.etong.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.etong.R;
import com.zenvarex.etong.utils.Utils;

public class MileageListLinear extends LinearLayout {

	private TextView txtTime;
	private SetupUserLinear llTotalMileage;
	private SetupUserLinear llMaxSpeed;
	private SetupUserLinear llAvgOilWear;
	private SetupUserLinear llDuration;
	private LinearLayout llList;
	private LinearLayout llTitle;
	private ImageView imgExpand;
	/**
	 * False before the first tap, so the first tap shows the list and picks the collapse icon.
	 */
	private boolean isVisible = false;

	public MileageListLinear(Context context) {
		super(context);
		
		// Inflated into this layout itself, so findViewById on view and on this find the same
		// children.
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_layout_mileage_list_linear, this);

		txtTime = (TextView)view.findViewById(R.id.txtTime);
		llTotalMileage = (SetupUserLinear)view.findViewById(R.id.mileage);
		llMaxSpeed = (SetupUserLinear)view.findViewById(R.id.maxspeed);
		llAvgOilWear = (SetupUserLinear)findViewById(R.id.oilwear);
		llDuration = (SetupUserLinear)view.findViewById(R.id.duration);
		llList = (LinearLayout)view.findViewById(R.id.llList);
		llTitle = (LinearLayout)view.findViewById(R.id.llTitle);
		imgExpand = (ImageView)findViewById(R.id.imgExpand);
		llTitle.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
					
				isVisible = !isVisible;
				if(isVisible){
					llList.setVisibility(View.VISIBLE);
					imgExpand.setBackgroundResource(R.drawable.setup_collapse);
				}
				else{
					llList.setVisibility(View.GONE);
					imgExpand.setBackgroundResource(R.drawable.setup_expand);
				}
			}
		});
	}
	
	public void setTime(String value){
		// The value must be non-null since equals is called on it; only "" and "null" are
		// replaced, e.g. "" shows as "0".
		if(value.equals("") || value.equals("null")){
			value = "0";
		}
		txtTime.setText(value);
	}
	
	public void setMileage(String value){
		
		if(value.equals("") || value.equals("null")){
			value = "0";
		}
		// The unit is appended after substitution, e.g. "null" becomes "0 Km".
		llTotalMileage.setEditText(value + " Km");
	}
	
	public void setMaxSpeed(String value){
		
		if(value.equals("") || value.equals("null")){
			value = "0";
		}
		llMaxSpeed.setEditText(value + " Km/h");
	}
	
	public void setOilWear(String value){
		
		if(value.equals("") || value.equals("null")){
			value = "0";
		}
		llAvgOilWear.setEditText(value + " L");
	}
	
	public void setDuration(String value){
		
		long duration = Utils.parseLong(value);
		// Integer division splits the seconds, e.g. 3725 gives 1小时2分钟5秒 (1 h, 2 min, 5 s).
		String strDuration = duration/3600 + "小时" + (duration%3600)/60 + "分钟" + duration%60 + "秒";
		llDuration.setEditText(strDuration);
	}
}
