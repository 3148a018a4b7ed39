// Stand-in for ONE store IAP's ProductDetailsListener: answer to PurchaseClient.queryProductDetailsAsync.
package com.gaa.sdk.iap;

import java.util.List;

public interface ProductDetailsListener {

    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> details);
}
