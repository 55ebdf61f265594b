// Stand-in for the Samsung IAP SDK v6: a finished payment, backed by its JSON (keys mItemId, mItemName, mItemPrice,
// mItemPriceString, mCurrencyCode, mItemDesc, mType, mConsumable, mPurchaseId, mPaymentId, mPurchaseDate and
// mPassThroughParam, the Base64 of the pass-through parameter given to startPayment).
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVo {
    private final String jsonString;
    private final JSONObject json;

    public PurchaseVo(String jsonString) {
        this.jsonString = jsonString;
        JSONObject parsed;
        try {
            parsed = new JSONObject(jsonString);
        } catch (JSONException | NullPointerException e) {
            parsed = new JSONObject();
        }
        json = parsed;
    }

    public String getJsonString() {
        return jsonString;
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getItemName() {
        return json.optString("mItemName");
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

    public String getType() {
        return json.optString("mType");
    }

    public boolean isConsumable() {
        return json.optBoolean("mConsumable");
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public String getPurchaseDate() {
        return json.optString("mPurchaseDate");
    }

    /** The pass-through parameter as the purchase carries it, Base64-encoded; null when none was given. */
    public String getPassThroughParam() {
        return json.isNull("mPassThroughParam") ? null : json.optString("mPassThroughParam");
    }

    @Override
    public String toString() {
        return "PurchaseVo(" + jsonString + ")";
    }
}
