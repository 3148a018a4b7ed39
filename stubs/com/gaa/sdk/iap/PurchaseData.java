// Stand-in for ONE store IAP's PurchaseData: a paid purchase, read from its original JSON (keys orderId,
// productId, purchaseTime, purchaseToken, developerPayload, quantity) with the store's signature of it.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    // The third argument names the app's key; nothing here needs it.
    public PurchaseData(String originalJson, String signature, String purchaseAppKey) {
        this.originalJson = originalJson;
        this.signature = signature;
        try {
            json = new JSONObject(originalJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }
}
