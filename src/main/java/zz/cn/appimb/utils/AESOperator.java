/*
 * Encrypts a timestamp into the Key form parameter; a 16-character ASCII key means AES-128. A
 * 13-digit millisecond value pads to one 16-byte block, so the result is 24 Base64 characters.
 */
package zz.cn.appimb.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 生成请求参数Key：当前时间毫秒数经AES/ECB/PKCS5Padding加密后Base64编码
 */
public class AESOperator {
    private static final String KEY = "zzcnappimb201909";
    private static AESOperator instance = null;

    public static synchronized AESOperator getInstance() {
        if (instance == null) {
            instance = new AESOperator();
        }
        return instance;
    }

    public String encrypt() {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"));
            byte[] data = cipher.doFinal(String.valueOf(System.currentTimeMillis()).getBytes("UTF-8"));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure yields an empty string instead of an exception.
            return "";
        }
    }
}
