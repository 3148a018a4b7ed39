// Stand-in for Samsung IAP's ErrorVo: the outcome of a store call (0 = ok, 1 = payment cancelled).
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {

    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    @Override
    public String toString() {
        return "ErrorVo{" + errorCode + ", " + errorString + "}";
    }
}
