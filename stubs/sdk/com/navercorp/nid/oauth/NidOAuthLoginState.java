/*
 * Stand-in for the Naver login SDK (not served by any registry here): the login state.
 */
package com.navercorp.nid.oauth;

public enum NidOAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    OK
}
