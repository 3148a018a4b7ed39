// Stand-in for ONE store IAP's PurchasesListener: answer to PurchaseClient.queryPurchasesAsync.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesListener {

    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
