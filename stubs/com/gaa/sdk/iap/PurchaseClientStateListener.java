// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): connection callbacks.
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
