/*
 * Part of the car-service backend stand-in (see CarBackend): each account's messages
 * (servermessage) and the image files they name under /data/uploads/. Not the real server.
 * A new account starts with the messages of messages.txt beside this file; tests add their own
 * with add(). Ids come from one counter for all accounts, so newer messages have larger ids; they
 * start at 1001 and keep four digits, as the app keeps them as text and sorts them as text.
 */
package backend;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageApi {

	/** Messages in one answer. */
	public static final int PAGE = 10;
	/** The image files served under /data/uploads/. */
	static final String[] IMAGES = { "msg_car.png", "msg_oil.png" };

	private static final AtomicInteger nextId = new AtomicInteger(1001);

	static void register(CarBackend backend) {
		for (String name : IMAGES) {
			try (InputStream in = MessageApi.class.getResourceAsStream("uploads/" + name)) {
				backend.file("/data/uploads/" + name, CarBackend.readAll(in));
			} catch (Exception e) {
				throw new IllegalStateException(name, e);
			}
		}
		// {token, maxid}: the newest page of messages with id > maxid (maxid 0: the newest page);
		// {token, minid}: the page below minid, or 0601 when there is none. Rows newest first.
		backend.signedIn("/api/mobile/servermessage", (b, form, account) -> {
			boolean older = form.containsKey("minid");
			long bound = Long.parseLong(form.get(older ? "minid" : "maxid"));
			JSONArray rows = new JSONArray();
			List<JSONObject> all = messages(account);
			synchronized (all) {
				for (int i = all.size() - 1; i >= 0 && rows.length() < PAGE; i--) {
					long id = all.get(i).getLong("id");
					if (older ? id < bound : id > bound) {
						rows.put(all.get(i));
					}
				}
			}
			if (older && rows.length() == 0) {
				return CarBackend.fail(CarBackend.ERR_NO_DATA);
			}
			return CarBackend.ok(new JSONObject().put("rows", rows));
		});
	}

	/** The account's messages, oldest first (seeded on first use). */
	@SuppressWarnings("unchecked")
	public static List<JSONObject> messages(CarBackend.Account account) {
		synchronized (account) {
			List<JSONObject> all = (List<JSONObject>) account.data.get("messages");
			if (all == null) {
				all = new ArrayList<JSONObject>();
				account.data.put("messages", all);
				seed(all);
			}
			return all;
		}
	}

	/** A new message for the account, newer than all it has; images "a|b" under /data/uploads/, or "". */
	public static JSONObject add(CarBackend.Account account, String type, String title, String contents, String images)
			throws JSONException {
		return add(messages(account), type, title, contents, images, System.currentTimeMillis() / 1000);
	}

	private static JSONObject add(List<JSONObject> all, String type, String title, String contents, String images,
			long addtime) throws JSONException {
		synchronized (all) {
			JSONObject message = new JSONObject().put("id", String.valueOf(nextId.getAndIncrement()))
					.put("type", type).put("title", title).put("contents", contents).put("images", images)
					.put("addtime", String.valueOf(addtime));
			all.add(message);
			return message;
		}
	}

	private static void seed(List<JSONObject> all) {
		long now = System.currentTimeMillis() / 1000;
		try {
			for (String line : CarBackend.seedLines("messages.txt")) {
				String[] f = line.split("\t");
				add(all, f[0], f[1], f[2], f[3].equals("-") ? "" : f[3], now - Long.parseLong(f[4]) * 3600);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("messages.txt", e);
		}
	}
}
