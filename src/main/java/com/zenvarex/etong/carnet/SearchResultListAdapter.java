/*
 * Shows a list of Baidu map POI results as rows with a numbered badge, a name and an address, plus
 * a send button and a favourite button on each row. getView reuses recycled rows through
 * ItemWrapper, which looks up each child view once per row and caches it. The send button reports
 * the row position to the owner's Handler as message 3. The favourite button stores the POI
 * through HFListItem unless an entry with the same name and address already exists.
 */
package com.zenvarex.etong.carnet;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.MKPoiInfo;
import com.zenvarex.etong.R;

import java.util.ArrayList;

public class SearchResultListAdapter extends BaseAdapter {

	private Context mContext 				= null;
	public ArrayList<MKPoiInfo> pointsInfo	= null;
	public boolean isMultiSelected			= false;
	private Handler handler;

	/**
	 * Leaves pointsInfo and handler null: setList must run before the adapter is asked for its
	 * count, and the send button needs the handler that only the other constructor sets.
	 */
	public SearchResultListAdapter(Context context) {
		mContext = context;
	}
	
	public SearchResultListAdapter(Context context, ArrayList<MKPoiInfo> points, Handler h) {
		mContext = context;
		pointsInfo = points;
		handler = h;
	}
	
	public void addItem(MKPoiInfo item) {
		pointsInfo.add(item);
	}
	
	public void removeItem(int position) {
		pointsInfo.remove(position);
	}
	
	@Override
	public MKPoiInfo getItem(int position) {
		
		return pointsInfo.get(position);
	}

	/**
	 * Only swaps the reference and does not call notifyDataSetChanged, so callers must refresh the
	 * list themselves.
	 */
	public void setList(ArrayList<MKPoiInfo> points) {
		pointsInfo = points;
	}

	@Override
	public int getCount() {
		return pointsInfo.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when removeItem deletes an earlier row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View itemView = convertView;
		ItemWrapper wrapper = null;
		if (itemView == null) {
			
			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.item_layout_navi_search_list, parent, false);
			wrapper = new ItemWrapper(itemView);
			itemView.setTag(wrapper);
			
		} else {
			wrapper = (ItemWrapper) itemView.getTag();
		}

		// The badge drawable is looked up by a name built from the position: position 0 gives
		// "poi1" and position 4 gives "poi5". getIdentifier returns 0 when no drawable has that
		// name.
		int poiId = mContext.getResources().getIdentifier("poi"
				+ ( 1 + position), "drawable", mContext.getPackageName());
		wrapper.getBadgeIv().setImageResource(poiId);
		wrapper.getNameTv().setText(pointsInfo.get(position).name);
		wrapper.getAddrTv().setText(pointsInfo.get(position).address);
		
		// Listeners are set again on every bind because a recycled row may now show a different
		// position; each new listener captures the final position of this call.
		wrapper.getSendBtn().setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				// The owner's Handler receives what 3 with the row index in arg1 and must look up
				// the POI in its own list.
				msg.what = 3;
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});
		
		wrapper.getFavourBtn().setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Duplicate check uses name and address with type 0; a row is inserted and success
				// shown only when no match exists.
				if(!HFListItem.isExistFHItem(mContext, 
						pointsInfo.get(position).name, pointsInfo.get(position).address, 
						0/*Collection*/)) {
					
					ContentValues values = new ContentValues();
					values.put("name", pointsInfo.get(position).name);
					values.put("city", pointsInfo.get(position).city);
					values.put("addr", pointsInfo.get(position).address);
					// Converts microdegrees to degrees, so 39915000 becomes 39.915.
					values.put("lat" , pointsInfo.get(position).pt.getLatitudeE6()/1E6);
					values.put("lon" , pointsInfo.get(position).pt.getLongitudeE6()/1E6);
					values.put("type", 0);
					HFListItem.insertFHItem(mContext, values);
					Toast.makeText(mContext, R.string.operater_favour_success, Toast.LENGTH_SHORT).show();
				} else {
					
					Toast.makeText(mContext, R.string.operater_favour_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		return itemView;
	}

	/**
	 * Keeps a row's root view and finds each child with findViewById the first time its getter
	 * runs, then returns the cached view on later binds of the same recycled row.
	 */
	class ItemWrapper {

		View base;
		private ImageView	iv_badge 		= null;
		private TextView 	tv_name 	= null;
		private TextView 	tv_addr 	= null;
		private Button   	bt_send 	= null;
		private Button		bt_favour   = null;
		
		ItemWrapper(View base) {
			this.base = base;
		}

		ImageView getBadgeIv() {
			if (iv_badge == null) {
				iv_badge = (ImageView) base.findViewById(R.id.searchlist_item_id);
			}

			return (iv_badge);
		}
		
		TextView getNameTv() {
			if (tv_name == null) {
				tv_name = (TextView) base.findViewById(R.id.searchlist_item_name);
			}

			return (tv_name);
		}
		
		TextView getAddrTv() {
			if (tv_addr == null) {
				tv_addr = (TextView) base.findViewById(R.id.searchlist_item_addr);
			}

			return (tv_addr);
		}
		
		Button getSendBtn() {
			if (bt_send == null) {
				bt_send = (Button) base.findViewById(R.id.searchlist_item_send);
			}

			return (bt_send);
		}
		
		Button getFavourBtn() {
			if (bt_favour == null) {
				bt_favour = (Button) base.findViewById(R.id.searchlist_item_favour);
			}

			return (bt_favour);
		}
	}
}
