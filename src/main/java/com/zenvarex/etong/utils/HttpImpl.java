/*
 * HTTP POST helpers for talking to the server. httpPost builds a URL-encoded form body, and
 * fileUpload builds a multipart body with text fields and one file. Both hand the finished bytes
 * to post, which sends them with a fixed length and reads the reply through readResponse. Any
 * exception or non-200 status becomes Constants.RET_NETWORK_ERROR, so callers check for that
 * single value.
 */
package com.zenvarex.etong.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 与服务器通信的HTTP工具
 * 两个方法都返回服务器返回的内容（UTF-8），任何失败都返回 Constants.RET_NETWORK_ERROR，从不返回null。
 */
public class HttpImpl {
	private static final String TAG = "=== HttpImpl ===";

	/**
	 * In milliseconds: connecting and each read may take up to 15 seconds before a timeout
	 * exception, which callers see as the network-error result.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 15000;
	private static final String CHARSET = "UTF-8";

	private HttpImpl() {
	}

	/**
	 * 以表单方式（application/x-www-form-urlencoded，UTF-8）提交参数
	 * @param url 地址
	 * @param params 参数，值为null时按空串发送
	 * @return 服务器返回的内容，失败时为 "network error"
	 */
	public static String httpPost(String url, HashMap<String, String> params) {
		Log.d(TAG, "httpPost() >>>>> " + url);
		try {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				// HashMap iteration has no fixed order, so the field order in the body may differ
				// between calls. '&' goes only between pairs; for example, {token=a b} gives
				// "token=a+b".
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// Entries with a null key are skipped. A null value is sent as an empty value,
					// for example "tel1=".
					if (entry.getKey() == null) {
						continue;
					}
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(entry.getKey(), CHARSET));
					sb.append('=');
					sb.append(URLEncoder.encode(notNull(entry.getValue()), CHARSET));
				}
			}
			return post(url, "application/x-www-form-urlencoded; charset=UTF-8",
					sb.toString().getBytes(CHARSET));
		} catch (Exception e) {
			// Every exception lands here, including encoding, malformed URL and I/O errors.
			Log.d(TAG, "httpPost() >>>>> " + e);
			return Constants.RET_NETWORK_ERROR;
		}
	}

	/**
	 * 以 multipart/form-data 方式提交参数和一个文件（字段名 file）
	 * @param url 地址
	 * @param params 参数，值为null时按空串发送
	 * @param file 要上传的文件
	 * @return 服务器返回的内容，失败时为 "network error"
	 */
	public static String fileUpload(String url, HashMap<String, String> params, File file) {
		Log.d(TAG, "fileUpload() >>>>> " + url);
		InputStream fis = null;
		try {
			// The boundary includes the current time in milliseconds. The same string opens each
			// part and, with two trailing dashes, closes the body.
			String boundary = "----ETongBoundary" + System.currentTimeMillis();
			String lineEnd = "\r\n";

			// 整个请求体先写入内存（上传的是小图片），再按固定长度发送
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (entry.getKey() == null) {
						continue;
					}
					StringBuilder part = new StringBuilder();
					part.append("--").append(boundary).append(lineEnd);
					part.append("Content-Disposition: form-data; name=\"")
							.append(entry.getKey()).append("\"").append(lineEnd);
					part.append("Content-Type: text/plain; charset=UTF-8").append(lineEnd);
					part.append(lineEnd);
					// Each text part ends with CRLF before the next boundary line.
					part.append(notNull(entry.getValue())).append(lineEnd);
					bos.write(part.toString().getBytes(CHARSET));
				}
			}

			if (file != null) {
				StringBuilder head = new StringBuilder();
				head.append("--").append(boundary).append(lineEnd);
				head.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
						.append(file.getName()).append("\"").append(lineEnd);
				head.append("Content-Type: application/octet-stream").append(lineEnd);
				head.append(lineEnd);
				bos.write(head.toString().getBytes(CHARSET));

				// Opened only after the part header is written. The finally block closes it even
				// when reading or sending fails.
				fis = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = fis.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				// The CRLF after the file bytes separates them from the closing boundary.
				bos.write(lineEnd.getBytes(CHARSET));
			}
			bos.write(("--" + boundary + "--" + lineEnd).getBytes(CHARSET));
			return post(url, "multipart/form-data; boundary=" + boundary, bos.toByteArray());
		} catch (Exception e) {
			Log.d(TAG, "fileUpload() >>>>> " + e);
			return Constants.RET_NETWORK_ERROR;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 发送请求体，响应码不是200时返回 "network error"
	 */
	private static String post(String url, String contentType, byte[] body) throws IOException {
		// 普通的 openConnection，JVM 的 http(s).proxyHost/http(s).proxyPort 设置对它有效
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept-Charset", CHARSET);
			conn.setRequestProperty("Content-Type", contentType);
			// The exact byte count is declared up front, which is why both callers build the whole
			// body before calling post. Writing a different number of bytes makes the stream
			// throw.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
			} finally {
				// The output stream is closed before the response is read, which completes the
				// request body.
				os.close();
			}
			return readResponse(conn);
		} finally {
			// Runs after the response is read or an exception occurs, so each request releases its
			// connection.
			conn.disconnect();
		}
	}

	private static String readResponse(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any status other than 200, redirects included, gives the same result as a network
		// failure, so callers cannot tell the two apart.
		if (code != HttpURLConnection.HTTP_OK) {
			Log.d(TAG, "readResponse() >>>>> code = " + code);
			return Constants.RET_NETWORK_ERROR;
		}
		InputStream is = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// The reply is decoded as UTF-8 whatever charset the server names.
			return new String(bos.toByteArray(), CHARSET);
		} finally {
			is.close();
		}
	}

	private static String notNull(String value) {
		return value == null ? "" : value;
	}
}
