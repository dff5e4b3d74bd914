/*
 * Encrypts a string with Triple DES in CBC mode with PKCS5 padding and returns the ciphertext as
 * Base64. Each step catches its checked exception, prints it and continues. A failed step
 * therefore leaves a null that makes a later step throw, or leaves an empty result array that
 * encodes to an empty string.
 */
package com.up72.childrendub.utils;

import com.up72.library.utils.security.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 工具类
 */
public class Utils {

    /**
     * The IV string is 8 characters, which gives the 8-byte IV the 64-bit block size of DESede CBC
     * requires.
     */
    private static final String iv = "D076D35C";
    private static final String encoding = "utf-8";

    /**
     * 3des加密
     *
     * @param plainText 普通文本
     */
    public static String des3Encrypt(String plainText) {
        String secretKey = "REPLACE_WITH_24_BYTE_KEY";
        DESedeKeySpec spec = null;
        try {
            // DESedeKeySpec uses the first 24 bytes of the key and throws InvalidKeyException when
            // fewer are given. The key bytes come from the platform default charset.
            spec = new DESedeKeySpec(secretKey.getBytes());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        SecretKeyFactory secretKeyFactory = null;
        try {
            secretKeyFactory = SecretKeyFactory.getInstance("DESede");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Key deskey = null;
        try {
            deskey = secretKeyFactory.generateSecret(spec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        // A fixed IV makes equal plaintexts encrypt to equal ciphertexts, so outputs can be
        // compared for equality.
        IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
        try {
            cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] encryptData = new byte[0];
        try {
            // The plaintext is encoded as UTF-8 explicitly. A null plainText throws here, since
            // only checked exceptions are caught.
            encryptData = cipher.doFinal(plainText.getBytes(encoding));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encode(encryptData);
    }

}
