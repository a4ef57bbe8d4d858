package com.dorlero.libdoyacutils.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding encryption with a public key the server sends as Base64 of its X.509
 * encoding.
 */
public class RSACryptor {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static PublicKey toPublicKey(String base64PublicKey) throws GeneralSecurityException {
        byte[] encoded = Base64.decode(base64PublicKey, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Returns the cipher bytes as Base64 (standard, no line breaks).
     */
    public String encrypt(PublicKey publicKey, String plainText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
