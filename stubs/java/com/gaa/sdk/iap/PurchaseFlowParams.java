// Stand-in for ONE store's PurchaseFlowParams.
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    private final String productId;
    private final String productType;
    private final int quantity;
    private final String developerPayload;
    private final String gameUserId;

    private PurchaseFlowParams(Builder builder) {
        productId = builder.productId;
        productType = builder.productType;
        quantity = builder.quantity;
        developerPayload = builder.developerPayload;
        gameUserId = builder.gameUserId;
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

    public int getQuantity() {
        return quantity;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public static class Builder {
        private String productId;
        private String productType;
        private int quantity = 1;
        private String developerPayload;
        private String gameUserId;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(this);
        }
    }
}
