// Stand-in for the Samsung IAP SDK v6: a finished payment, backed by its JSON (keys mItemId, mItemName, mItemPrice,
// mItemPriceString, mCurrencyCode, mItemDesc, mType, mConsumable, mPurchaseId, mPaymentId, mPurchaseDate and
// mPassThroughParam, the Base64 of the pass-through parameter given to startPayment).
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends OwnedProductVo {
    public PurchaseVo(String jsonString) {
        super(jsonString);
    }

    public double getItemPrice() {
        return json.optDouble("mItemPrice", 0);
    }

    public String getItemPriceString() {
        return json.optString("mItemPriceString");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    /** The pass-through parameter as the purchase carries it, Base64-encoded; null when none was given. */
    public String getPassThroughParam() {
        return json.isNull("mPassThroughParam") ? null : json.optString("mPassThroughParam");
    }

    @Override
    public String toString() {
        return "PurchaseVo(" + getJsonString() + ")";
    }
}
