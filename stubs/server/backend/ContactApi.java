/*
 * Part of the car-service backend stand-in (see CarBackend): useful numbers (usefultel).
 * {token} alone reads the account's numbers, with the numbers sent it saves them (readOrSave,
 * as notice and setting). Each account starts with the numbers of usefultel.txt beside this
 * class (those the service gives); a number the account or a test already holds is kept.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

class ContactApi {

	private static final Map<String, String> SEED = seed();

	static void register(CarBackend backend) {
		backend.signedIn("/api/mobile/usefultel", (b, form, account) -> {
			if (account.data.putIfAbsent("usefultel", Boolean.TRUE) == null) {
				for (Map.Entry<String, String> tel : SEED.entrySet()) {
					account.saved("usefultel").putIfAbsent(tel.getKey(), tel.getValue());
				}
			}
			return AccountApi.readOrSave(account, "usefultel", form);
		});
	}

	private static Map<String, String> seed() {
		Map<String, String> seed = new LinkedHashMap<String, String>();
		for (String line : CarBackend.seedLines("usefultel.txt")) {
			if (line.contains("=")) {
				seed.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		return seed;
	}
}
