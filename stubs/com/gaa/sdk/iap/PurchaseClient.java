// Stand-in for ONE store IAP's PurchaseClient: the ONE store billing service. It sells the products of a
// catalogue that the start or a test sets (setCatalogue) and answers every purchase as cancelled by the
// user (response code 1), unless a test has called payNextPurchase(key): the next purchase is then paid
// and its original JSON signed (SHA512withRSA, Base64) with that private key, whose public half the app
// must hold as its key. Owned purchases are those paid and not yet consumed. Answers arrive on the main
// thread, and none after endConnection().
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PurchaseClient {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private static final List<JSONObject> catalogue = new ArrayList<>();
    private static final List<PurchaseData> owned = new ArrayList<>();
    private static PrivateKey payKey;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Opens a new store selling the products of productsJson, a JSON array of objects with the keys of
     * ProductDetail (e.g. {"productId":"gem1","title":"Gems","price":"1100","priceCurrencyCode":"KRW"}).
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
        payKey = null;
    }

    /** For tests only: the next purchase is paid and signed with signingKey (an RSA private key). */
    public static void payNextPurchase(PrivateKey signingKey) {
        payKey = signingKey;
    }

    /**
     * The context is not used here; the real ONE store client needs it to reach the ONE store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // The app checks signatures itself with this key; the store here has no use for it.
        public Builder setBase64PublicKey(String base64PublicKey) {
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }

    /**
     * Setup always succeeds here; the real client can answer setup with a failure, as when the ONE
     * store service is missing or too old.
     */
    public void startConnection(PurchaseClientStateListener stateListener) {
        connected = true;
        post(() -> stateListener.onSetupFinished(new IapResult(OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(String productType, PurchasesListener purchasesListener) {
        List<PurchaseData> list = new ArrayList<>();
        for (PurchaseData purchase : owned) {
            if (productType.equals(find(purchase.getProductId()).getType())) {
                list.add(purchase);
            }
        }
        post(() -> purchasesListener.onPurchasesResponse(new IapResult(OK, ""), list));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        List<ProductDetail> list = new ArrayList<>();
        for (String id : params.productIds) {
            ProductDetail detail = find(id);
            if (detail != null && detail.getType().equals(params.productType)) {
                list.add(detail);
            }
        }
        post(() -> detailsListener.onProductDetailsResponse(new IapResult(OK, ""), list));
    }

    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        ProductDetail product = find(params.productId);
        if (product == null || !product.getType().equals(params.productType)) {
            return answer(new IapResult(ITEM_UNAVAILABLE, "no product " + params.productId), null);
        }
        // A product that is owned and not yet consumed can be bought again here; the real store
        // answers such a purchase that the item is already owned.
        if (payKey == null) {
            return answer(new IapResult(USER_CANCELED, "purchase cancelled"), null);
        }
        PurchaseData purchase;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", UUID.randomUUID().toString());
            json.put("productId", params.productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("developerPayload", params.developerPayload);
            json.put("quantity", params.quantity);
            String originalJson = json.toString();
            Signature signer = Signature.getInstance("SHA512withRSA");
            signer.initSign(payKey);
            signer.update(originalJson.getBytes(StandardCharsets.UTF_8));
            purchase = new PurchaseData(originalJson, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), null);
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        payKey = null;
        owned.add(purchase);
        return answer(new IapResult(OK, ""), new ArrayList<>(Collections.singletonList(purchase)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        String token = params.purchaseData.getPurchaseToken();
        for (PurchaseData purchase : owned) {
            if (purchase.getPurchaseToken().equals(token)) {
                owned.remove(purchase);
                post(() -> consumeListener.onConsumeResponse(new IapResult(OK, ""), purchase));
                return;
            }
        }
        post(() -> consumeListener.onConsumeResponse(
                new IapResult(ITEM_NOT_OWNED, "not owned"), params.purchaseData));
    }

    // Nothing to install or sign in to here; the store never answers that it needs either.
    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        post(() -> resultListener.onResponse(new IapResult(OK, "")));
    }

    public void launchLoginFlowAsync(Activity activity, IapResultListener resultListener) {
        post(() -> resultListener.onResponse(new IapResult(OK, "")));
    }

    private static ProductDetail find(String productId) {
        for (JSONObject product : catalogue) {
            if (product.optString("productId").equals(productId)) {
                return new ProductDetail(product);
            }
        }
        return null;
    }

    private IapResult answer(IapResult result, List<PurchaseData> purchases) {
        post(() -> listener.onPurchasesUpdated(result, purchases));
        return result;
    }

    private void post(Runnable callback) {
        main.post(() -> {
            if (connected) {
                callback.run();
            }
        });
    }
}
