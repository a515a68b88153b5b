/*
 * Stand-in for the Kakao SDK (not served by any registry here): a sign-in service, not rebuilt.
 * A login issues a new token on the spot, as Kakao would once the user signs in; logout and
 * unlink drop it, and fail when nobody is logged in.
 */
package com.kakao.sdk.user;

import android.content.Context;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static final UserApiClient instance = new UserApiClient();
    private OAuthToken token;

    public static UserApiClient getInstance() {
        return instance;
    }

    // 카카오톡 앱이 설치되어 있으면 카카오톡으로 로그인할 수 있다
    public boolean isKakaoTalkLoginAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage("com.kakao.talk") != null;
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void logout(Function1<? super Throwable, Unit> callback) {
        callback.invoke(dropToken());
    }

    public void unlink(Function1<? super Throwable, Unit> callback) {
        callback.invoke(dropToken());
    }

    private void login(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        if (KakaoSdk.appKey == null || KakaoSdk.appKey.isEmpty()) {
            callback.invoke(null, new IllegalStateException("KakaoSdk is not initialized"));
            return;
        }
        token = new OAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        callback.invoke(token, null);
    }

    private Throwable dropToken() {
        if (token == null) {
            return new IllegalStateException("not logged in");
        }
        token = null;
        return null;
    }
}
