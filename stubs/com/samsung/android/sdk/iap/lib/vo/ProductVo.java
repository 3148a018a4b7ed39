// Stand-in for Samsung IAP's ProductVo: a product of the store's catalogue.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo extends BaseVo {

    public ProductVo(String jsonString) {
        super(jsonString);
    }
}
