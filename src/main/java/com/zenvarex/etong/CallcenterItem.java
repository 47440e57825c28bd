/*
 * Holder that cannot be instantiated, for the provider's navi table URI and the inherited
 * BaseColumns names.
 */
package com.zenvarex.etong;

import android.net.Uri;
import android.provider.BaseColumns;

public class CallcenterItem implements BaseColumns {
	private CallcenterItem() {
	}

	// URI
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.zenvarex.etong.provider/navi");
}
