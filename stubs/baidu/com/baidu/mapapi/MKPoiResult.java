/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * One page (at most 10) of a POI search, or, when the asked city had no match but other cities
 * had, no POI and the list of those cities.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> mPois;
	private final int mPageIndex;
	private final int mNumPages;
	private final ArrayList<MKCityListInfo> mCities;

	MKPoiResult(ArrayList<MKPoiInfo> pois, int pageIndex, int numPages,
			ArrayList<MKCityListInfo> cities) {
		mPois = pois;
		mPageIndex = pageIndex;
		mNumPages = numPages;
		mCities = cities;
	}

	/**
	 * A new list on every call (holding the same MKPoiInfo objects), so a caller that clears the
	 * list it got does not empty another caller's.
	 */
	public ArrayList<MKPoiInfo> getAllPoi() {
		return new ArrayList<MKPoiInfo>(mPois);
	}

	public int getCurrentNumPois() {
		return mPois.size();
	}

	public int getNumPages() {
		return mNumPages;
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	public int getCityListNum() {
		return mCities.size();
	}

	public MKCityListInfo getCityListInfo(int index) {
		return mCities.get(index);
	}
}
