/*
 * Stand-in for the Kakao SDK (not served by any registry here): a sign-in service, not rebuilt.
 * Only the members the app calls. Keeps the app key that UserApiClient's logins require.
 */
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    public static String appKey;

    public static void init(Context context, String appKey) {
        KakaoSdk.appKey = appKey;
    }
}
