package com.lorririx.utils;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/** 11位、以1开头的手机号 */
	public static boolean isPhoneNumber(String str) {
		return str != null && str.matches("1\\d{10}");
	}

	/** http或https地址 */
	public static boolean isURL(String str) {
		return str != null && str.matches("(?i)https?://[^\\s/?#]+\\S*");
	}

	public static String bytesToHexString(byte[] src) {
		if (src == null || src.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 不是十六进制字符串时返回null
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (isEmpty(hex) || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			bytes[i] = (byte) (high * 16 + low);
		}
		return bytes;
	}
}
