/*
 * Static helpers for the app store requests: an MD5 hex digest of a string's UTF-8 bytes, UTF-8
 * URL encoding, and date parsing by pattern. Each helper handles null input and checked exceptions
 * itself, logging them and returning a fallback rather than throwing.
 */
package com.zenvarex.etong.store;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 应用商店接口用到的小工具
 */
public class Util {
	private static final String TAG = "=== Util ===";

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private Util() {
	}

	/**
	 * 字符串（UTF-8）的MD5，小写十六进制
	 */
	public static String getMD5String(String str) {
		// Null is hashed as the empty string, so null and "" give the same digest.
		if (str == null) {
			str = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The mask after the shift removes Java's sign extension. Byte 0xAB is -85, -85 >>
				// 4 is -6, and -6 & 0x0f is 10, giving 'a'; the low nibble 11 gives 'b'.
				out[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "getMD5String() >>>>> " + e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "getMD5String() >>>>> " + e);
		}
		// Reached only if MD5 or UTF-8 is unavailable; callers then get an empty string instead of
		// a digest.
		return "";
	}

	/**
	 * URL编码（UTF-8），null 按空串处理
	 */
	public static String encodeString(String str) {
		if (str == null) {
			return "";
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "encodeString() >>>>> " + e);
			// On failure the text is returned unencoded.
			return str;
		}
	}

	/**
	 * 按格式解析时间，失败时返回 null
	 */
	public static Date parseDate(String text, String pattern) {
		if (text == null || pattern == null) {
			return null;
		}
		try {
			// A new formatter is made on each call, so no formatter instance is shared between
			// calls or threads. An invalid pattern throws IllegalArgumentException, which is
			// caught below.
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			Log.d(TAG, "parseDate() >>>>> " + e);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "parseDate() >>>>> " + e);
		}
		return null;
	}
}
