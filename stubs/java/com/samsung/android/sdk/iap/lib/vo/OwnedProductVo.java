// Stand-in for Samsung IAP's OwnedProductVo.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends BaseVo {
    private final String paymentId;
    private final String purchaseId;
    private final String purchaseDate;
    private final String passThroughParam;

    /**
     * Copies the item fields from a BaseVo, while the Samsung IAP library builds an OwnedProductVo
     * from a JSON string.
     */
    public OwnedProductVo(BaseVo item, String paymentId, String purchaseId, String purchaseDate, String passThroughParam) {
        super(item.getItemId(), item.getItemName(), item.getItemPrice(), item.getItemPriceString(), item.getCurrencyCode(),
            item.getItemDesc(), item.getType(), item.getIsConsumable());
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.purchaseDate = purchaseDate;
        this.passThroughParam = passThroughParam;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }
}
