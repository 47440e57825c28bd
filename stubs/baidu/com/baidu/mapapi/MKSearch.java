/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Searches the places listed in poi.txt beside this class (name|address|province|city|district|
 * street|lat|lon, see the file). Every call works out its answer at once and hands it to the
 * listener in a later turn of the main thread (a post to the main looper).
 * - poiSearchInCity(city, key): places whose name or address holds key (ignoring case) in the
 *   city; a city matches when either name holds the other ("北京" and "北京市"); no city means
 *   all. In file order. When the city has none but other cities do, the answer (error 0) holds
 *   no POI and the list of those cities with their counts.
 * - poiSearchNearBy(key, centre, radius): places holding key within radius metres (great-circle
 *   distance), nearest first.
 * - goToPoiPage(n): page n (10 a page) of the last search; -1 and no answer when out of range.
 * - reverseGeocode(pt): the address parts of the nearest place within 200 km.
 * Nothing found (or no key, no point) answers a null result with error 100.
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike the Baidu SDK, which sends each search to Baidu's online service, this stub answers from
 * a local list. The list is read once into a static field that all instances share. Each instance
 * keeps its last matching list so that goToPoiPage can page through it without searching again,
 * and any new search clears that list first.
 */
public class MKSearch {
	private static final int PAGE_CAPACITY = 10;
	private static final int TYPE_POI_LIST = 11;
	private static final int TYPE_CITY_LIST = 7;
	private static final int TYPE_REVERSE_GEOCODE = 1;
	private static final int ERROR_NONE = 0;
	private static final int ERROR_RESULT_NOT_FOUND = 100;
	private static final double EARTH_RADIUS = 6371000.0;
	private static final double GEOCODE_RANGE = 200000.0;
	private static final double ADDR_POI_RANGE = 1000.0;

	private static List<Place> sPlaces;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener;
	private List<Place> mLastMatches;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		mLastMatches = null;
		return listener != null;
	}

	public int poiSearchInCity(String city, String key) {
		if (mListener == null) {
			return -1;
		}
		mLastMatches = null;
		String k = normalise(key);
		if (k.length() == 0) {
			postPoiResult(null, TYPE_POI_LIST, ERROR_RESULT_NOT_FOUND);
			return 0;
		}
		List<Place> inCity = new ArrayList<Place>();
		Map<String, Integer> elsewhere = new LinkedHashMap<String, Integer>();
		for (Place place : places()) {
			if (!place.holds(k)) {
				continue;
			}
			if (cityMatches(city, place.city)) {
				inCity.add(place);
			} else {
				Integer n = elsewhere.get(place.city);
				elsewhere.put(place.city, n == null ? 1 : n + 1);
			}
		}
		if (!inCity.isEmpty()) {
			mLastMatches = inCity;
			postPoiResult(page(inCity, 0), TYPE_POI_LIST, ERROR_NONE);
		} else if (!elsewhere.isEmpty()) {
			ArrayList<MKCityListInfo> cities = new ArrayList<MKCityListInfo>();
			for (Map.Entry<String, Integer> e : elsewhere.entrySet()) {
				MKCityListInfo info = new MKCityListInfo();
				info.city = e.getKey();
				info.num = e.getValue();
				cities.add(info);
			}
			postPoiResult(new MKPoiResult(new ArrayList<MKPoiInfo>(), 0, 0, cities),
					TYPE_CITY_LIST, ERROR_NONE);
		} else {
			postPoiResult(null, TYPE_POI_LIST, ERROR_RESULT_NOT_FOUND);
		}
		return 0;
	}

	public int poiSearchNearBy(String key, GeoPoint pt, int radius) {
		if (mListener == null) {
			return -1;
		}
		mLastMatches = null;
		String k = normalise(key);
		if (k.length() == 0 || pt == null) {
			postPoiResult(null, TYPE_POI_LIST, ERROR_RESULT_NOT_FOUND);
			return 0;
		}
		final Map<Place, Double> distances = new LinkedHashMap<Place, Double>();
		for (Place place : places()) {
			if (place.holds(k)) {
				double d = distance(pt.getLatitudeE6(), pt.getLongitudeE6(), place.latE6, place.lonE6);
				if (d <= radius) {
					distances.put(place, d);
				}
			}
		}
		if (distances.isEmpty()) {
			postPoiResult(null, TYPE_POI_LIST, ERROR_RESULT_NOT_FOUND);
			return 0;
		}
		List<Place> matches = new ArrayList<Place>(distances.keySet());
		Collections.sort(matches, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(distances.get(a), distances.get(b));
			}
		});
		mLastMatches = matches;
		postPoiResult(page(matches, 0), TYPE_POI_LIST, ERROR_NONE);
		return 0;
	}

	public int goToPoiPage(int num) {
		if (mListener == null || mLastMatches == null || num < 0 || num >= numPages(mLastMatches)) {
			return -1;
		}
		postPoiResult(page(mLastMatches, num), TYPE_POI_LIST, ERROR_NONE);
		return 0;
	}

	public int reverseGeocode(GeoPoint pt) {
		if (mListener == null) {
			return -1;
		}
		if (pt == null) {
			postAddrResult(null, ERROR_RESULT_NOT_FOUND);
			return 0;
		}
		Place nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		final Map<Place, Double> around = new LinkedHashMap<Place, Double>();
		for (Place place : places()) {
			double d = distance(pt.getLatitudeE6(), pt.getLongitudeE6(), place.latE6, place.lonE6);
			if (d < nearestDistance) {
				nearest = place;
				nearestDistance = d;
			}
			if (d <= ADDR_POI_RANGE) {
				around.put(place, d);
			}
		}
		if (nearest == null || nearestDistance > GEOCODE_RANGE) {
			postAddrResult(null, ERROR_RESULT_NOT_FOUND);
			return 0;
		}
		List<Place> aroundList = new ArrayList<Place>(around.keySet());
		Collections.sort(aroundList, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(around.get(a), around.get(b));
			}
		});

		MKGeocoderAddressComponent parts = new MKGeocoderAddressComponent();
		parts.province = nearest.province;
		parts.city = nearest.city;
		parts.district = nearest.district;
		parts.street = nearest.street;
		parts.streetNumber = nearest.streetNumber;

		MKAddrInfo info = new MKAddrInfo();
		info.type = TYPE_REVERSE_GEOCODE;
		info.geoPt = new GeoPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
		info.strAddr = nearest.city + nearest.district + nearest.street + nearest.streetNumber;
		info.strBusiness = "";
		info.addressComponents = parts;
		info.poiList = new ArrayList<MKPoiInfo>();
		for (Place place : aroundList) {
			info.poiList.add(place.toPoiInfo());
		}
		postAddrResult(info, ERROR_NONE);
		return 0;
	}

	// ---- answers ----

	private void postPoiResult(final MKPoiResult result, final int type, final int error) {
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPoiResult(result, type, error);
			}
		});
	}

	private void postAddrResult(final MKAddrInfo result, final int error) {
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetAddrResult(result, error);
			}
		});
	}

	private static MKPoiResult page(List<Place> matches, int index) {
		ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
		int end = Math.min(matches.size(), (index + 1) * PAGE_CAPACITY);
		for (int i = index * PAGE_CAPACITY; i < end; i++) {
			pois.add(matches.get(i).toPoiInfo());
		}
		return new MKPoiResult(pois, index, numPages(matches), new ArrayList<MKCityListInfo>());
	}

	private static int numPages(List<Place> matches) {
		return (matches.size() + PAGE_CAPACITY - 1) / PAGE_CAPACITY;
	}

	// ---- matching ----

	private static String normalise(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	private static boolean cityMatches(String asked, String city) {
		String a = asked == null ? "" : asked.trim();
		if (a.length() == 0) {
			return true;
		}
		return city.contains(a) || a.contains(city);
	}

	/** Great-circle distance in metres between two points in micro-degrees. */
	private static double distance(int lat1E6, int lon1E6, int lat2E6, int lon2E6) {
		double lat1 = Math.toRadians(lat1E6 / 1e6);
		double lat2 = Math.toRadians(lat2E6 / 1e6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((lon2E6 - lon1E6) / 1e6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// ---- the data file ----

	private static synchronized List<Place> places() {
		if (sPlaces == null) {
			List<Place> list = new ArrayList<Place>();
			InputStream in = MKSearch.class.getResourceAsStream("poi.txt");
			if (in != null) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
					String line;
					while ((line = reader.readLine()) != null) {
						Place place = Place.parse(line);
						if (place != null) {
							list.add(place);
						}
					}
				} catch (IOException e) {
					// keep what was read
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
			}
			sPlaces = Collections.unmodifiableList(list);
		}
		return sPlaces;
	}

	private static class Place {
		String name;
		String address;
		String province;
		String city;
		String district;
		String street;
		String streetNumber;
		int latE6;
		int lonE6;

		static Place parse(String line) {
			String s = line.trim();
			if (s.length() == 0 || s.startsWith("#")) {
				return null;
			}
			String[] f = s.split("\\|", -1);
			if (f.length != 8) {
				return null;
			}
			Place p = new Place();
			p.name = f[0].trim();
			p.address = f[1].trim();
			p.province = f[2].trim();
			p.city = f[3].trim();
			p.district = f[4].trim();
			p.street = f[5].trim();
			try {
				p.latE6 = (int) Math.round(Double.parseDouble(f[6].trim()) * 1e6);
				p.lonE6 = (int) Math.round(Double.parseDouble(f[7].trim()) * 1e6);
			} catch (NumberFormatException e) {
				return null;
			}
			int at = p.street.length() > 0 ? p.address.lastIndexOf(p.street) : -1;
			p.streetNumber = at >= 0 ? p.address.substring(at + p.street.length()) : "";
			return p;
		}

		boolean holds(String key) {
			return name.toLowerCase(Locale.ROOT).contains(key)
					|| address.toLowerCase(Locale.ROOT).contains(key);
		}

		MKPoiInfo toPoiInfo() {
			MKPoiInfo info = new MKPoiInfo();
			info.name = name;
			info.address = address;
			info.city = city;
			info.pt = new GeoPoint(latE6, lonE6);
			return info;
		}
	}
}
