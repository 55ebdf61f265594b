// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): what a purchase flow buys.
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    private final String productId;
    private final String productType;
    private final String developerPayload;
    private final int quantity;
    private final String productName;
    private final String gameUserId;
    private final boolean promotionApplicable;

    private PurchaseFlowParams(Builder b) {
        productId = b.productId;
        productType = b.productType;
        developerPayload = b.developerPayload;
        quantity = b.quantity;
        productName = b.productName;
        gameUserId = b.gameUserId;
        promotionApplicable = b.promotionApplicable;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getProductName() {
        return productName;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public boolean isPromotionApplicable() {
        return promotionApplicable;
    }

    public static class Builder {
        private String productId;
        private String productType;
        private String developerPayload;
        private int quantity = 1;
        private String productName;
        private String gameUserId;
        private boolean promotionApplicable;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
            return this;
        }

        public Builder setPromotionApplicable(boolean promotionApplicable) {
            this.promotionApplicable = promotionApplicable;
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(this);
        }
    }
}
