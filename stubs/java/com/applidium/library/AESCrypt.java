/*
 * Stand-in for com.applidium.library.AESCrypt, a library no package registry serves. Written for
 * this project: only the members the app calls (constructor, encrypt and decrypt).
 * Scheme: key = SHA-256 of the password's UTF-8 bytes (256-bit AES key), AES/CBC/PKCS5Padding
 * (the same as PKCS7 for AES) with an all-zero 16-byte IV, plain text encoded as UTF-8, result
 * encoded with android.util.Base64.NO_WRAP (standard alphabet, padded, no line breaks).
 */
package com.applidium.library;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final SecretKeySpec mKey;

    public AESCrypt(String password) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        mKey = new SecretKeySpec(digest.digest(password.getBytes(UTF_8)), "AES");
    }

    public String encrypt(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(new byte[16]));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String decrypt(String base64Text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(new byte[16]));
        return new String(cipher.doFinal(Base64.decode(base64Text, Base64.NO_WRAP)), UTF_8);
    }
}
