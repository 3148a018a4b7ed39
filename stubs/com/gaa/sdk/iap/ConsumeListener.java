// Stand-in for ONE store IAP's ConsumeListener: answer to PurchaseClient.consumeAsync.
package com.gaa.sdk.iap;

public interface ConsumeListener {

    void onConsumeResponse(IapResult iapResult, PurchaseData purchase);
}
