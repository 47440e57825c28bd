/*
 * Adapter that lists saved HFListItem names, with a send and a delete button on each row, and
 * reports to the owner through mHandler. Send records the row in selectedPos, sends message 1 and
 * redraws, so only that row gets the highlight background. Delete removes the record through
 * HFListItem, reloads the list of the same type, clears the selection, and sends message 2 once
 * the list is empty.
 */
package com.zenvarex.etong.carnet;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvarex.etong.R;

import java.util.ArrayList;

public class HFListAdapter extends BaseAdapter{
    private Context mContext = null;
    public ArrayList<HFListItem> hfItemList = null;
    public boolean isMultiSelected = false;
    private Handler mHandler = null;
    /**
     * Index of the highlighted row, or -1 for none.
     */
    public int selectedPos=-1;
    
    /**
     * Leaves the list null, so setList must run before the list view asks for a count or a row.
     */
    public HFListAdapter(Context context) {
        this.mContext = context;
    }
    public HFListAdapter(Context context,ArrayList<HFListItem> items,Handler handler) {
        this.mContext = context;
        this.hfItemList = items;
        this.mHandler=handler;
    }
    public void addItem(HFListItem item){
        hfItemList.add(item);
    }
    public void removeItem(int position){
        hfItemList.remove(position);
    }
    
    @Override
    public HFListItem getItem(int position){
        return hfItemList.get(position);
    }
    public void setList(ArrayList<HFListItem> list) {
        hfItemList=list;
    }

    @Override
    public int getCount() {
        return hfItemList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * View holder kept as the row's tag; each child is looked up once, on first use, and reused
     * when the row is recycled.
     */
    class ItemWrapper {
        private TextView tv_name = null;
        private Button bt_send = null;
        private Button bt_delete = null;
        View base;

        ItemWrapper(View base) {
            this.base = base;
        }

        TextView getNameTv() {
            if (tv_name == null) {
                tv_name = (TextView) base.findViewById(R.id.hflist_item_name);
            }
            return tv_name;
        }

        Button getSendBtn() {
            if (bt_send == null) {
                bt_send = (Button) base.findViewById(R.id.hflist_item_send);
            }
            return bt_send;
        }
        Button getDeleteBtn() {
            if (bt_delete == null) {
                bt_delete = (Button) base.findViewById(R.id.hflist_item_delete);
            }
            return bt_delete;
        }
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ItemWrapper wrapper = null;
        if (itemView == null) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.item_layout_navi_hf_list, parent, false);
            wrapper = new ItemWrapper(itemView);
            itemView.setTag(wrapper);
        }
        else {
            wrapper = (ItemWrapper) itemView.getTag();
        }
        // The listeners are set on every bind and replace the old ones, so a recycled row's
        // buttons act on its current position.
        wrapper.getNameTv().setText(hfItemList.get(position).name);
        wrapper.getSendBtn().setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                selectedPos= position;
                mHandler.sendEmptyMessage(1);
                notifyDataSetChanged();
            }});
        wrapper.getDeleteBtn().setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The type is read before the delete so the same category can be reloaded.
                int type = hfItemList.get(position).type;
                HFListItem.deleteFHItem(mContext, hfItemList.get(position).id);
                // Replaces the list object, so a list the caller passed in no longer matches what
                // the adapter shows.
                hfItemList = HFListItem.getFHList(mContext,type);
                selectedPos = -1;
                notifyDataSetChanged();
                Toast.makeText(mContext, R.string.operater_favour_delete, Toast.LENGTH_SHORT).show();
                if(hfItemList.size()==0)
                    mHandler.sendEmptyMessage(2);
            }});
        // The else branch clears a highlight that a recycled row may still carry from another
        // position.
        if(selectedPos==position)
            itemView.setBackgroundResource(R.drawable.service_bg_maintain);
        else
            itemView.setBackgroundDrawable(null);
        return itemView;
    }
}
