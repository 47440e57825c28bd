/*
 * Part of the car-service backend stand-in (see CarBackend): driving records (drivingrecord).
 * Each account's trips are kept in memory, seeded from trips.txt beside this class with days
 * counted back from the current date, so every period has trips whatever day it runs; a test
 * may add or remove trips through trips(account). The answer sums the trips of the period asked.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MileageApi {

	/** One trip: start and end (epoch seconds), km, top speed (km/h), litres, hard accelerations and brakings. */
	public static class Trip {
		public final long stime;
		public final long etime;
		public final double mileage;
		public final int maxspeed;
		public final double oil;
		public final int accelerate;
		public final int moderate;

		public Trip(long stime, long etime, double mileage, int maxspeed, double oil, int accelerate, int moderate) {
			this.stime = stime;
			this.etime = etime;
			this.mileage = mileage;
			this.maxspeed = maxspeed;
			this.oil = oil;
			this.accelerate = accelerate;
			this.moderate = moderate;
		}
	}

	static void register(CarBackend backend) {
		backend.signedIn("/api/mobile/drivingrecord", (b, form, account) -> {
			String type = String.valueOf(form.get("type"));
			String group; // one entry a trip (null), a day or a month
			int first; // the period's first day, counted back from today (0 = today)
			int last = 0;
			switch (type) {
			case "today": first = 0; group = null; break;
			case "yesterday": first = 1; last = 1; group = null; break;
			case "week": first = 6; group = "yyyy-MM-dd"; break;
			case "month": first = 29; group = "yyyy-MM-dd"; break;
			case "total": first = -1; group = "yyyy-MM"; break;
			default: return CarBackend.fail(null);
			}
			long from = first < 0 ? Long.MIN_VALUE : midnight(-first);
			long to = midnight(1 - last);
			List<Trip> period = new ArrayList<Trip>();
			for (Trip trip : trips(account)) {
				if (trip.stime >= from && trip.stime < to) {
					period.add(trip);
				}
			}
			if (period.isEmpty()) {
				return CarBackend.fail(CarBackend.ERR_NO_DATA);
			}
			period.sort((x, y) -> Long.compare(x.stime, y.stime));
			Map<String, List<Trip>> entries = new LinkedHashMap<String, List<Trip>>();
			for (Trip trip : period) {
				String key = group == null ? String.valueOf(trip.stime)
						: new SimpleDateFormat(group, Locale.US).format(new Date(trip.stime * 1000L));
				entries.computeIfAbsent(key, k -> new ArrayList<Trip>()).add(trip);
			}
			JSONArray datalist = new JSONArray();
			for (List<Trip> entry : entries.values()) {
				JSONObject sum = sum(entry);
				datalist.put(new JSONObject().put("stime", entry.get(0).stime).put("etime", entry.get(entry.size() - 1).etime)
						.put("mileage", sum.get("totalmileage")).put("maxspeed", sum.get("maxspeed"))
						.put("oilwear", sum.get("totaloil")).put("duration", sum.get("duration")));
			}
			return CarBackend.ok(new JSONObject().put("totaldata", sum(period)).put("datalist", datalist));
		});
	}

	/** Epoch seconds of the start of a day, counted from today (0 = today, -1 = yesterday). */
	private static long midnight(int days) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, days);
		return day.getTimeInMillis() / 1000;
	}

	/** The totals of some trips, as totaldata carries them. */
	private static JSONObject sum(List<Trip> trips) throws Exception {
		double mileage = 0;
		double oil = 0;
		int maxspeed = 0;
		long duration = 0;
		int accelerate = 0;
		int moderate = 0;
		for (Trip trip : trips) {
			mileage += trip.mileage;
			oil += trip.oil;
			maxspeed = Math.max(maxspeed, trip.maxspeed);
			duration += trip.etime - trip.stime;
			accelerate += trip.accelerate;
			moderate += trip.moderate;
		}
		return new JSONObject().put("totalmileage", decimal(mileage)).put("maxspeed", String.valueOf(maxspeed))
				.put("avgspeed", decimal(duration == 0 ? 0 : mileage * 3600 / duration))
				.put("avgoilwear", decimal(mileage == 0 ? 0 : oil * 100 / mileage)).put("totaloil", decimal(oil))
				.put("duration", String.valueOf(duration)).put("totalaccelerate", String.valueOf(accelerate))
				.put("totalmoderate", String.valueOf(moderate));
	}

	private static String decimal(double value) {
		return String.format(Locale.US, "%.1f", value);
	}

	/** The account's trips (seeded on first use); tests may add and remove. */
	@SuppressWarnings("unchecked")
	public static List<Trip> trips(CarBackend.Account account) {
		synchronized (account) {
			List<Trip> trips = (List<Trip>) account.data.get("trips");
			if (trips == null) {
				trips = new CopyOnWriteArrayList<Trip>(seed());
				account.data.put("trips", trips);
			}
			return trips;
		}
	}

	private static List<Trip> seed() {
		List<Trip> trips = new ArrayList<Trip>();
		for (String line : CarBackend.seedLines("trips.txt")) {
			String[] f = line.trim().split("\\s+");
			String[] hm = f[1].split(":");
			Calendar start = Calendar.getInstance();
			start.add(Calendar.DATE, -Integer.parseInt(f[0]));
			start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
			start.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
			start.set(Calendar.SECOND, 0);
			long stime = start.getTimeInMillis() / 1000;
			trips.add(new Trip(stime, stime + Integer.parseInt(f[2]) * 60L, Double.parseDouble(f[3]),
					Integer.parseInt(f[4]), Double.parseDouble(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7])));
		}
		return trips;
	}
}
