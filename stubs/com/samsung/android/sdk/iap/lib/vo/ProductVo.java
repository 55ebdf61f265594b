// Stand-in for the Samsung IAP SDK v6: one product of the stand-in store's list (filled by IapHelper.registerProduct).
package com.samsung.android.sdk.iap.lib.vo;

import java.math.BigDecimal;

public class ProductVo {
    private final String itemId;
    private final String itemName;
    private final double itemPrice;
    private final String currencyCode;
    private final String itemDesc;
    private final String type;

    public ProductVo(String itemId, String itemName, double itemPrice, String currencyCode, String itemDesc,
                     String type) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
        this.itemDesc = itemDesc;
        this.type = type;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    /** Price and currency as shown, e.g. "1.99 USD". */
    public String getItemPriceString() {
        return BigDecimal.valueOf(itemPrice).stripTrailingZeros().toPlainString() + " " + currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ProductVo(" + itemId + ", " + itemName + ", " + getItemPriceString() + ")";
    }
}
