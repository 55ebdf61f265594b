// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): the outcome of a purchase flow.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null unless the result is a success. */
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
