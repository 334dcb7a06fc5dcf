// Stand-in for Samsung IAP's BaseVo: the item fields shared by products and purchases.
package com.samsung.android.sdk.iap.lib.vo;

public class BaseVo {
    private final String itemId;
    private final String itemName;
    private final Double itemPrice;
    private final String itemPriceString;
    private final String currencyCode;
    private final String itemDesc;
    private final String type;
    private final Boolean isConsumable;

    /**
     * Takes each field directly, while the Samsung IAP library's BaseVo reads these fields from a
     * JSON string.
     */
    public BaseVo(String itemId, String itemName, Double itemPrice, String itemPriceString, String currencyCode, String itemDesc, String type, Boolean isConsumable) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemPrice = itemPrice;
        this.itemPriceString = itemPriceString;
        this.currencyCode = currencyCode;
        this.itemDesc = itemDesc;
        this.type = type;
        this.isConsumable = isConsumable;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return itemPriceString;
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

    public Boolean getIsConsumable() {
        return isConsumable;
    }

    public String dump() {
        return "ItemId: " + itemId + ", ItemName: " + itemName + ", ItemPriceString: " + itemPriceString + ", Type: " + type;
    }
}
