// Stand-in for Samsung IAP's OwnedProductVo: a paid purchase not yet consumed.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends BaseVo {

    public OwnedProductVo(String jsonString) {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPurchaseDate() {
        return json.optString("mPurchaseDate");
    }
}
