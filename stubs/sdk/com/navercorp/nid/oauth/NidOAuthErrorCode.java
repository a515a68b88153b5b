/*
 * Stand-in for the Naver login SDK (not served by any registry here): the last error's code.
 */
package com.navercorp.nid.oauth;

public enum NidOAuthErrorCode {
    NONE("none"),
    NOT_INITIALIZED("not_initialized"),
    NO_TOKEN("no_token");

    private final String code;

    NidOAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
