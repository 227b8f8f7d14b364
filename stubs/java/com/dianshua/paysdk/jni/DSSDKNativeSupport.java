package com.dianshua.paysdk.jni;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SDK's native library (libdssdk, a device binary that cannot be had here). It
 * keeps the environment flag and decrypts a reply's content: AES/ECB/PKCS5Padding under the
 * Base64 key, the content being Base64 of the cipher text, as the payment server stand-in writes.
 */
public final class DSSDKNativeSupport {
    private static final DSSDKNativeSupport instance = new DSSDKNativeSupport();
    private int environmentFlag = -1;

    private DSSDKNativeSupport() {
    }

    public static DSSDKNativeSupport getInstance() {
        return instance;
    }

    public void setEnvironmentFlag(int flag) {
        environmentFlag = flag;
    }

    /** The plain text, or "" when the content does not decrypt under the key. */
    public String getDecryptContent(String aesKey, String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(aesKey, Base64.DEFAULT), "AES"));
            return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
