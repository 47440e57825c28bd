package com.zenvarex.etong;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ServiceItem implements BaseColumns {
	private ServiceItem() {
	}

	// URI
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.zenvarex.etong.provider/service");

	/**
	 * The mime type of a directory of items.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.zenvarex.service";

	/**
	 * The mime type of a single item.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.zenvarex.service";

	/**
	 * service Table Name
	 */
	public static final String TABLE_NAME = "service_table";

	// COLUMN_NAME
	public static final String MSG_ID = "id";
	public static final String MSG_TYPENAME = "typename";
	public static final String MSG_CONTENT = "content";
	public static final String MSG_ADDTIME = "addtime";

	// METHOD
	public static final int ITEMS = 301;
	public static final int ITEM_ID = 302;

	// sort by id
	public static final String DEFAULT_SORT_ORDER = "_id DESC";
}
