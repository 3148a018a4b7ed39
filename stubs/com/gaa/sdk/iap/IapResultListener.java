// Stand-in for ONE store IAP's IapResultListener: answer to the store's login and update/install flows.
package com.gaa.sdk.iap;

public interface IapResultListener {

    void onResponse(IapResult iapResult);
}
