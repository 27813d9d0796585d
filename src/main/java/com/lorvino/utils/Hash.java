/*
 * Hashes strings in three ways. md5 returns the MD5 digest as lowercase hex over the
 * platform-default charset bytes, or "" if MD5 is unavailable. crc32 returns the CRC-32 of the
 * UTF-8 bytes as a long from 0 to 2^32−1. Short returns the same CRC as hex.
 */
package com.lorvino.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {
	   final public static String md5(String s) {
		    String result = "";
			try {
				MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			    digest.update(s.getBytes());
			    byte messageDigest[] = digest.digest();
			    StringBuilder hexString = new StringBuilder();
			    for (byte aMessageDigest : messageDigest) {
			        String h = Integer.toHexString(0xFF & aMessageDigest);
			        // Pads each byte to two digits, e.g. 0x0a gives "a", then "0a", so the result
			        // is always 32 characters.
			        while (h.length() < 2)
			            h = "0" + h;
			        hexString.append(h);
			    }
			    result = hexString.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return result;
		}
	   
	   final public static long crc32(String str) {
		   byte b[] = str.getBytes(java.nio.charset.Charset.forName("UTF-8"));
		   java.util.zip.CRC32 hasher = new java.util.zip.CRC32();
		   hasher.update(b);
		   return hasher.getValue();
	   }
	   
	   final public static String Short(String str) {
		   byte b[] = str.getBytes(java.nio.charset.Charset.forName("UTF-8"));
		   java.util.zip.CRC32 hasher = new java.util.zip.CRC32();
		   hasher.update(b);
		   // No zero padding: a CRC of 0x0000abcd gives "abcd", so lengths vary from 1 to 8.
		   return Long.toHexString(hasher.getValue());
	   }
}
