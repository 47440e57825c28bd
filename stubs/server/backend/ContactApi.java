/*
 * Part of the car-service backend stand-in (see CarBackend): useful numbers (usefultel).
 * {token} alone reads the account's numbers, with the numbers sent it saves them (readOrSave,
 * as notice and setting). Each account starts with the numbers of usefultel.txt beside this
 * class (those the service gives); a number the account or a test already holds is kept.
 */
package backend;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class ContactApi {

	private static final Map<String, String> SEED = seed();

	static void register(CarBackend backend) {
		backend.api("/api/mobile/usefultel", (b, form, account) -> {
			if (account != null && account.data.putIfAbsent("usefultel", Boolean.TRUE) == null) {
				for (Map.Entry<String, String> tel : SEED.entrySet()) {
					account.saved("usefultel").putIfAbsent(tel.getKey(), tel.getValue());
				}
			}
			return AccountApi.readOrSave(account, "usefultel", form);
		});
	}

	private static Map<String, String> seed() {
		Map<String, String> seed = new LinkedHashMap<String, String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				ContactApi.class.getResourceAsStream("usefultel.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.startsWith("#") && line.contains("=")) {
					seed.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("usefultel.txt", e);
		}
		return seed;
	}
}
