// Stand-in for Samsung IAP's PurchaseVo: the result of a paid payment. passThroughParam is the Base64
// form of the string given to startPayment, as it is in the JSON (mPassThroughParam).
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends BaseVo {

    public PurchaseVo(String jsonString) {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam");
    }
}
