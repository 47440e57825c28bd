/*
 * Part of the car-service backend stand-in (see CarBackend): the app store's interface that the
 * in-app update asks (store.Constants.ROOT_URL, .../discuzx/lc_interface/interface.php), and the
 * apk files it names. Number 310002: data is "<package>:<version>" (several joined by ","), sign
 * the MD5 of the other fields "k=v&..." + "&key=" + the app's key; the answer's data[] lists the
 * published entries whose version differs from the one sent. The apk files are served under
 * /apk/, a Range request answered 206 with exactly that range (or 500 after failRanges, and once
 * for the range from byte 0 after failFirstRangeOnce).
 * Published at start: com.zenvarex.etong 1.1 with update.apk, a small data file beside this class
 * (not a real build).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateApi {

	/** The key the app signs its store requests with. */
	static final String SIGN_KEY = "YOUR_SIGN_KEY";
	static final String STORE = "http://community.example";

	/** Published entries by package name: {appid, packagename, version, apk, icon, size}. */
	private static final Map<String, JSONObject> published = new ConcurrentHashMap<String, JSONObject>();
	private static final AtomicInteger nextId = new AtomicInteger(1);
	/** Apk paths whose Range requests are answered 500, as a server that fails partway. */
	private static final Set<String> failingRanges = ConcurrentHashMap.newKeySet();
	/** Apk paths whose next Range request from byte 0 is answered 500, as a server that drops one part once. */
	private static final Set<String> failingFirstRange = ConcurrentHashMap.newKeySet();

	static void register(CarBackend backend) throws IOException {
		backend.api("/discuzx/lc_interface/interface.php", (b, form, account) -> {
			if (!signed(form)) {
				return new JSONObject().put("error", "bad sign");
			}
			if (!"310002".equals(form.get("number"))) {
				return new JSONObject().put("error", "unknown number");
			}
			JSONArray data = new JSONArray();
			for (String installed : String.valueOf(form.get("data")).split(",")) {
				int colon = installed.lastIndexOf(':');
				JSONObject entry = colon < 0 ? null : published.get(installed.substring(0, colon));
				if (entry != null && !entry.getString("version").equals(installed.substring(colon + 1))) {
					data.put(entry);
				}
			}
			return new JSONObject().put("data", data);
		});
		backend.context("/apk/", exchange -> serveApk(backend, exchange));
		try (InputStream in = UpdateApi.class.getResourceAsStream("update.apk")) {
			publish(backend, "com.zenvarex.etong", "1.1", CarBackend.readAll(in));
		}
	}

	/**
	 * Publishes a version of a package; its apk is served at the path returned, or not at all
	 * (404) when apk is null.
	 */
	public static String publish(CarBackend backend, String packageName, String version, byte[] apk) {
		String path = "/apk/" + packageName + "_" + version + ".apk";
		if (apk != null) {
			backend.file(path, apk);
		}
		try {
			published.put(packageName, new JSONObject().put("appid", nextId.getAndIncrement())
					.put("packagename", packageName).put("version", version).put("apk", STORE + path)
					.put("icon", "").put("size", String.valueOf(apk == null ? 0 : apk.length)));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return path;
	}

	/** From now on the apk at path is answered whole, but each of its Range requests with 500. */
	public static void failRanges(String path) {
		failingRanges.add(path);
	}

	/** The next Range request of the apk at path that starts at byte 0 is answered 500, the others as usual. */
	public static void failFirstRangeOnce(String path) {
		failingFirstRange.add(path);
	}

	/** The sign over the fields in any order (the app joins them in its own map's order). */
	private static boolean signed(Map<String, String> form) throws Exception {
		List<String> keys = new ArrayList<String>(form.keySet());
		keys.remove("sign");
		return !keys.isEmpty() && signedInSomeOrder(keys, 0, form);
	}

	private static boolean signedInSomeOrder(List<String> keys, int from, Map<String, String> form) throws Exception {
		if (from == keys.size()) {
			StringBuilder text = new StringBuilder();
			for (String key : keys) {
				text.append('&').append(key).append('=').append(form.get(key));
			}
			byte[] md5 = MessageDigest.getInstance("MD5")
					.digest((text.substring(1) + "&key=" + SIGN_KEY).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5)).equals(form.get("sign"));
		}
		for (int i = from; i < keys.size(); i++) {
			Collections.swap(keys, from, i);
			boolean signed = signedInSomeOrder(keys, from + 1, form);
			Collections.swap(keys, from, i);
			if (signed) {
				return true;
			}
		}
		return false;
	}

	/** GET of an apk: whole (200), or the asked range "bytes=a-b" exactly (206). */
	private static void serveApk(CarBackend backend, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		backend.requests().add(path);
		CarBackend.readAll(exchange.getRequestBody());
		byte[] apk = backend.file(path);
		String range = exchange.getRequestHeaders().getFirst("Range");
		int status = 200;
		byte[] body = apk;
		if (apk == null) {
			status = 404;
			body = "not found".getBytes(StandardCharsets.UTF_8);
		} else if (range != null && (failingRanges.contains(path)
				|| range.startsWith("bytes=0-") && failingFirstRange.remove(path))) {
			status = 500;
			body = "server error".getBytes(StandardCharsets.UTF_8);
		} else if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", 2);
			int first = Integer.parseInt(ends[0].trim());
			int last = ends[1].trim().isEmpty() ? apk.length - 1
					: Math.min(Integer.parseInt(ends[1].trim()), apk.length - 1);
			if (first > last) {
				status = 416;
				body = new byte[0];
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
			} else {
				status = 206;
				body = Arrays.copyOfRange(apk, first, last + 1);
				exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + apk.length);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", apk == null ? "text/plain" : "application/vnd.android.package-archive");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
