/*
 * Shows a list of POI type names as rows, each with an icon, a label and a trailing "more" image.
 * Each row's icon is the drawable whose name sits at the same index of the poiTypeIcon string
 * array. When the adapter is built for a dialog, both images are hidden. ItemWrapper caches a
 * row's child views across recycled binds.
 */
package com.zenvarex.etong.carnet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvarex.etong.R;

import java.util.ArrayList;

public class SurroundListAdapter extends BaseAdapter {

	private Context mContext 				= null;
	public ArrayList<String> poiType		= null;
	public boolean isDialog					= false;
	//the adapter used in the list or dialog

	public SurroundListAdapter(Context context, boolean isDialogUsed) {
		// Leaves poiType null, so setList must run before getCount is called.
		mContext = context;
		isDialog = isDialogUsed;
	}
	
	public void addItem(String item) {
		poiType.add(item);
	}
	
	public void removeItem(int position) {
		poiType.remove(position);
	}
	
	@Override
	public String getItem(int position) {
		
		return poiType.get(position);
	}

	public void setList(ArrayList<String> type) {
		poiType = type;
	}

	@Override
	public int getCount() {
		return poiType.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View itemView = convertView;
		ItemWrapper wrapper = null;
		if (itemView == null) {
			
			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.item_layout_navi_surround_list, parent, false);
			wrapper = new ItemWrapper(itemView);
			itemView.setTag(wrapper);
			
		} else {
			wrapper = (ItemWrapper) itemView.getTag();
		}

		// Both branches set visibility because a recycled row keeps whatever the previous bind
		// left.
		if(isDialog){
			wrapper.getIconIv().setVisibility(View.GONE);
			wrapper.getMoreIv().setVisibility(View.GONE);
		}
		else{
			wrapper.getIconIv().setVisibility(View.VISIBLE);
			wrapper.getMoreIv().setVisibility(View.VISIBLE);
		}
		int poiId = 0;
		String[] iconNames = mContext.getResources().getStringArray(R.array.poiTypeIcon);
		// poiTypeIcon must have at least as many entries as poiType. Position 3 takes the fourth
		// name in the array and turns it into a drawable id, which is 0 if no drawable has that
		// name.
		String iconName = iconNames[position];
		poiId = mContext.getResources().getIdentifier(iconName
				, "drawable", mContext.getPackageName());
		wrapper.getIconIv().setImageResource(poiId);
		wrapper.getNameTv().setText(poiType.get(position));
		return itemView;
	}

	/**
	 * Finds each child view once per row and reuses it on later binds of the same recycled row.
	 */
	class ItemWrapper {

		View base;
		private TextView 	tv_name 	= null;
		private ImageView	iv_icon 	= null;
		private ImageView	iv_more		= null;
		
		ItemWrapper(View base) {
			this.base = base;
		}
		
		TextView getNameTv() {
			if (tv_name == null) {
				tv_name = (TextView) base.findViewById(R.id.surround_item_text);
			}

			return (tv_name);
		}
		
		ImageView getIconIv() {
			if (iv_icon == null) {
				iv_icon = (ImageView) base.findViewById(R.id.surround_item_icon);
			}
			return (iv_icon);
		}
		
		ImageView getMoreIv() {
			if (iv_more == null) {
				iv_more = (ImageView) base.findViewById(R.id.surround_item_more);
			}

			return (iv_more);
		}
	}
}
