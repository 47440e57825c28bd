/*
 * Row model for saved places, with static helpers that query by type, insert, delete by id, and
 * test for duplicates through the NaviItem content provider. Queries copy each row into a new item
 * and close the cursor before returning.
 */
package com.zenvarex.etong.carnet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenvarex.etong.NaviItem;

import java.util.ArrayList;

public class HFListItem
{
	public int id;
	public String name;
	public String city;
	public String addr;
	public double lat;
	public double lon;
	public int    type;

	HFListItem()
	{
	}

	/**
	 * The type is joined into the selection text. An empty list comes back when the cursor is null
	 * or has no rows, and the cursor is closed in both cases.
	 */
	public static ArrayList<HFListItem> getFHList(Context context, int type)
	{
		ArrayList<HFListItem> list = new ArrayList<HFListItem>();
		
		Cursor c =
		        context.getContentResolver().query(NaviItem.CONTENT_URI, NaviItem.Projection, "type = " + type,
		                null, null);
		HFListItem item;
		if ((c != null) && (c.moveToFirst() == true))
		{
			do
			{
				item = new HFListItem();
				item.id = c.getInt(c.getColumnIndex("_id"));
				item.name = c.getString(c.getColumnIndex("name"));
				item.city = c.getString(c.getColumnIndex("city"));
				item.addr = c.getString(c.getColumnIndex("addr"));
				item.lat = c.getDouble(c.getColumnIndex("lat"));
				item.lon = c.getDouble(c.getColumnIndex("lon"));
				item.type = c.getInt(c.getColumnIndex("type"));
				list.add(item);
			} while (c.moveToNext());

			c.close();
		}
		else
		{
		    if(c!=null) c.close();
		}
		return list;
	}

	public static int deleteFHItem(Context context, int itemId)
	{
		// The id becomes the last path segment, so 7 gives CONTENT_URI/7; the returned count comes
		// from the resolver.
		Uri url =
		        Uri.withAppendedPath(NaviItem.CONTENT_URI, itemId + "");
		return context.getContentResolver().delete(url, null, null);
	}

	public static Uri insertFHItem(Context context, ContentValues values)
	{
		return context.getContentResolver().insert(NaviItem.CONTENT_URI, values);
	}

	public static boolean isExistFHItem(Context context, String name, String addr, int type)
	{
		Cursor c =
		        context.getContentResolver().query(NaviItem.CONTENT_URI, NaviItem.Projection,
		                "name=? and addr = ? and type = " + type,
		                new String[] { String.valueOf(name), String.valueOf(addr) }, null);

		boolean isExist = false;
		if ((c != null) && (c.getCount() > 0))
		{
			isExist = true;
			c.close();
		}
		else
		{
		    if(c!=null) c.close();
			isExist = false;
		}
		return isExist;
	}
}
