// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): answer to the login and update/install flows.
package com.gaa.sdk.iap;

public interface IapResultListener {
    void onResponse(IapResult iapResult);
}
