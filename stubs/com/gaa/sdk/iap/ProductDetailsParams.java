// Stand-in for ONE store IAP's ProductDetailsParams: which products a detail query asks for.
package com.gaa.sdk.iap;

import java.util.List;

public class ProductDetailsParams {

    final List<String> productIds;
    final String productType;

    private ProductDetailsParams(Builder b) {
        productIds = b.productIds;
        productType = b.productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> productIds;
        private String productType;

        public Builder setProductIdList(List<String> productIds) {
            this.productIds = productIds;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            return new ProductDetailsParams(this);
        }
    }
}
