/*
 * Binds navigation-record rows from a cursor. An ImageView becomes a delete button for its row,
 * and the "addtime" column is shown as a formatted date. The "address" column gets a fixed prefix
 * string, and other text columns use SimpleCursorAdapter's default binding.
 */
package com.zenvarex.etong.items;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zenvarex.etong.CallcenterItem;
import com.zenvarex.etong.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NaviAdapter extends SimpleCursorAdapter {
	private Context mContext;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public NaviAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;

		setViewBinder(new ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				boolean isBinder = false;
				if (view instanceof ImageView) {
					// The ImageView's column is read as the row id that the delete selection uses.
					final long rowId = cursor.getLong(columnIndex);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Each tap deletes at once with no confirmation; the null argument
							// means the selection has no placeholders.
							mContext.getContentResolver().delete(
							        CallcenterItem.CONTENT_URI, "_id=" + rowId,
									null);
						}
					});
					isBinder = true;
				} else if (view instanceof TextView) {
					String colName = cursor.getColumnName(columnIndex);

					if (colName.equals("addtime")) {
						String addTime = cursor.getString(columnIndex);
						// Seconds are turned into milliseconds for Date; a non-numeric value
						// throws NumberFormatException.
						String datetime = sdf.format(new Date(Long
								.parseLong(addTime) * 1000));
						((TextView) view).setText(datetime);
						isBinder = true;

					} else if (colName.equals("address")) {

						// The prefix resource is joined with no separator, so any spacing must
						// come from the string itself.
						String address = mContext.getString(R.string.navi_address)+cursor.getString(columnIndex);
						((TextView) view).setText(address);
						isBinder = true;
					} else {
						isBinder = false;
					}
				}

				return isBinder;
			}
		});
	}
}
