/*
 * Encrypts and decrypts strings with DES in CBC mode and PKCS5 padding, exchanging ciphertext as
 * Base64 text. Both directions take the same string key and use its bytes as both key and IV, so
 * text from encryptDES only comes back through decryptDES with the same key.
 */
package com.baidu.aip.fl.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
    public static String decryptDES(String crypt, String key) throws Exception {

        // The key bytes double as the IV, and DES/CBC needs an 8-byte IV, so a key whose bytes are
        // not exactly 8 long makes cipher.init throw.
        IvParameterSpec iv = new IvParameterSpec(key.getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        byte[] decryptCipher = cipher.doFinal(Base64.decode(crypt.toCharArray()));
        // The plaintext bytes become a String with the platform default charset.
        return new String(decryptCipher);
    }

    public static String encryptDES(String str, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // DESKeySpec reads the first 8 bytes of the UTF-8 key and throws InvalidKeyException if
        // fewer are present.
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(key.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        byte[] result = cipher.doFinal(str.getBytes("UTF-8"));
        return new String(Base64.encode(result));
    }
}
