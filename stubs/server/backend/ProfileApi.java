/*
 * Part of the car-service backend stand-in (see CarBackend): the account's profile.
 * setting reads or saves the profile like notice (AccountApi.readOrSave); changepwd checks the
 * old password and sets the new one; changeicon keeps the uploaded picture (Multipart stores it)
 * and answers its path as the profile's iconimg from then on.
 */
package backend;

import org.json.JSONObject;

class ProfileApi {

	static void register(CarBackend backend) {
		backend.signedIn("/api/mobile/setting", (b, form, account) -> AccountApi.readOrSave(account, "setting", form));
		backend.signedIn("/api/mobile/changepwd", (b, form, account) -> {
			String newPassword = form.get("newpwd");
			if (!account.password.equals(form.get("oldpwd")) || newPassword == null || newPassword.equals("")) {
				return CarBackend.fail("0104");
			}
			account.password = newPassword;
			return CarBackend.ok(null);
		});
		backend.signedIn("/api/mobile/changeicon", (b, form, account) -> {
			String stored = form.get("file");
			if (stored == null || b.file(stored) == null || b.file(stored).length == 0) {
				return CarBackend.fail("0105");
			}
			account.saved("setting").put("iconimg", stored);
			return CarBackend.ok(new JSONObject().put("iconimg", stored));
		});
	}
}
