// Stand-in for Samsung IAP's BaseVo: a product as the store describes it, read from its JSON
// (keys mItemId, mItemName, mItemPrice, mItemPriceString, mCurrencyCode, mItemDesc, mType, mConsumableYN).
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVo {

    protected final JSONObject json;
    private final String jsonString;

    public BaseVo(String jsonString) {
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        this.jsonString = jsonString;
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public double getItemPrice() {
        return json.optDouble("mItemPrice", 0);
    }

    public String getItemPriceString() {
        return json.optString("mItemPriceString");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }

    public String getType() {
        return json.optString("mType");
    }

    /** Consumable unless mConsumableYN is "N". */
    public boolean isConsumable() {
        return !"N".equals(json.optString("mConsumableYN"));
    }

    public String getJsonString() {
        return jsonString;
    }
}
