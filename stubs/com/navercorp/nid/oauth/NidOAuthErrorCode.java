// Stand-in for Naver login's NidOAuthErrorCode: why the last sign-in failed.
package com.navercorp.nid.oauth;

public enum NidOAuthErrorCode {
    NONE("none"),
    LOGIN_UNAVAILABLE("login_unavailable");

    private final String code;

    NidOAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
