// Stand-in for Samsung IAP's IapHelper: the Galaxy Store billing service. It sells the products of a
// catalogue that the start or a test sets (setCatalogue) and answers every payment as cancelled by the
// user (error code 1), unless a test has called payNextPurchase(). Owned purchases are those paid and not
// yet consumed. Answers arrive on the main thread.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class IapHelper {

    private static final int OK = 0;
    private static final int CANCELED = 1;
    private static final int NOT_FOUND = -1;
    private static final int NOT_OWNED = -2;

    private static final List<JSONObject> catalogue = new ArrayList<>();
    private static final List<OwnedProductVo> owned = new ArrayList<>();
    private static boolean payNext;
    private static IapHelper instance;

    public static IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /**
     * Opens a new store selling the products of productsJson, a JSON array of objects with the keys of
     * BaseVo (e.g. {"mItemId":"gem1","mItemName":"Gems","mItemPrice":0.99,"mCurrencyCode":"USD"}).
     * Owned purchases and a pending payNextPurchase() are dropped.
     */
    public static void setCatalogue(String productsJson) {
        try {
            JSONArray array = new JSONArray(productsJson);
            catalogue.clear();
            for (int i = 0; i < array.length(); i++) {
                catalogue.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        owned.clear();
        payNext = false;
    }

    /** For tests only: the next startPayment is paid instead of cancelled. */
    public static void payNextPurchase() {
        payNext = true;
    }

    // Test mode does not make payments succeed here: only payNextPurchase() does.
    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> list = new ArrayList<>();
        for (OwnedProductVo vo : owned) {
            if ("all".equals(productType) || productType.equals(vo.getType())) {
                list.add(vo);
            }
        }
        post(() -> listener.onGetOwnedProducts(new ErrorVo(OK, ""), list));
    }

    /** itemIds is a comma-separated list of item IDs. */
    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        // An empty itemIds matches only products with no mItemId here, while Samsung IAP returns
        // the whole catalogue for an empty string.
        List<String> ids = Arrays.asList(itemIds.split(","));
        ArrayList<ProductVo> list = new ArrayList<>();
        for (JSONObject product : catalogue) {
            if (ids.contains(product.optString("mItemId"))) {
                list.add(new ProductVo(product.toString()));
            }
        }
        ErrorVo error = list.isEmpty() ? new ErrorVo(NOT_FOUND, "no product " + itemIds) : new ErrorVo(OK, "");
        post(() -> listener.onGetProducts(error, list));
    }

    public void startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        JSONObject product = null;
        for (JSONObject p : catalogue) {
            if (p.optString("mItemId").equals(itemId)) {
                product = p;
            }
        }
        if (product == null) {
            post(() -> listener.onPayment(new ErrorVo(NOT_FOUND, "no product " + itemId), null));
            return;
        }
        if (!payNext) {
            post(() -> listener.onPayment(new ErrorVo(CANCELED, "payment cancelled"), null));
            return;
        }
        payNext = false;
        String json;
        try {
            JSONObject purchase = new JSONObject(product.toString());
            purchase.put("mPurchaseId", UUID.randomUUID().toString());
            purchase.put("mPaymentId", UUID.randomUUID().toString());
            purchase.put("mPurchaseDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            purchase.put("mPassThroughParam", Base64.encodeToString(
                    passThroughParam.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            json = purchase.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.add(new OwnedProductVo(json));
        post(() -> listener.onPayment(new ErrorVo(OK, ""), new PurchaseVo(json)));
    }

    /** purchaseIds is a comma-separated list of purchase IDs; each owned one is consumed. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> list = new ArrayList<>();
        boolean any = false;
        for (String id : purchaseIds.split(",")) {
            boolean removed = owned.removeIf(vo -> vo.getPurchaseId().equals(id));
            any |= removed;
            list.add(new ConsumeVo(id, removed ? OK : NOT_OWNED));
        }
        ErrorVo error = any ? new ErrorVo(OK, "") : new ErrorVo(NOT_OWNED, "not owned: " + purchaseIds);
        post(() -> listener.onConsumePurchasedItems(error, list));
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
