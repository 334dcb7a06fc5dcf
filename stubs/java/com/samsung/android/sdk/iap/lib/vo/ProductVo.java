// Stand-in for Samsung IAP's ProductVo.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo extends BaseVo {
    /**
     * The Samsung IAP library's ProductVo is built from a JSON string instead.
     */
    public ProductVo(String itemId, String itemName, Double itemPrice, String itemPriceString, String currencyCode, String itemDesc, String type, Boolean isConsumable) {
        super(itemId, itemName, itemPrice, itemPriceString, currencyCode, itemDesc, type, isConsumable);
    }
}
