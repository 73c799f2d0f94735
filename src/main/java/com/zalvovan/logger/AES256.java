/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. It uses one process-wide
 * key, set through setSecretKey, and a fixed 16-byte IV that both directions share. encode returns
 * the ciphertext as Base64 text and decode reverses that. Both methods return null on any failure
 * instead of throwing.
 */
package com.zalvovan.logger;

import android.util.Base64;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 {

	private static final byte[] ivBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static String secretKey = "";
	
	public static void setSecretKey(String key) {
		if(key == null || key.isEmpty()) {
			return;
		}
		// Keys are normalised to 32 characters. A shorter key is repeated and then cut: a
		// 10-character key is appended 32/10+1 = 4 times to make 40 characters, and the first 32
		// are kept. A longer key is truncated. A null or empty key leaves the previous key in
		// place.
		if(key.length() == 32) {
			secretKey = key;
		}
		else {
			if(key.length() < 32) {
				StringBuilder builder = new StringBuilder();
				int repeatCount = 32 / key.length();
				for(int i = 0; i < repeatCount + 1; i++) {
					builder.append(key);
				}
				key = builder.toString();
			}
			secretKey = key.substring(0, 32);
		}
	}
	
	public static String encode(String text) {
		try {
			byte[] textBytes = text.getBytes("UTF-8");
			AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			
			return Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
			
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String decode(String text) {
		try {
			byte[] textBytes = Base64.decode(text, Base64.DEFAULT);
			AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

			byte[] decodedBytes = cipher.doFinal(textBytes);
			
			return new String(decodedBytes, "UTF-8");
			
		} catch (Exception e) {
			return null;
		}
	}
	
}
