// Stand-in for ONE store IAP's ProductDetail: a product of the store's catalogue, read from its JSON
// (keys productId, title, price, priceCurrencyCode, type).
package com.gaa.sdk.iap;

import org.json.JSONObject;

public class ProductDetail {

    private final JSONObject json;

    ProductDetail(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("priceCurrencyCode");
    }

    /** "inapp" unless the catalogue says otherwise. */
    public String getType() {
        return json.optString("type", "inapp");
    }
}
