/*
 * Wraps a session's cipher settings so strings can be encrypted and decrypted. Both directions go
 * through crypt, which decodes the hex key on each call and picks RC4 or AES by type. Every
 * failure, from bad Base64 to a wrong key or padding, is logged and becomes null.
 */
package net.zalvovan;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A session cipher key (com.zalvovan.Cipher) that also encrypts and decrypts: RC4 with the 40-bit key, or AES-128-CBC
 * with the key and IV, all given in hex. Ciphertext travels as Base64; a text that does not decrypt gives null.
 */
public class Cipher extends com.zalvovan.Cipher {
	private static final String TAG = "Cipher";

	/**
	 * Copies the type, key and IV from the given cipher, so those same values gain encrypt and
	 * decrypt.
	 */
	Cipher(com.zalvovan.Cipher c) {
		super(c.getType(), c.getSecretKey(), c.getAESInitialVector());
	}

	public String encrypt(String cleartext) {
		byte[] out = crypt(true, cleartext.getBytes(StandardCharsets.UTF_8));
		return out == null ? null : Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String decrypt(String encrypted) {
		try {
			// Malformed Base64 makes decode throw IllegalArgumentException, which is answered with
			// null below.
			byte[] out = crypt(false, Base64.decode(encrypted, Base64.NO_WRAP));
			return out == null ? null : new String(out, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "decrypt : " + e);
			return null;
		}
	}

	private byte[] crypt(boolean encrypt, byte[] in) {
		byte[] key = hex(getSecretKey());
		// RC4 XORs the input with a keystream, so one call both encrypts and decrypts and the
		// encrypt flag is not used.
		if (getType() == com.zalvovan.CipherType.RC4_40) {
			return rc4(key, in);
		}
		try {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, "AES"), new IvParameterSpec(hex(getAESInitialVector())));
			return c.doFinal(in);
		} catch (GeneralSecurityException e) {
			Log.w(TAG, (encrypt ? "encrypt : " : "decrypt : ") + e);
			return null;
		}
	}

	private static byte[] rc4(byte[] key, byte[] in) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			// The & 255 keeps j within 0 to 255 and reads each key byte unsigned, so byte -1
			// counts as 255. i % key.length repeats a 5-byte key every 5 steps.
			j = (j + s[i] + (key[i % key.length] & 255)) & 255;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[in.length];
		for (int k = 0, i = 0, j = 0; k < in.length; k++) {
			i = (i + 1) & 255;
			j = (j + s[i]) & 255;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[k] = (byte) (in[k] ^ s[(s[i] + s[j]) & 255]);
		}
		return out;
	}

	private static byte[] hex(String s) {
		// Each byte takes two hex digits, so "0aff" gives {10, -1}. An odd trailing digit is
		// dropped.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
