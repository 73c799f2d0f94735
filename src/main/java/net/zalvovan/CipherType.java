/*
 * The two cipher kinds: 40-bit RC4 and AES-128 in CBC mode.
 */
package net.zalvovan;

public enum CipherType {
	RC4_40, AES_128_CBC
}
