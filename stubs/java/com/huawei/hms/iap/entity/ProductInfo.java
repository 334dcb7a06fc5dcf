// Stand-in for HMS IAP ProductInfo: a product's listing.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String productId;
    private final int priceType;
    private final String productName;
    private final String productDesc;
    private final String price;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, int priceType, String productName, String productDesc, String price, long microsPrice, String currency) {
        this.productId = productId;
        this.priceType = priceType;
        this.productName = productName;
        this.productDesc = productDesc;
        this.price = price;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getPrice() {
        return price;
    }

    /**
     * This and getOriginalMicroPrice repeat the current price here, while the HMS class returns
     * the original price before any discount.
     */
    public String getOriginalLocalPrice() {
        return price;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public long getOriginalMicroPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "ProductInfo{productId=" + productId + ", priceType=" + priceType + ", price=" + price + "}";
    }
}
