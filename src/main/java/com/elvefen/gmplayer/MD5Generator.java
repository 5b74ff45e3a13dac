package com.elvefen.gmplayer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MD5Generator {
	public static String Generate(String str) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		// Uses the platform default charset, and every encoded byte reaches the digest.
		md.update(str.getBytes());
		String md5 = new BigInteger(1, md.digest()).toString(16);
		// BigInteger drops leading zeros, so the hex string is left-padded to the full 32 digits
		// of a 128-bit digest.
		while (md5.length() < 32)
			md5 = "0" + md5;
		return md5;
	}
}
