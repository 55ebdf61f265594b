// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): which products a details query asks for.
package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductDetailsParams {
    private final List<String> productIdList;
    private final String productType;

    private ProductDetailsParams(List<String> productIdList, String productType) {
        this.productIdList = productIdList;
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getProductIdList() {
        return productIdList;
    }

    public String getProductType() {
        return productType;
    }

    public static class Builder {
        private List<String> productIdList = Collections.emptyList();
        private String productType;

        public Builder setProductIdList(List<String> productIdList) {
            this.productIdList = productIdList == null ? Collections.emptyList() : new ArrayList<>(productIdList);
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            return new ProductDetailsParams(Collections.unmodifiableList(productIdList), productType);
        }
    }
}
