/*
 * Stand-in for the Kakao SDK (not served by any registry here): the key hash is the Base64 of the
 * SHA-1 of the app's signing certificates, as Kakao's developer console asks for it.
 */
package com.kakao.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

public class Utility {
    public static final Utility INSTANCE = new Utility();

    public String getKeyHash(Context context) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    md.update(signature.toByteArray());
                }
            }
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
