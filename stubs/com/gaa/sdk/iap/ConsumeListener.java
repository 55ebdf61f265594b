// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): answer to a consume request.
package com.gaa.sdk.iap;

public interface ConsumeListener {
    /** purchaseData is the one given in the ConsumeParams. */
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
