/*
 * Turns a string into the lowercase hex form of its MD5 digest, 32 characters long, using the
 * platform default charset for the bytes.
 */
package com.syvivo.expense.internet.http.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** PasswordEncrypter class. This class contains a static encrypt() method that uses the MD5 algorithm 
 *
 */
public class PasswordEncrypter{
	
	private static final String MD5 = "MD5";
	
	public static String encrypt(String plaintext)
		throws NoSuchAlgorithmException{
		MessageDigest messageDigest = MessageDigest.getInstance(MD5);
		messageDigest.update(plaintext.getBytes());
		byte[] messagedigestValue = messageDigest.digest();
		StringBuilder hexString = new StringBuilder();
		int byteValue;
		for (int i = 0; i < messagedigestValue.length; i++) {
			byteValue = messagedigestValue[i] & 0xff;
			// Bytes below 16 get a leading zero, so every byte takes two digits: 0x0a becomes 0a,
			// not a.
			if (byteValue < 16) {
				hexString.append('0');
			}
			hexString.append(Integer.toHexString(byteValue));
		}
		return hexString.toString();
	}
}
