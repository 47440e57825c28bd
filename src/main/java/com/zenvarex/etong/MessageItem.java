package com.zenvarex.etong;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class MessageItem implements BaseColumns {
	private MessageItem() {
	}

	// URI
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.zenvarex.etong.provider/message");

	/**
	 * The mime type of a directory of items.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.zenvarex.message";

	/**
	 * The mime type of a single item.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.zenvarex.message";

	/**
	 * message Table Name
	 */
	public static final String TABLE_NAME = "message_table";

	// COLUMN_NAME
	public static final String MSG_ID = "id";
	public static final String MSG_TYPE = "type";
	public static final String MSG_TITLE = "title";
	public static final String MSG_CONTENTS = "contents";
	public static final String MSG_ADDTIME = "addtime";
	public static final String MSG_SERVNUM = "servnum";
	public static final String MSG_IMAGES = "images";

	// METHOD
	public static final int ITEMS = 201;
	public static final int ITEM_ID = 202;

	// sort by id
	public static final String DEFAULT_SORT_ORDER = "id DESC";
}
