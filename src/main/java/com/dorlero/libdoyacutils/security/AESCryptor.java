/*
 * Turns text into the Base64 IV-plus-cipher form and back. encrypt draws a fresh IV on each call,
 * so the same plain text gives different output every time. decrypt takes the IV back from the
 * first 16 decoded bytes. Cipher and decoding failures, and the too-short check, all reach the
 * caller as AESCryptorException, so callers catch one checked type.
 */
package com.dorlero.libdoyacutils.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key shared with the server. The text form is Base64 (standard, no
 * line breaks) of a random 16-byte IV followed by the cipher bytes.
 */
public class AESCryptor {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY = "gawehaja-aes-key";
    /**
     * AES works in 16-byte blocks, and CBC needs an IV exactly one block long.
     */
    private static final int IV_LENGTH = 16;

    public static class AESCryptorException extends Exception {
        public AESCryptorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The key is built once per instance from the UTF-8 bytes of KEY. If that byte length is not
     * one AES accepts, cipher.init throws, and the exception is reported as AESCryptorException.
     */
    private final SecretKeySpec mKey = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");

    public String encrypt(String plainText) throws AESCryptorException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV per message means equal plain texts never share a cipher text.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // Worked example: 5 bytes of plain text pad to one 16-byte block. The IV and that
            // block make 32 bytes, which encode to 44 Base64 characters.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new AESCryptorException("암호화 실패", e);
        }
    }

    public String decrypt(String encryptedText) throws AESCryptorException {
        try {
            // DEFAULT decoding also accepts line breaks, so both NO_WRAP text and wrapped text
            // decode.
            byte[] data = Base64.decode(encryptedText, Base64.DEFAULT);
            // A valid text holds the IV plus at least one padded block, so at least 32 bytes. This
            // exception is not caught by the catch below; it leaves the method unchanged, with a
            // null cause.
            if (data.length <= IV_LENGTH) {
                throw new AESCryptorException("암호문이 너무 짧습니다. length=" + data.length, null);
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
            // doFinal also strips the padding. A wrong key or damaged bytes usually fail here with
            // a padding error, which is caught below.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException: the text is not Base64.
            throw new AESCryptorException("복호화 실패", e);
        }
    }
}
