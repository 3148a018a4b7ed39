// Stand-in for Samsung IAP's ConsumeVo: the outcome of consuming one purchase (statusCode 0 = consumed).
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {

    private final String purchaseId;
    private final int statusCode;

    public ConsumeVo(String purchaseId, int statusCode) {
        this.purchaseId = purchaseId;
        this.statusCode = statusCode;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
