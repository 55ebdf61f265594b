// Stand-in for the Naver login SDK (com.navercorp.nid): the kind of the last login error.
package com.navercorp.nid.oauth;

public enum OAuthErrorCode {
    NONE("none"),
    NOT_INITIALIZED("not_initialized"),
    INVALID_CLIENT("invalid_client"),
    CLIENT_USER_CANCEL("user_cancel");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
