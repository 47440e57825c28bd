/*
 * Feeds a list of Notice items to a list view, filling each row's title, content and time.
 * Recycled rows are reused through the NoticeWrapper kept in their tag. The adapter works on the
 * list object it is given, so addItem and removeItem change the caller's list, while setListItems
 * swaps in another reference.
 */
package com.zenvarex.etong.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvarex.etong.R;

import java.util.ArrayList;
import java.util.List;

public class NoticeAdapter extends BaseAdapter {
	/**
	 * The initial empty list is replaced by the constructor argument.
	 */
	private List<Notice> mItems = new ArrayList<Notice>();
	private Context mContext = null;
	private int mSelectedPosition = -1;
	public NoticeAdapter(Context context, List<Notice> items) {
		super();
		this.mContext = context;
		this.mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts when an earlier item is removed.
		return position;
	}

	/**
	 * None of the mutators call notifyDataSetChanged; callers must do so for the list to redraw.
	 */
	public void addItem(Notice item) {
		mItems.add(item);
	}

	public void removeItem(Notice item) {
		mItems.remove(item);
	}
	
	/**
	 * The int overload removes by index; the Notice overload removes the first element equal to
	 * the given Notice.
	 */
	public void removeItem(int position){
		mItems.remove(position);
	}

	public void setListItems(List<Notice> list) {
		mItems = list;
	}

	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
	}

	private Notice getModelItem(int position) {
		return mItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeWrapper wrapper = null;
		View row = convertView;
		// A recycled row already carries its NoticeWrapper in its tag, so only new rows are
		// inflated and tagged.
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.item_layout_notice_list, null);
			wrapper = new NoticeWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (NoticeWrapper) row.getTag();
		}
		
		// The position must be within the current list, or get throws IndexOutOfBoundsException.
		Notice theItem = getModelItem(position);
		wrapper.getTitle().setText(theItem.getTitle());
		wrapper.getContent().setText(theItem.getContent());
		wrapper.getTime().setText(theItem.getTime());
		return row;
	}

	/**
	 * Looks up the row's TextViews lazily and caches them.
	 */
	private class NoticeWrapper {
		View base;
		TextView content = null;
		TextView title = null;
		TextView time = null;

		NoticeWrapper(View base) {
			this.base = base;
		}

		TextView getTitle() {
			if (title == null) {
				title = (TextView) base.findViewById(R.id.txtNoticeTitle);
			}
			return (title);
		}

		TextView getContent() {
			if (content == null) {
				content = (TextView) base.findViewById(R.id.txtNoticeContent);
			}
			return (content);
		}

		TextView getTime() {
			if (time == null) {
				time = (TextView) base.findViewById(R.id.txtNoticeTime);
			}
			return (time);
		}
	}
}
