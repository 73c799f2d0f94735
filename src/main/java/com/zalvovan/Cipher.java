package com.zalvovan;

/**
 * A session cipher key from the sign-in's cipherKeyList; the IV is set for AES only.
 */
public class Cipher {
    private final CipherType type;
    private final String secretKey;
    private final String aesInitialVector;

    public Cipher(CipherType type, String secretKey, String aesInitialVector) {
        this.type = type;
        this.secretKey = secretKey;
        this.aesInitialVector = aesInitialVector;
    }

    public CipherType getType() { return type; }
    public String getSecretKey() { return secretKey; }
    /**
     * Null when the type is RC4_40, which carries no initial vector.
     */
    public String getAESInitialVector() { return aesInitialVector; }
}
