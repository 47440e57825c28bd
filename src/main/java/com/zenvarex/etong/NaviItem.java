package com.zenvarex.etong;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class NaviItem implements BaseColumns {
	private NaviItem() {
	}

	// URI
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.zenvarex.etong.provider/store");

	/**
	 * The mime type of a directory of items.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.zenvarex.store";

	/**
	 * The mime type of a single item.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.zenvarex.store";

	/**
	 * store Table Name
	 */
	public static final String TABLE_NAME = "store_table";

	// COLUMN_NAME
	public static final String NAME = "name";
	public static final String CITY = "city";
	public static final String ADDR = "addr";
	public static final String LAT = "lat";
	public static final String LON = "lon";
	public static final String TYPE = "type";

	// Projection
	public static final String[] Projection = new String[] { _ID, NAME, CITY,
			ADDR, LAT, LON, TYPE };

	// METHOD
	public static final int ITEMS = 401;
	public static final int ITEM_ID = 402;

	// sort by id
	public static final String DEFAULT_SORT_ORDER = "_id DESC";
}
