/*
 * Binds service-record rows from a cursor through a custom ViewBinder. An ImageView becomes a
 * delete button that removes its row through the content resolver. A TextView bound to "addtime"
 * shows stored seconds as "yyyy-MM-dd HH:mm", and every other text column is left to
 * SimpleCursorAdapter's default text binding.
 */
package com.zenvarex.etong.items;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zenvarex.etong.ServiceItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceRecordAdapter extends SimpleCursorAdapter
{
    private Context mContext;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    public ServiceRecordAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to)
    {
        super(context, layout, c, from, to);
        mContext = context;

        setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Cursor cursor,
                    int columnIndex)
            {
                boolean isBinder = false;
                if (view instanceof ImageView)
                {
                    // The ImageView's column is read as the row id and captured final for the
                    // click listener.
                    final long rowId = cursor.getLong(columnIndex);
                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The id is placed straight into the selection, so each tap deletes
                            // that one row with no confirmation step.
                            mContext.getContentResolver().delete(ServiceItem.CONTENT_URI, "_id=" + rowId, null);
                        }
                    });
                    isBinder = true;
                }
                else
                    if (view instanceof TextView)
                    {
                        String colName = cursor.getColumnName(columnIndex);    
                        
                        if (colName.equals("addtime"))
                        {
                            String addTime = cursor.getString(columnIndex);
                            // Stored seconds are scaled by 1000 for Date, e.g. "60" becomes 60000
                            // ms; a non-numeric value throws NumberFormatException.
                            String time = sdf.format(new Date(Long.parseLong(addTime) * 1000));
                            ((TextView) view).setText(time);
                            isBinder = true;   
                        }
                        else
                        {
                            // Returning false lets SimpleCursorAdapter write the column text
                            // itself.
                            isBinder = false; 
                        }
                    }

                return isBinder;
            }
        });
    }
}
