package com.zenvarex.etong;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class CallcenterItem implements BaseColumns {
	private CallcenterItem() {
	}

	// URI
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.zenvarex.etong.provider/navi");

	/**
	 * The mime type of a directory of items.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.zenvarex.navi";

	/**
	 * The mime type of a single item.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.zenvarex.navi";

	/**
	 * navi Table Name
	 */
	public static final String TABLE_NAME = "navi_table";

	// COLUMN_NAME
	public static final String NAVI_ID = "id";
	public static final String NAVI_TYPE = "type";
	public static final String NAVI_ADDTIME = "addtime";
	public static final String NAVI_CITY = "city";
	public static final String NAVI_NAME = "name";
	public static final String NAVI_CODE = "code";
	public static final String NAVI_CODETYPE = "codetype";
	public static final String NAVI_ADDRESS = "address";

	// METHOD
	public static final int ITEMS = 101;
	public static final int ITEM_ID = 102;

	// sort by id
	public static final String DEFAULT_SORT_ORDER = "_id DESC";
}
