// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): answer to a product details query.
package com.gaa.sdk.iap;

import java.util.List;

public interface ProductDetailsListener {
    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails);
}
