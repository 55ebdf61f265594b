// Stand-in for the Samsung IAP SDK v6: an owned purchase not yet consumed, backed by the same JSON as its PurchaseVo
// (which adds the payment's fields).
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnedProductVo {
    private final String jsonString;
    protected final JSONObject json;

    public OwnedProductVo(String jsonString) {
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

    public String getType() {
        return json.optString("mType");
    }

    public boolean isConsumable() {
        return json.optBoolean("mConsumable");
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public String getPurchaseDate() {
        return json.optString("mPurchaseDate");
    }

    @Override
    public String toString() {
        return "OwnedProductVo(" + jsonString + ")";
    }
}
