package com.solteno.model;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts credentials for servers that take them Rijndael (AES, CBC, PKCS5/7 padding) encrypted
 * and Base64 encoded. Used only when AppSettings.getEnableRijndaelEncryption() is true.
 */
public class RijndaelHelper {

    // Key and IV shared with such a server. The helper is static, so it cannot read them from
    // resources.
    private static final String mKey = "r7Kq2Vx9Lm4Tz8Wb";
    private static final String mIv = "H3n6Pd1Sj5Yc0Fg2";

    public static String Encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(mKey.getBytes("UTF-8"), "AES"),
                    new IvParameterSpec(mIv.getBytes("UTF-8")));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }
}
