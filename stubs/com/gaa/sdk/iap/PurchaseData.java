// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): a purchase, backed by its original JSON and
// signature. Two PurchaseData are equal when both are equal, so one rebuilt from the stored JSON matches the original.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    /**
     * Parses originalJson; text that is not a JSON object gives a purchase with empty fields. The public key is
     * not needed here: the app checks signatures itself.
     */
    public PurchaseData(String originalJson, String signature, String publicKey) {
        this.originalJson = originalJson == null ? "" : originalJson;
        this.signature = signature == null ? "" : signature;
        JSONObject parsed;
        try {
            parsed = new JSONObject(this.originalJson);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        this.json = parsed;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("productType");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PurchaseData)) return false;
        PurchaseData other = (PurchaseData) o;
        return originalJson.equals(other.originalJson) && signature.equals(other.signature);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode() * 31 + signature.hashCode();
    }

    @Override
    public String toString() {
        return "PurchaseData(" + originalJson + ")";
    }
}
