/*
 * Binds message rows from a cursor through a custom ViewBinder. An ImageView column becomes a
 * click target that reports the row's id to the given Handler. A TextView bound to "addtime" shows
 * stored seconds as "yyyy-MM-dd HH:mm", and other text columns fall back to the default binding.
 */
package com.zenvarex.etong.items;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageAdapter extends SimpleCursorAdapter {
	private Context mContext;
	private Handler handler;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public MessageAdapter(Handler _handler, Context context, int layout,
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
		handler = _handler;

		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				boolean isBinder = false;
				if (view instanceof ImageView) {
					final long msgId = cursor.getLong(columnIndex);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Message msg = new Message();
							// The Handler tells this click apart by the what code 10011; the id
							// travels in obj, boxed as a Long.
							msg.what = 10011;
							msg.obj = msgId;
							handler.sendMessage(msg);
						}
					});
					isBinder = true;
				} else if (view instanceof TextView) {
					String colName = cursor.getColumnName(columnIndex);
					if (colName.equals("addtime")) {
						String addTime = cursor.getString(columnIndex);
						// The column holds whole seconds, so it is multiplied by 1000 for Date's
						// milliseconds, e.g. "60" becomes 60000; a non-numeric value throws
						// NumberFormatException.
						String datetime = sdf.format(new Date(Long
								.parseLong(addTime) * 1000));
						((TextView) view).setText(datetime);
						isBinder = true;
					} else {
						// Returning false lets SimpleCursorAdapter set this column's text itself.
						isBinder = false;
					}
				}

				return isBinder;
			}
		});
	}

}
