// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API): one product of the stand-in store's list
// (filled by PurchaseClient.registerProduct).
package com.gaa.sdk.iap;

import java.math.BigDecimal;

public class ProductDetail {
    private final String productId;
    private final String type;
    private final String title;
    private final String price;
    private final String priceCurrencyCode;

    public ProductDetail(String productId, String type, String title, String price, String priceCurrencyCode) {
        this.productId = productId;
        this.type = type;
        this.title = title;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The price as shown, e.g. "1100". */
    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /** The price in millionths of the currency unit, as a string: "1100" gives "1100000000". */
    public String getPriceAmountMicros() {
        return new BigDecimal(price).movePointRight(6).toBigInteger().toString();
    }

    @Override
    public String toString() {
        return "ProductDetail(" + productId + ", " + type + ", " + title + ", " + price + " " + priceCurrencyCode + ")";
    }
}
