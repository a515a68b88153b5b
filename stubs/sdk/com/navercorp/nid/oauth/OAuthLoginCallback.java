/*
 * Stand-in for the Naver login SDK (not served by any registry here): the login result callback.
 */
package com.navercorp.nid.oauth;

public interface OAuthLoginCallback {
    void onSuccess();

    void onFailure(int httpStatus, String message);

    void onError(int errorCode, String message);
}
