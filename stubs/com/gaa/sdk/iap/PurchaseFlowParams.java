// Stand-in for ONE store IAP's PurchaseFlowParams: what a purchase buys. The product name, game user id
// and promotion flag are only shown by the real store's purchase screen, which does not exist here.
package com.gaa.sdk.iap;

public class PurchaseFlowParams {

    final String productId;
    final String productType;
    final String developerPayload;
    final int quantity;

    private PurchaseFlowParams(Builder b) {
        productId = b.productId;
        productType = b.productType;
        developerPayload = b.developerPayload;
        quantity = b.quantity;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productId;
        private String productType;
        private String developerPayload;
        private int quantity = 1;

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
            return this;
        }

        public Builder setGameUserId(String gameUserId) {
            return this;
        }

        public Builder setPromotionApplicable(boolean promotionApplicable) {
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(this);
        }
    }
}
