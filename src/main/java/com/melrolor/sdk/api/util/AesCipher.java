package com.melrolor.sdk.api.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 for the values the SDK keeps encrypted: the key is the 16-character key given,
 * the IV is the MD5 of the app's package name, and the cipher text is Base64 without line breaks.
 */
public class AesCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** The app's package name; set once the SDK starts, and needed to encrypt or decrypt. */
    public static String packageName;

    /** Base64 cipher text of plain, or null when it can't be encrypted. */
    public static String encrypt(String key, String plain) {
        try {
            Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, key);
            // A null plain throws here and is caught like any other failure, giving null.
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            SdkLogger.warn("AesCipher encrypt failed: " + e);
            return null;
        }
    }

    /** The plain text of a Base64 cipher text, or null when it can't be decrypted. */
    public static String decrypt(String key, String cipherText) {
        try {
            Cipher cipher = newCipher(Cipher.DECRYPT_MODE, key);
            // A wrong key or altered text usually fails the padding check and gives null. It can
            // also decode to garbled text.
            byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            SdkLogger.warn("AesCipher decrypt failed: " + e);
            return null;
        }
    }

    private static Cipher newCipher(int mode, String key) throws Exception {
        if (packageName == null) {
            throw new IllegalStateException("packageName not set");
        }
        // MD5 yields 16 bytes, the IV length AES-CBC needs. The IV is fixed per app, so the same
        // key and plain text always give the same cipher text.
        byte[] iv = MessageDigest.getInstance("MD5").digest(packageName.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key's UTF-8 bytes must be 16, 24 or 32 long, or init throws and the caller gets
        // null.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
