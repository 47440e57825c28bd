/*
 * Part of the car-service backend stand-in (see CarBackend): the car's position and its trips.
 * Each account keeps its car's track points in memory (time in epoch seconds, WGS-84 degrees; a
 * point without a fix has no lat/lng), seeded on first use from tracks.txt beside this class; a
 * test may add its own with add(). A trip is a run of points with at most TRIP_GAP seconds between
 * neighbours.
 *   getgps    {token}                     -> data{lat, lng}: the latest point that has a fix
 *   gpslist   {token, stime, etime, page} -> data{page, total, rows[{mintime, maxtime}]}: the trips
 *                                            lying within [stime, etime], newest first, 15 a page
 *   gpsdetail {token, mintime, maxtime}   -> data[{lat, lng}]: the points within [mintime, maxtime]
 *                                            in time order (lat/lng null where there was no fix)
 * Nothing to answer gives errcode 0601, a bad number 0602.
 */
package backend;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackApi {

	static final int PAGE_SIZE = 15;
	static final long TRIP_GAP = 600;
	static final String ERR_PARAM = "0602";

	/** One track point: epoch seconds, degrees (null: no fix). */
	static class Point {
		final long time;
		final Double lat, lng;

		Point(long time, Double lat, Double lng) {
			this.time = time;
			this.lat = lat;
			this.lng = lng;
		}
	}

	static void register(CarBackend backend) {
		backend.signedIn("/api/mobile/getgps", (b, form, account) -> {
			List<Point> points = points(account);
			for (int i = points.size() - 1; i >= 0; i--) {
				if (points.get(i).lat != null) {
					return CarBackend.ok(json(points.get(i)));
				}
			}
			return CarBackend.fail(CarBackend.ERR_NO_DATA);
		});
		backend.signedIn("/api/mobile/gpslist", (b, form, account) -> {
			long stime, etime;
			int page;
			try {
				stime = Long.parseLong(form.get("stime"));
				etime = Long.parseLong(form.get("etime"));
				page = Math.max(1, Integer.parseInt(form.get("page")));
			} catch (NumberFormatException e) {
				return CarBackend.fail(ERR_PARAM);
			}
			List<long[]> trips = new ArrayList<long[]>();
			for (long[] trip : trips(points(account))) {
				if (trip[0] >= stime && trip[1] <= etime) {
					trips.add(0, trip);
				}
			}
			if (trips.isEmpty()) {
				return CarBackend.fail(CarBackend.ERR_NO_DATA);
			}
			JSONArray rows = new JSONArray();
			for (int i = (page - 1) * PAGE_SIZE; i < trips.size() && i < page * PAGE_SIZE; i++) {
				rows.put(new JSONObject().put("mintime", trips.get(i)[0]).put("maxtime", trips.get(i)[1]));
			}
			return CarBackend.ok(new JSONObject().put("page", page).put("total", trips.size()).put("rows", rows));
		});
		backend.signedIn("/api/mobile/gpsdetail", (b, form, account) -> {
			long min, max;
			try {
				min = Long.parseLong(form.get("mintime"));
				max = Long.parseLong(form.get("maxtime"));
			} catch (NumberFormatException e) {
				return CarBackend.fail(ERR_PARAM);
			}
			JSONArray data = new JSONArray();
			for (Point p : points(account)) {
				if (p.time >= min && p.time <= max) {
					data.put(json(p));
				}
			}
			return data.length() == 0 ? CarBackend.fail(CarBackend.ERR_NO_DATA) : CarBackend.ok(data);
		});
	}

	/** Adds a point to the account's track (lat and lng null: a point without a fix). */
	public static void add(CarBackend.Account account, long time, Double lat, Double lng) {
		List<Point> points = track(account);
		synchronized (points) {
			points.add(new Point(time, lat, lng));
			points.sort(Comparator.comparingLong(p -> p.time));
		}
	}

	/** A copy of the account's points, in time order. */
	static List<Point> points(CarBackend.Account account) {
		List<Point> points = track(account);
		synchronized (points) {
			return new ArrayList<Point>(points);
		}
	}

	/** The account's own list, seeded from tracks.txt on first use. */
	@SuppressWarnings("unchecked")
	private static List<Point> track(CarBackend.Account account) {
		synchronized (account.data) {
			List<Point> points = (List<Point>) account.data.get("track");
			if (points == null) {
				points = Collections.synchronizedList(seed());
				account.data.put("track", points);
			}
			return points;
		}
	}

	/** The trips as {first time, last time}, oldest first. */
	static List<long[]> trips(List<Point> points) {
		List<long[]> trips = new ArrayList<long[]>();
		long[] trip = null;
		for (Point p : points) {
			if (trip == null || p.time - trip[1] > TRIP_GAP) {
				trip = new long[] { p.time, p.time };
				trips.add(trip);
			}
			trip[1] = p.time;
		}
		return trips;
	}

	private static JSONObject json(Point p) throws Exception {
		return new JSONObject().put("lat", p.lat == null ? JSONObject.NULL : p.lat)
				.put("lng", p.lng == null ? JSONObject.NULL : p.lng);
	}

	private static List<Point> seed() {
		List<Point> points = new ArrayList<Point>();
		for (String line : CarBackend.seedLines("tracks.txt")) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 3) {
				continue;
			}
			long time = OffsetDateTime.parse(f[0]).toEpochSecond();
			boolean fix = !f[1].equals("-");
			points.add(new Point(time, fix ? Double.valueOf(f[1]) : null, fix ? Double.valueOf(f[2]) : null));
		}
		points.sort(Comparator.comparingLong(p -> p.time));
		return points;
	}
}
