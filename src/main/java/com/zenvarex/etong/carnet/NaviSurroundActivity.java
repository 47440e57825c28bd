/*
 * Shows a list of POI categories for a nearby search around either a point passed in the intent or
 * the current location, and starts those searches in NaviSearchResultActivity. A search can begin
 * from a typed keyword or from a subtype picked in a dialog that opens when a category is tapped.
 * Either way the launch uses SEARCH_TYPE_SURROUND, forwards any poi extras received here so the
 * result screen uses the same centre, and clears the application's search list first.
 */
package com.zenvarex.etong.carnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvarex.etong.BMapApiApp;
import com.zenvarex.etong.R;

import java.util.ArrayList;

public class NaviSurroundActivity extends Activity implements AdapterView.OnItemClickListener{

    private static final String TAG = "SurroundActivity";
    private Context mContext = null;
    EditText searchKey = null;
    TextView surround_title;
    /**
     * Category names, index-aligned with the poiType_index and poiTypeIcon arrays used in
     * onItemClick.
     */
    ArrayList<String> poiTypeList = new ArrayList<String>();
    SurroundListAdapter adapter = null;
    /**
     * Extras of the launching intent, kept only when its poi extra is 1 and copied into every
     * search intent.
     */
    Bundle poiExtras = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.layout_navi_surround);
        mContext = this;
        String [] poiType = mContext.getResources().getStringArray(R.array.poiType);
        for (int i = 0; i < poiType.length; i++) {
            poiTypeList.add(poiType[i]);
        }
        adapter = new SurroundListAdapter(mContext, false);
        adapter.setList(poiTypeList);
        ListView listView = (ListView) findViewById(R.id.navi_surround_list);
        listView.setAdapter(adapter);
        listView.invalidate();
        listView.setOnItemClickListener(this);
        searchKey = (EditText) findViewById(R.id.navi_surround_searchkey);
        // The field is not focusable until onResume, which turns on both focus and touch focus.
        searchKey.setFocusable(false);
        Button search = (Button) findViewById(R.id.navi_surround_search);
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whitespace-only input is rejected with a toast; the trimmed text becomes the
                // search key, and the field is cleared before the launch.
                if (! searchKey.getText().toString().trim().equals("")) {
                    Intent i = new Intent(mContext, NaviSearchResultActivity.class);
                    i.putExtra(NaviSearchResultActivity.SEARCH_TYPE, NaviSearchResultActivity.SEARCH_TYPE_SURROUND);
                    i.putExtra(NaviSearchResultActivity.SEARCH_KEY, searchKey.getText().toString().trim());
                    searchKey.setText("");
                    if (poiExtras != null) {
                        i.putExtras(poiExtras);
                    }
                    ((BMapApiApp)(getApplication())).clearSearchList();
                    mContext.startActivity(i);
                } else {
                    Toast.makeText(mContext, R.string.surround_searchkey_empty, Toast.LENGTH_SHORT).show();
                }

            }
        });

        surround_title = (TextView) findViewById(R.id.surround_title);
        Intent intent = getIntent();
        // A poi extra equal to 1 means the caller supplied a point; its name goes into the title,
        // and the fixed placeholder name is shown as empty.
        if (intent.getIntExtra("poi", -1) == 1) {
            poiExtras = intent.getExtras();
            String name = poiExtras.getString("name");
            if (name != null && name.equals("正在搜索")) {
                name = "";
            }
            surround_title.setText("在 " +name + " 附近找");
        } else {
            surround_title.setText("在 我的位置 附近找");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        searchKey.setFocusable(true);
        searchKey.setFocusableInTouchMode(true);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        // The tapped row picks an array resource name from poiType_index, which is resolved by
        // name to the subtypes listed in the dialog; poiType, poiType_index and poiTypeIcon must
        // keep the same order and length.
        String arrayName =  mContext.getResources().getStringArray(R.array.poiType_index)[pos];
        int arrayId = mContext.getResources().getIdentifier(arrayName, "array", mContext.getPackageName());
        final String [] poiSubTypes = mContext.getResources().getStringArray(arrayId);

        // The icon drawable is resolved by name from poiTypeIcon at the same position.
        String iconName = mContext.getResources().getStringArray(R.array.poiTypeIcon)[pos];
        int iconId = mContext.getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = 10;
        lp.leftMargin = 10;
        lp.gravity = Gravity.CENTER_VERTICAL;
        // Builds a custom dialog title of the icon followed by the category name, both vertically
        // centred with 10 px side margins.
        LinearLayout title = new LinearLayout(mContext);
        TextView title_msg = new TextView(mContext);
        title_msg.setText(adapter.getItem(pos));
        title_msg.setTextColor(Color.WHITE);
        title_msg.setGravity(Gravity.CENTER);
        title_msg.setTextSize(22);
        title_msg.setLayoutParams(lp);

        ImageView icon = new ImageView(mContext);
        icon.setBackgroundResource(iconId);
        icon.setLayoutParams(lp);
        title.addView(icon);
        title.addView(title_msg);
        title.setBackgroundResource(R.drawable.navi_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCustomTitle(title)
                .setCancelable(true)
                .setItems(poiSubTypes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing a subtype launches the same surround search as the search
                        // button, with that subtype as the search key.
                        Intent i = new Intent(mContext, NaviSearchResultActivity.class);
                        i.putExtra(NaviSearchResultActivity.SEARCH_TYPE, NaviSearchResultActivity.SEARCH_TYPE_SURROUND);
                        i.putExtra(NaviSearchResultActivity.SEARCH_KEY, poiSubTypes[which]);
                        if (poiExtras != null) {
                            i.putExtras(poiExtras);
                        }
                        ((BMapApiApp)(getApplication())).clearSearchList();
                        mContext.startActivity(i);
                    }
                });
        AlertDialog dlg= builder.create();
        dlg.show();
    }

}
