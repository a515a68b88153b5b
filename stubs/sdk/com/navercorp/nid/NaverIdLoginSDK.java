/*
 * Stand-in for the Naver login SDK (not served by any registry here): a sign-in service, not rebuilt.
 * Only the members the app calls. authenticate issues new tokens on the spot, as Naver would once
 * the user signs in, and fails while the SDK has no client id; logout and token deletion drop them.
 */
package com.navercorp.nid;

import android.content.Context;

import com.navercorp.nid.oauth.NidOAuthErrorCode;
import com.navercorp.nid.oauth.NidOAuthLoginState;
import com.navercorp.nid.oauth.OAuthLoginCallback;

import java.util.UUID;

public class NaverIdLoginSDK {
    public static final NaverIdLoginSDK INSTANCE = new NaverIdLoginSDK();

    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private String clientId;
    private String accessToken;
    private String refreshToken;
    private long expiresAt;
    private NidOAuthErrorCode lastErrorCode = NidOAuthErrorCode.NONE;
    private String lastErrorDescription;

    public void initialize(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    public void authenticate(Context context, OAuthLoginCallback callback) {
        if (clientId == null || clientId.isEmpty()) {
            fail(NidOAuthErrorCode.NOT_INITIALIZED, "NaverIdLoginSDK is not initialized", callback);
            return;
        }
        accessToken = UUID.randomUUID().toString();
        refreshToken = UUID.randomUUID().toString();
        expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS;
        lastErrorCode = NidOAuthErrorCode.NONE;
        lastErrorDescription = null;
        callback.onSuccess();
    }

    /** NidOAuthLogin.callDeleteTokenApi 의 서버 쪽 처리. */
    public void deleteToken(OAuthLoginCallback callback) {
        if (accessToken == null) {
            fail(NidOAuthErrorCode.NO_TOKEN, "no token to delete", callback);
            return;
        }
        logout();
        callback.onSuccess();
    }

    private void fail(NidOAuthErrorCode code, String description, OAuthLoginCallback callback) {
        lastErrorCode = code;
        lastErrorDescription = description;
        callback.onFailure(-1, description);
    }

    public void logout() {
        accessToken = null;
        refreshToken = null;
        expiresAt = 0;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getTokenType() {
        return accessToken == null ? null : "bearer";
    }

    public NidOAuthLoginState getState() {
        if (clientId == null) {
            return NidOAuthLoginState.NEED_INIT;
        }
        return accessToken == null ? NidOAuthLoginState.NEED_LOGIN : NidOAuthLoginState.OK;
    }

    public NidOAuthErrorCode getLastErrorCode() {
        return lastErrorCode;
    }

    public String getLastErrorDescription() {
        return lastErrorDescription;
    }
}
