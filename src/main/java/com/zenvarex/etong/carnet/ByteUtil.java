package com.zenvarex.etong.carnet;

import java.io.UnsupportedEncodingException;

public class ByteUtil
{
	/**
	 * Returns the signed value, -128..127, so 0xFF gives -1.
	 */
	public static int byte2int(byte n)
	{
		return n;
	}

	/**
	 * Keeps only the low 8 bits: 0x1FF gives 0xFF, which is -1 as a byte.
	 */
	public static byte int2byte(int n)
	{
		return (byte) (n & 0xFF);
	}

	/**
	 * byte[]转int
	 * 
	 * @param data 需要转换成int的数组
	 * @return int值
	 */
	public static int parser2ByteToInt(byte[] data, int firstByte) {
		int re = 0;
		if (data.length < firstByte + 2) {
			return re;
		}
		try {
			re = (data[firstByte + 1] & 0xFF) + (data[firstByte] & 0xFF) * 256;
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * int到byte[] 由高位到低位
	 * 
	 * @param iSource 需要转换为byte数组的整型值
	 * @return byte数组
	 */
	public static byte[] intToCPPByteArray2(int iSource) {
		byte[] result = new byte[2];
		byte byHigh = (byte) (iSource >> 8 & 0xFF);
		try {
			result[0] = byHigh; // 高位,右移8位
			result[1] = (byte) (iSource & 0xFF); // 最低位
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * byte[]转int
	 * 
	 * @param byt 需要转换成int的数组
	 * @return int值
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
	 * int到byte[] 由高位到低位
	 * 
	 * @param iSource 需要转换为byte数组的整型值
	 * @return byte数组
	 */
	public static byte[] intToCPPByteArray4(int iSource) {
		byte[] result = new byte[4];
		byte byHigh = (byte) (iSource >> 24 & 0xFF);
		try {
			result[0] = byHigh; // 最高位,右移24位
			result[1] = (byte) (iSource >> 16 & 0xFF); // 次高位,右移16位;
			result[2] = (byte) (iSource >> 8 & 0xFF); // 次低位,右移8位
			result[3] = (byte) (iSource & 0xFF); // 最低位
		} catch (Exception e) {
		}
		return result;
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
	 * char到byte[] 由高位到低位
	 * 
	 * @param iSource 需要转换为byte数组的char值
	 * @return byte数组
	 */
	public static byte[] parserChar22ByteArray(char iSource) {
		byte[] byt = new byte[2];
		byte byHigh = (byte) (iSource >>  8 & 0xFF);
		try {
			byt[0] = byHigh; // 最高位,右移8位
			byt[1] = (byte) (iSource & 0xFF);// 最低位
		} catch (Exception e) {
		}
		return byt;
	}
	
	/**
	 * Keeps only the low 8 bits of the char.
	 */
	public static byte char2byte(char n)
	{
		return (byte)n;
	}

	/**
	 * Here len is the exact byte count with no length prefix, and the bytes are decoded as GBK.
	 * Returns null when offset + len runs past the end.
	 */
	public static String parserByteTostring(byte[] byt, int offset,int len)
			throws UnsupportedEncodingException {
		String re = null;
		if (byt == null || byt.length < offset +len) {
			return re;
		}
			byte[] newByte = new byte[len];
			System.arraycopy(byt, offset, newByte, 0, (len));
			re = new String(newByte, "gbk");
		return re;
	}
	
	/**
	 * 把字节数组byt从offset位截取len长度
	 */
	public static byte[] parserByteTobyte(byte[] byt, int offset,int len) {
		byte[] re = null;
		if (byt == null || byt.length < offset + len) {
			return re;
		}
			re = new byte[len];
			System.arraycopy(byt, offset, re, 0, (len));
		return re;
	}
	/**
	 * 
	 * 
	 * 把字节数组src的前len个字节交换顺序
	 */
	public static void reverse(byte[] src) {
		int len = 0;
		if (src == null) {
			return;
		}
		len = src.length;
		if (len <= 0) {
			return;
		}
		for (int i=0; i < len / 2; i++) {
			byte temp;
			temp=src[i];
			src[i]=src[len - i - 1];
			src[len - i - 1] = temp;
		}
	}

}
