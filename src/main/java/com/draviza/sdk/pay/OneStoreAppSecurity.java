/*
 * Keeps the ONE store public key for the whole process and checks purchase signatures with it. Any
 * missing input, or any decoding or crypto error, gives false.
 */
package com.draviza.sdk.pay;

import android.util.Base64;

import com.draviza.sdk.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Holds the app's ONE store public key (Base64 X.509) and checks purchase signatures with it.
 */
public class OneStoreAppSecurity {
    /**
     * Static, so a key set once applies to every later check until it is replaced.
     */
    private static String publicKey;

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    /** True only when signature is the store's SHA512withRSA signature (Base64) of signedData. */
    public static boolean verifyPurchase(String signedData, String signature) {
        // With no key set, or a missing data or signature, the check fails without throwing.
        if (publicKey == null || signedData == null || signature == null) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA512withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.INSTANCE.e("ONE store signature check failed: " + e);
            return false;
        }
    }
}
