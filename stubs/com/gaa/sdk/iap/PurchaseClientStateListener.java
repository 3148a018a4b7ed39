// Stand-in for ONE store IAP's PurchaseClientStateListener: answer to PurchaseClient.startConnection.
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {

    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
