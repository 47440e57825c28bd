/*
 * Part of the car-service backend stand-in (see CarBackend): reads a multipart/form-data body.
 * Plain fields come back as form fields; each file is kept by the backend under
 * /data/uploads/<n>_<file name>, and its field holds that path.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class Multipart {

	private static final AtomicInteger counter = new AtomicInteger(1);

	static Map<String, String> parse(byte[] body, String contentType, CarBackend backend, String path) {
		Map<String, String> form = new HashMap<String, String>();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2; // CRLF after the boundary
			int next = indexOf(body, delimiter, partStart);
			if (next < 0 || partStart >= body.length) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // CRLF before the boundary
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName == null) {
				form.put(name, new String(content, StandardCharsets.UTF_8));
			} else {
				String stored = "/data/uploads/" + counter.getAndIncrement() + "_" + fileName;
				backend.file(stored, content);
				form.put(name, stored);
			}
			start = next;
		}
		return form;
	}

	private static String attribute(String headers, String name) {
		String key = " " + name + "=\"";
		int i = headers.indexOf(key);
		if (i < 0) {
			return null;
		}
		return headers.substring(i + key.length(), headers.indexOf('"', i + key.length()));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
