// Stand-in for ONE store IAP's IapResult: the outcome of a store call (0 = success, 1 = cancelled by
// the user).
package com.gaa.sdk.iap;

public class IapResult {

    private final int responseCode;
    private final String message;

    public IapResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }
}
