// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): answer to an owned-purchases query.
package com.gaa.sdk.iap;

import java.util.List;

public interface QueryPurchasesListener {
    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
