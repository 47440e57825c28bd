/*
 * Builds the popup once from a layout. Callers must run addToMapView before showPopView, because
 * showPopView reuses the MapView.LayoutParams attached there to pin the popup to the stored point.
 * All field setters and getters share one MKPoiInfo, which setMKInfo swaps for a fresh instance.
 * The getters turn null fields into empty strings or 0.0, and getSendPoiStr joins them into one
 * line.
 */
package com.zenvarex.etong.carnet;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapView;
import com.zenvarex.etong.R;

/**
 * Popup shown over a MapView for one POI: a name label plus two buttons whose listeners callers
 * attach through the getters. It holds its own MKPoiInfo, which the field setters write into.
 */
public class ToastView {
	private final static String TAG = "ToastView";

	private Context mContext = null;
    private MapView mMapView = null;
	private View	mView	= null;
    private TextView mTextView = null;
	private Button	mBtnSurround = null;
	private Button	mBtnSend 	= null;

	private MKPoiInfo mPoiInfo = null;

	public ToastView(Context context, MapView mapView){
		Log.i(TAG, "TostView() >>>");

		mContext = context;
		mMapView = mapView;
		// Inflated with no parent, so it has no layout params until addToMapView attaches it to
		// the map.
		mView = LayoutInflater.from(context).inflate(R.layout.toast, null);

		mTextView = (TextView) mView.findViewById(R.id.toast_name);
		mBtnSurround = (Button) mView.findViewById(R.id.toast_surround);
		mBtnSend = (Button) mView.findViewById(R.id.toast_send);

		// Starts with an empty info so the getters work before any setter runs; their null checks
		// cover its unset fields.
		mPoiInfo = new MKPoiInfo();
	}

	public void addToMapView(){
		Log.i(TAG, "addToMapView() >>>");

		// alignment 81: bottom, horizontally centred
		mMapView.addView(mView,
            new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT,
                null,
                81) );

		// Starts hidden as GONE, while hidePopView later uses INVISIBLE; isPopViewVisible treats
		// both as hidden.
		mView.setVisibility(View.GONE);
	}

	public void showPopView(){
		Log.i(TAG, "showPopView() >>>");

        // The cast relies on addToMapView having run first, since only then does the view carry
        // MapView params.
        MapView.LayoutParams layoutParam = (MapView.LayoutParams)mView.getLayoutParams();
        layoutParam.point = mPoiInfo.pt;
        mMapView.updateViewLayout(mView, layoutParam);
        // With no point the layout is still updated, but the map is not moved.
        if (mPoiInfo.pt != null) {
            mMapView.getController().animateTo(mPoiInfo.pt);
        }
        mTextView.setText(mPoiInfo.name);
        mView.setVisibility(View.VISIBLE);
    }

	public void hidePopView(){
		mView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Copies the caller's object, so later setters leave it unchanged.
	 */
	public void setMKInfo(MKPoiInfo poiInfo){
		setMKInfo(poiInfo.name, poiInfo.city, poiInfo.address, poiInfo.pt);
	}

	public void setMKInfo(String name, String city, String address, GeoPoint geopoint){
		mPoiInfo = new MKPoiInfo();
		mPoiInfo.name = name;
		mPoiInfo.city = city;
		mPoiInfo.address = address;
		mPoiInfo.pt = geopoint;
	}

	public Button getSurroundButton(){
		return mBtnSurround;
	}

	public Button getSendButton(){
		return mBtnSend;
	}

	public String getName(){
		// Null fields read as empty, so getSendPoiStr never prints the word null for them.
		return mPoiInfo.name != null ? mPoiInfo.name : "";
	}

	public void setName(String name){
		mPoiInfo.name = name;
	}

    /**
     * Changes only the label; mPoiInfo.name is untouched, and the next showPopView writes the
     * stored name back.
     */
    public void setNameText(String text){
        mTextView.setText(text);
    }

	public String getCity(){
		return mPoiInfo.city != null ? mPoiInfo.city : "";
	}

	public void setCity(String city){
		mPoiInfo.city = city;
	}

	public String getAddress(){
		return mPoiInfo.address != null ? mPoiInfo.address : "";
	}

	public void setAddress(String address){
		mPoiInfo.address = address;
	}

	public void setGeoPoint(GeoPoint geopoint){
		mPoiInfo.pt = geopoint;
	}

	public GeoPoint getGeoPoint(){
		return mPoiInfo.pt;
	}

	public double getLatitude(){
		// Converts the E6 integer to degrees, e.g. 39915000 gives 39.915; with no point it returns
		// 0.0.
		return mPoiInfo.pt != null ? (mPoiInfo.pt.getLatitudeE6() / 1e6) : 0.0;
	}

	public double getLongitude(){
		return mPoiInfo.pt != null ? (mPoiInfo.pt.getLongitudeE6() / 1e6) : 0.0;
	}

	public boolean isPopViewVisible(){
		return mView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Pipe-separated as city|name|lon,lat|1|address, longitude first as the list screens send, e.g.
	 * "Beijing|Station|116.404,39.915|1|Main Rd".
	 */
	public String getSendPoiStr(){

		// With no point the coordinate part is "0.0,0.0", and empty fields leave adjacent pipes,
		// e.g. all fields unset gives "||0.0,0.0|1|".
		return getCity() +
						 "|" +
						 getName() +
						 "|" +
						 getLongitude() + "," + getLatitude() +
						 "|1|" +
						 getAddress();
	}
}
