/*
 * Hosts three tabs, favourites, history and surroundings, each running its own activity, with the
 * tab bar moved below the content. onCreate first prepares the surroundings intent and may copy a
 * point of interest onto it from the launching intent. It then builds the tabs and selects the one
 * named by the tabIndex extra, which defaults to 0. One change listener greys every indicator and
 * then lights the selected one, so the indicator state follows tab changes alone.
 */
package com.zenvarex.etong.carnet;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenvarex.etong.R;

public class NaviBaseActivity extends TabActivity{
    
    private static final String TAG = "=== NaviBaseActivity ===";
    
    private Context mContext = null;
    /**
     * Created in onCreate before createTabs runs, because createTabs hands this intent to the
     * third tab; its extras must be in place by then.
     */
    Intent surround_it;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
 
        surround_it = new Intent(this,NaviSurroundActivity.class);  
        Intent in = getIntent();   
        // Launch extras are copied onto the surroundings intent only when tab 2 is requested with
        // poi equal to 1; in every other case that tab starts with no extras.
        if(in.getIntExtra("tabIndex", 0) == 2){
        	if(in.getIntExtra("poi", -1) == 1){
        		surround_it.putExtra("poi", 1);
        		surround_it.putExtras(in.getExtras());
        	}
        }
        createTabs();
        
        TabHost tabhost = getTabHost();
        if(in != null){
            // After the first addTab the host already shows tab 0, and selecting the current tab
            // again does not fire the change listener. Stepping to tab 1 first makes the final
            // switch back to 0 fire it, so the favourites indicator gets lit. For index 1 or 2 the
            // single call below is enough.
            if(in.getIntExtra("tabIndex", 0) == 0){
                tabhost.setCurrentTab(1);
            }
            tabhost.setCurrentTab(in.getIntExtra("tabIndex", 0));
        }
        
        Log.e(TAG, "onCreate");
    }
    
    @Override
    protected void onResume(){
        super.onResume();
    }
    
    @Override
    protected void onPause(){
        super.onPause();
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
    private void createTabs() {        
        final TabHost tabhost = getTabHost();        
        TabWidget tabWidget = tabhost.getTabWidget();
        // 将标签栏移到内容下方
        LinearLayout tabHostLayout = (LinearLayout) tabhost.getChildAt(0);  
        // Relies on the tab bar being child 0 of that LinearLayout; removing it and appending it
        // puts it after the remaining children.
        View tabWidgetView = tabHostLayout.getChildAt(0);  
        tabHostLayout.removeViewAt(0);  
        tabHostLayout.addView(tabWidgetView);  
        tabWidgetView.setBackgroundResource(R.drawable.navi_tab_footer_bg);
        
        // A single params object with weight 1 is shared by all three indicators, so they split
        // the bar's width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        
        final LinearLayout tabIndicator1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_key, tabWidget, false);
        final LinearLayout tabIndicator2 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_key, tabWidget, false);
        final LinearLayout tabIndicator3 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_key, tabWidget, false); 
        tabIndicator1.setLayoutParams(lp);
        tabIndicator2.setLayoutParams(lp);
        tabIndicator3.setLayoutParams(lp);
        
        // The tab_key layout is read by position: child 0 must be the ImageView and child 1 the
        // TextView, or these casts fail.
        final TextView tvTab1 = (TextView)tabIndicator1.getChildAt(1);
	        tvTab1.setText(getString(R.string.favour));
        final ImageView tabImg1 = (ImageView)tabIndicator1.getChildAt(0);
	        tabImg1.setImageResource(R.drawable.favour_off);
        
        final TextView tvTab2 = (TextView)tabIndicator2.getChildAt(1);
	        tvTab2.setText(getString(R.string.history));
        final ImageView tabImg2 = (ImageView)tabIndicator2.getChildAt(0);
	        tabImg2.setImageResource(R.drawable.history_off);
        
        final TextView tvTab3 = (TextView)tabIndicator3.getChildAt(1);
	        tvTab3.setText(getString(R.string.surround));
        final ImageView tabImg3 = (ImageView)tabIndicator3.getChildAt(0);
	        tabImg3.setImageResource(R.drawable.surround_off);
        
        
        Intent favour_it = new Intent(this, NaviFavourActivity.class);
        Intent history_it = new Intent(this, NaviHistoryActivity.class);

        // These spec tags are the exact strings the change listener compares against; renaming one
        // in only one place leaves that tab's indicator unlit.
        tabhost.addTab(tabhost.newTabSpec("FavourActivity").setContent(favour_it).setIndicator(tabIndicator1));
        tabhost.addTab(tabhost.newTabSpec("HistoryActivity").setContent(history_it).setIndicator(tabIndicator2));
        tabhost.addTab(tabhost.newTabSpec("SurroundActivity").setContent(surround_it).setIndicator(tabIndicator3));
        
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	
            @Override
            public void onTabChanged(String tabId) {
            	// Resetting all three first switches off whichever tab was lit before, without
            	// having to track which one it was.
            	tabImg1.setImageResource(R.drawable.favour_off);
            	tvTab1.setTextColor(Color.GRAY);
            	tabImg2.setImageResource(R.drawable.history_off);
            	tvTab2.setTextColor(Color.GRAY);
                tabImg3.setImageResource(R.drawable.surround_off);
                tvTab3.setTextColor(Color.GRAY);
                                
                if(tabId.equals("FavourActivity")){
                	tabImg1.setImageResource(R.drawable.favour_on);
                	tvTab1.setTextColor(Color.WHITE);
                }else if(tabId.equals("HistoryActivity")){
                	tabImg2.setImageResource(R.drawable.history_on);
                	tvTab2.setTextColor(Color.WHITE);
                }else if(tabId.equals("SurroundActivity")){
                	tabImg3.setImageResource(R.drawable.surround_on);
                	tvTab3.setTextColor(Color.WHITE);
                }
            }
        });
    }
    
}
