/*
 * Stand-in for the Naver login SDK (not served by any registry here): deletes the SDK's token.
 */
package com.navercorp.nid.oauth;

import com.navercorp.nid.NaverIdLoginSDK;

public class NidOAuthLogin {
    public void callDeleteTokenApi(OAuthLoginCallback callback) {
        NaverIdLoginSDK.INSTANCE.deleteToken(callback);
    }
}
