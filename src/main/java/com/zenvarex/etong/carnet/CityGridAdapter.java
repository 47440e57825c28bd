/*
 * Adapter that gives one TextView cell per name for a grid of provinces or cities. It keeps the
 * list reference it is given, so the caller edits that list and then calls notifyDataSetChanged.
 * getView reuses recycled cells and finds their TextView through the view tag instead of searching
 * again.
 */
package com.zenvarex.etong.carnet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvarex.etong.R;

import java.util.ArrayList;

/**
 * 选择省份/城市的表格，一格一个名字
 * setListItems 保存的是调用者的列表本身，调用者改动列表后调用 notifyDataSetChanged 即可刷新。
 */
public class CityGridAdapter extends BaseAdapter {

	private Context mContext = null;
	private ArrayList<String> mItems = new ArrayList<String>();

	public CityGridAdapter(Context context) {
		mContext = context;
	}

	public void setListItems(ArrayList<String> list) {
		// A null list becomes an empty one, so getCount and getView never work on null.
		mItems = (list != null) ? list : new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public String getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		TextView txtCity = null;
		if (itemView == null) {
			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.navi_select_city_item, parent, false);
			txtCity = (TextView) itemView.findViewById(R.id.itemCity);
			// The TextView is stored as the cell's tag, so a recycled convertView needs no further
			// findViewById.
			itemView.setTag(txtCity);
		} else {
			txtCity = (TextView) itemView.getTag();
		}
		txtCity.setText(mItems.get(position));
		return itemView;
	}
}
