/*
 * Part of the car-service backend stand-in (see CarBackend): places sent to the car.
 * sendpoi {token, poi}: poi is city|name|lon,lat|1|address; each place parsed from it is kept
 * per account, in the order sent (sent(account)). A poi that does not parse, or whose lon or lat
 * lies outside -180..180 or -90..90, is refused with errcode 0103.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PoiApi {

	static final String ERR_POI = "0103";

	static void register(CarBackend backend) {
		backend.signedIn("/api/mobile/sendpoi", (b, form, account) -> {
			JSONObject place = parse(form.get("poi"));
			if (place == null) {
				return CarBackend.fail(ERR_POI);
			}
			sent(account).add(place);
			return CarBackend.ok(null);
		});
	}

	/** The places the account sent, each {city, name, lon, lat, address}. */
	@SuppressWarnings("unchecked")
	public static synchronized List<JSONObject> sent(CarBackend.Account account) {
		Object list = account.data.get("sendpoi");
		if (list == null) {
			list = Collections.synchronizedList(new ArrayList<JSONObject>());
			account.data.put("sendpoi", list);
		}
		return (List<JSONObject>) list;
	}

	private static JSONObject parse(String poi) {
		if (poi == null) {
			return null;
		}
		String[] f = poi.split("\\|", -1);
		if (f.length != 5) {
			return null;
		}
		String[] lonLat = f[2].split(",", -1);
		if (lonLat.length != 2) {
			return null;
		}
		try {
			double lon = Double.parseDouble(lonLat[0].trim());
			double lat = Double.parseDouble(lonLat[1].trim());
			if (Math.abs(lon) > 180 || Math.abs(lat) > 90) {
				return null;
			}
			return new JSONObject().put("city", f[0]).put("name", f[1]).put("lon", lon).put("lat", lat)
					.put("address", f[4]);
		} catch (Exception e) {
			return null;
		}
	}
}
