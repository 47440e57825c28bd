/*
 * Part of the car-service backend stand-in (see CarBackend): accounts and what each saves.
 */
package backend;

import java.util.Map;

import org.json.JSONObject;

class AccountApi {

	static final String TEL = "4008001234";

	static void register(CarBackend backend) {
		backend.api("/api/mobile/login", (b, form, account) -> {
			CarBackend.Account found = b.account(form.get("service_number"));
			if (found == null || !found.password.equals(form.get("password"))) {
				return CarBackend.fail("0102");
			}
			return CarBackend.ok(new JSONObject().put("token", b.newToken(found))
					.put("service_number", found.serviceNumber));
		});
		backend.api("/api/mobile/reg", (b, form, account) -> {
			String password = form.get("password");
			if (password == null || password.equals("")) {
				return CarBackend.fail("0103");
			}
			return CarBackend.ok(new JSONObject().put("service_number", b.addAccount(password).serviceNumber));
		});
		backend.signedIn("/api/mobile/init", (b, form, account) -> {
			return CarBackend.ok(new JSONObject().put("tel", TEL));
		});
		backend.signedIn("/api/mobile/logout", (b, form, account) -> {
			account.token = "";
			return CarBackend.ok(null);
		});
		backend.signedIn("/api/mobile/notice", (b, form, account) -> readOrSave(account, "notice", form));
	}

	/**
	 * The read-or-save pattern of notice, setting and usefultel (served signed in): {token} alone reads what
	 * the account saved (errcode 0601 when nothing); with other fields, saves those sent.
	 */
	static Object readOrSave(CarBackend.Account account, String kind, Map<String, String> form) throws Exception {
		Map<String, String> saved = account.saved(kind);
		boolean saving = false;
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (!field.getKey().equals("token")) {
				saved.put(field.getKey(), field.getValue());
				saving = true;
			}
		}
		if (saving) {
			saved.put("updatetime", String.valueOf(System.currentTimeMillis() / 1000));
			return CarBackend.ok(null);
		}
		if (saved.isEmpty()) {
			return CarBackend.fail(CarBackend.ERR_NO_DATA);
		}
		return CarBackend.ok(new JSONObject(saved));
	}
}
