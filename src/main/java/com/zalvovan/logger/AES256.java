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
		if(key.length() == 32) {
			secretKey = key;
		}
		else {
			if(key.length() < 32) {
				StringBuilder builder = new StringBuilder();
				int tryCount = 32 / key.length();
				for(int i = 0; i < tryCount + 1; i++) {
					builder.append(key);
				}
				key = builder.toString();
			}
			secretKey = key.substring(0, 32);
		}
	}
	
	public static String encode(String text) {
		try {
			byte[] textBytes;
			textBytes = text.getBytes("UTF-8");
			AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			SecretKeySpec newKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
			cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
			
			String encoding = Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
						
			return encoding;
			
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String decode(String text) {
		try {
			byte[] textBytes = Base64.decode(text, Base64.DEFAULT);
			AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			SecretKeySpec newKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
			cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

			byte[] decodedBytes = cipher.doFinal(textBytes);
			
			String str = new String(decodedBytes, "UTF-8");
			return str;
			
		} catch (Exception e) {
			return null;
		}
	}
	
}
