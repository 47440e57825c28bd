package com.zenvarex.etong;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class NoticeItem implements BaseColumns {
	private NoticeItem() {
	}

	// URI
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.zenvarex.etong.provider/notice");

	/**
	 * The mime type of a directory of items.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.zenvarex.noticce";

	/**
	 * The mime type of a single item.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.zenvarex.notice";

	/**
	 * notice Table Name
	 */
	public static final String TABLE_NAME = "notice_table";

	// COLUMN_NAME
	public static final String MSG_TYPE = "type";
	public static final String MSG_NUMBER = "number";
	public static final String MSG_CONTENT = "content";
	public static final String MSG_TIME = "time";

	// METHOD
	public static final int ITEMS = 501;
	public static final int ITEM_ID = 502;

	// sort by id
	public static final String DEFAULT_SORT_ORDER = "_id DESC";
}
