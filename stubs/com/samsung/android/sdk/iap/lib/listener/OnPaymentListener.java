// Stand-in for the Samsung IAP SDK v6: answer to IapHelper.startPayment.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
    /** purchaseVo is null unless errorVo's code is IapHelper.IAP_ERROR_NONE. */
    void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
