package com.zenvarex.etong.carnet;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class ByteOperation {

	/**
	 * Writes only the low 8 bits of iSource at destByte. An index outside outbyts is ignored
	 * without error.
	 */
	public static void intToCPPByteArray1(int iSource, byte[] outbyts,
			int destByte) {
		byte byLow = (byte) (iSource & 0xFF);
		try {
			outbyts[destByte] = byLow;
		} catch (Exception e) {
		}
	}

	/**
	 * Big-endian: 0x1234 writes 0x12 then 0x34. If only destByte fits in the array, the high byte
	 * is written and the low byte is dropped without error.
	 */
	public static void intToCPPByteArray2(int iSource, byte[] outbyts,
			int destByte) {
		byte byHigh = (byte) (iSource >> 8 & 0xFF);
		try {
			outbyts[destByte] = byHigh;
			outbyts[destByte + 1] = (byte) (iSource & 0xFF);
		} catch (Exception e) {
		}
	}

	/**
	 * Big-endian 4-byte write, so 0x01020304 gives 01 02 03 04. Bytes past the array end are
	 * skipped, and the ones before them stay written.
	 */
	public static void intToCPPByteArray4(int iSource, byte[] outbyts,
			int destByte) {
		byte byHigh = (byte) (iSource >> 24 & 0xFF);
		try {
			outbyts[destByte] = byHigh; // 最高位,右移24位
			outbyts[destByte + 1] = (byte) (iSource >> 16 & 0xFF); // 次高位,右移16位;
			outbyts[destByte + 2] = (byte) (iSource >> 8 & 0xFF); // 次低位,右移8位
			outbyts[destByte + 3] = (byte) (iSource & 0xFF); // 最低位
		} catch (Exception e) {
		}
	}

	/**
	 * char到byte[] 由高位到低位
	 * 
	 * @param iSource 需要转换为byte数组的char值
	 * @return byte数组
	 */
	public static byte[] parserChar22ByteArray(char iSource) {
		byte[] byt = new byte[2];
		byte byHigh = (byte) (iSource >> 8 & 0xFF);
		try {
			byt[0] = byHigh; // 最高位,右移8位
			byt[1] = (byte) (iSource & 0xFF); // 最低位
		} catch (Exception e) {
		}

		return byt;
	}

	/**
	 * char的最低位到byte[]
	 * 
	 * @param iSource 需要转换为byte数组的char值
	 * @return byte数组
	 */
	public static byte[] parserChar11ByteArray(char iSource) {
		byte[] byt = new byte[1];
		byte byLow = (byte) (iSource & 0xFF);
		try {
			byt[0] = byLow; // 最低位
		} catch (Exception e) {
		}

		return byt;
	}
	/**
	 * string to byteArray, in GBK as parserByteTostring reads it
	 */
	public static byte[] parserStringByteArray(String s) {
		return s.getBytes(Charset.forName("gbk"));
	}
	/**
	 * byte[]转int
	 * 
	 * @param byt 需要转换成int的数组
	 * @return int值
	 */
	public static int parser1ByteToInt(byte[] byt, int offset) {
		int re = 0;
		if (byt.length < offset + 1) {
			return re;
		}
		try {
			re = byt[offset] & 0xFF;
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * Big-endian unsigned 16-bit, 0..65535: bytes 01 02 give 258. Input that is too short returns
	 * 0.
	 */
	public static int parser2ByteToInt(byte[] byt, int offset) {
		int re = 0;
		if (byt.length < offset + 2) {
			return re;
		}
		try {
			re = (byt[offset + 1] & 0xFF) + (byt[offset] & 0xFF) * 256;
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * Big-endian. Int arithmetic wraps, so a first byte of 0x80 or more gives a negative result:
	 * FF FF FF FF gives -1.
	 */
	public static int parser4ByteToInt(byte[] byt, int offset) {
		int re = 0;
		if (byt.length < offset + 4) {
			return re;
		}
		try {
			re = (byt[offset + 3] & 0xFF) + (byt[offset + 2] & 0xFF) * 256
					+ (byt[offset + 1] & 0xFF) * 256 * 256
					+ (byt[offset] & 0xFF) * 256 * 256 * 256;
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * byte[]转char
	 * 
	 * @param byt 需要转换成char的数组
	 * @return char值
	 */
	public static char parser2ByteTochar(byte[] byt, int offset) {
		char re = 0;
		if (byt.length < offset + 2) {
			return re;
		}
		try {
			re = (char) ((byt[offset + 1] & 0xFF) + (byt[offset] & 0xFF) * 256);
		} catch (Exception e) {
		}
		return re;
	}

	public static char parser1ByteTochar(byte[] byt, int offset) {
		char re = 0;
		if (byt.length < offset + 1) {
			return re;
		}
		try {
			re = (char) (byt[offset] & 0xFF);
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * The 2-byte big-endian length counts the prefix itself: 00 05 41 42 43 decodes the 3 GBK
	 * bytes to "ABC". A length of 2 or less gives "", and a length past the array end gives null.
	 */
	public static String parserByteTostring(byte[] byt, int offset)
			throws UnsupportedEncodingException {
		String re = null;
		if (byt == null || byt.length < offset + 2) {
			return re;
		}
		int len = parser2ByteToInt(byt, offset);
		if (len <= 2) {
			re = "";
		} else if (byt.length >= offset + len) {
			byte[] newByte = new byte[len - 2];
			System.arraycopy(byt, offset + 2, newByte, 0, (len - 2));
			re = new String(newByte,"gbk");
		}
		return re;
	}

	/**
	 * Uses the same length-prefixed layout as parserByteTostring. A length of 2 or less gives an
	 * empty array, and a length past the array end gives null.
	 */
	public static byte[] parserByteTobyte(byte[] byt, int offset) {
		byte[] re = null;
		if (byt == null || byt.length < offset + 2) {
			return re;
		}
		int len = parser2ByteToInt(byt, offset);
		if (len <= 2) {
			re = new byte[0];
		} else if (byt.length >= offset + len) {
			re = new byte[len - 2];
			System.arraycopy(byt, offset + 2, re, 0, (len - 2));
		}
		return re;
	}

	/**
	 * Copies len bytes from srcPos into dest in reverse order, so 01 02 03 lands as 03 02 01.
	 * Nothing is copied if either array is null or either range is too short.
	 */
	public static void reverseCopy(byte[] src, int srcPos, byte[] dest, int destPos,
			int len) {
		// 按相反顺序复制len个字节
		if (!(src == null || dest == null 
			|| src.length - srcPos < len || dest.length - destPos < len)) {

			for (int i = srcPos + len - 1; i >= srcPos; i--) {
				dest[destPos] = src[i];
				destPos++;
			}

		}
	}

	/**
	 * 把字节数组src的前len个字节交换顺序
	 */
	public static void reverse(byte[] src) {
		if (src == null) {
			return;
		}
		int len = src.length;
		if (len <= 0) {
			return;
		}
		for (int i = 0; i < len / 2; i++) {
			byte temp = src[i];
			src[i] = src[len - i - 1];
			src[len - i - 1] = temp;
		}
	}
}
