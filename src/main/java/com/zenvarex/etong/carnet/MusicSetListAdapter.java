/*
 * Backs a list of music sources with an in-memory ArrayList of icon-and-title entries, which
 * starts with SD, USB and local at positions 0, 1 and 2. getView turns each entry into a row from
 * the music_set_item layout. It reuses recycled rows and keeps their child views in a holder
 * stored as the row's tag. Entries can be appended, removed by index or replaced wholesale, and
 * getCount always follows the current list.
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

public class MusicSetListAdapter extends BaseAdapter {
    private Context mContext = null;
    /**
     * After setList this is the caller's own ArrayList, because setList stores the reference it is
     * given.
     */
    private ArrayList<ItemEntity> list = null;
    
    public MusicSetListAdapter(Context context){
        mContext = context;
        list = new ArrayList<ItemEntity>();
        list.add(new ItemEntity(R.drawable.music_set_item_sd, mContext.getString(R.string.sd)));
        list.add(new ItemEntity(R.drawable.music_set_item_usb, mContext.getString(R.string.usb)));
        list.add(new ItemEntity(R.drawable.music_set_item_local, mContext.getString(R.string.local)));
    }
    
    /**
     * addItem, removeItem and setList do not notify data-set observers, so an attached list view
     * redraws only after the caller calls notifyDataSetChanged.
     */
    public void addItem(ItemEntity item){
        list.add(item);
    }    
    
    public void removeItem(int position){
        // Later entries shift down one place; an index outside 0..getCount()-1 makes ArrayList
        // throw.
        list.remove(position);
    }
    
    @Override
    public ItemEntity getItem(int position){
        return list.get(position);
    }
    
    public void setList(ArrayList<ItemEntity> lst){
        list = lst;
    }
    
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when an earlier entry is
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View  view = convertView;
        FileItemWrapper fileItemWrapper = null ;
        // Only a fresh row gets a new holder; a recycled row already carries the holder set as its
        // tag here, which is why the cast in the else branch holds.
        if (view == null) {
            LayoutInflater li = LayoutInflater.from(mContext);
            view = li.inflate(R.layout.music_set_item,parent,false);
            fileItemWrapper = new FileItemWrapper(view);
            view.setTag(fileItemWrapper);
        } else fileItemWrapper = (FileItemWrapper) view.getTag();

        fileItemWrapper.getNameTv().setText(list.get(position).getTitle());
        fileItemWrapper.getIconIv().setImageResource(list.get(position).getIconRes());

        return view;
    }
    
    /**
     * Looks up each child view on first request and caches it, so later binds of the same row skip
     * findViewById.
     */
    class FileItemWrapper {
        View base;
        private ImageView icon = null;
        private TextView  name = null;

        FileItemWrapper(View base) { this.base = base; }

        ImageView getIconIv(){
            if (icon == null) icon = (ImageView)base.findViewById(R.id.music_set_item_icon);
            return icon;
        }
        
        TextView getNameTv(){
            if (name == null) name = (TextView) base.findViewById(R.id.music_set_item_title);
            return name;
        }
    }
    
    class ItemEntity{
        private int iconRes = 0;
        private String title = null;
        public boolean isSelected = false;
        
        public ItemEntity(int iconRes, String title){
            this.iconRes = iconRes;
            this.title = title;
        }
        
        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
