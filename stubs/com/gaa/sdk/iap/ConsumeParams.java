// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): which purchase a consume request uses up.
package com.gaa.sdk.iap;

public class ConsumeParams {
    private final PurchaseData purchaseData;
    private final String developerPayload;

    private ConsumeParams(PurchaseData purchaseData, String developerPayload) {
        this.purchaseData = purchaseData;
        this.developerPayload = developerPayload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public static class Builder {
        private PurchaseData purchaseData;
        private String developerPayload;

        public Builder setPurchaseData(PurchaseData purchaseData) {
            this.purchaseData = purchaseData;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseData, developerPayload);
        }
    }
}
