/*
 * Computes a file's MD5 as an uppercase hex string, reading in 1 KB chunks; any failure, such as a
 * missing file, prints "error" and returns null. toHexString is public and writes two uppercase
 * digits per byte, high nibble first.
 */
package com.cl253.smssdk.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
		  // e.g. byte 0xA7 (-89) masks to 0xA0, shifts to 10 and gives "A", then "7".
		  sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
		  sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Same steps as UpdateHelper.fileMd5; any readable file, empty ones included, yields 32
	 * characters.
	 */
	public static String md5sum(String filename) {
		InputStream fis;
		byte[] buffer = new byte[1024];
		int len;
		try {
		  fis = new FileInputStream(filename);
		  MessageDigest digest = MessageDigest.getInstance("MD5");
		  while ((len = fis.read(buffer)) > 0) {
		    digest.update(buffer, 0, len);
		  }
		  fis.close();
		  return toHexString(digest.digest());
		} catch (Exception e) {
		  System.out.println("error");
		  return null;
		}
	}
}
