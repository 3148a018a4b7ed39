/*
 * A store screen runs in this order: onCreate reads the parameters and shows the loading dialog,
 * then calls the subclass's initPay. The subclass calls createOrder, and the server's orderNum
 * comes back through launchPurchase. After the store purchase, the subclass calls verifyPayResult,
 * and a verified purchase comes back through startConsume. The subclass then ends with paySuccess,
 * payCancle or payError. Any failed server call ends the flow through payError. The answered flag
 * makes sure only the first ending is published, though every ending closes the screen.
 */
package com.draviza.sdk.pay;

import android.os.Bundle;

import com.draviza.sdk.api.ApiRequest;
import com.draviza.sdk.api.CommonApiManager;
import com.draviza.sdk.api.PayService;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.model.ResponseData;
import com.draviza.sdk.model.SDKParamKey;
import com.draviza.sdk.model.UploadPayInfo;
import com.draviza.sdk.ui.BaseActivity;
import com.draviza.sdk.ui.LoadingDialog;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import retrofit2.Call;

/**
 * The store screens' common part. It reads the pay call's sdk_params and starts the store (initPay).
 * createOrder has the server create the order and hands it to launchPurchase; verifyPayResult has
 * the server verify a purchase and then calls startConsume. The result is published once, as event
 * 7 (paid), 8 (cancelled) or 9 (failed: code, message), and the screen closes.
 */
public abstract class BasePayActivity extends BaseActivity {
    /**
     * Filled in onCreate before initPay runs. A missing parameter gives "".
     */
    protected String mProductId = "";
    protected String mRoleId = "";
    protected String purchaseAppKey = "";
    /**
     * Starts as an empty map, so param returns "" for every key when the intent carries no usable
     * extra.
     */
    private Map<?, ?> sdkParams = new HashMap<>();
    /**
     * Set by the first answer call; every later call skips publishing.
     */
    private boolean answered;

    protected abstract void initPay();

    protected abstract void launchPurchase(String order);

    protected abstract void startConsume(UploadPayInfo uploadPayInfo);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable params = getIntent().getSerializableExtra(SDKParamKey.SDK_PARAMS);
        // SDKParams extends HashMap, so PayEntry's extra passes this check. Any other value leaves
        // the map empty.
        if (params instanceof Map) sdkParams = (Map<?, ?>) params;
        mProductId = param(SDKParamKey.PRODUCT_ID);
        mRoleId = param(SDKParamKey.STRING_ROLE_ID);
        purchaseAppKey = param(SDKParamKey.ONESTORE_PUBLIC_KEY);
        // Stays up until verifyPayResult replaces it or answer or onDestroy dismisses it.
        LoadingDialog.INSTANCE.show(this);
        initPay();
    }

    /** Purchase-fix mode: deliver the store's paid but unconsumed purchases instead of selling. */
    public boolean isPurchaseFix() {
        // Only a value whose toString is exactly "true" counts, so both the string "true" and
        // Boolean.TRUE enable it.
        return "true".equals(param(SDKParamKey.PURCHASE_FIX));
    }

    /** The store's test mode. */
    public boolean getDeveloperMode() {
        return "true".equals(param(SDKParamKey.BOOL_PURCHASE_DEBUG_ENABLE));
    }

    public void createOrder(String currency, String price) {
        // param never returns null, so only a null currency or price can be dropped by fields.
        Map<String, String> fields = fields("productId", mProductId, "currency", currency, "price", price,
                "roleId", mRoleId, "roleName", param(SDKParamKey.STRING_ROLE_NAME),
                "zoneId", param(SDKParamKey.STRING_ZONE_ID), "zoneName", param(SDKParamKey.STRING_ZONE_NAME),
                "payWay", param(SDKParamKey.PAY_WAY), "cpOrderId", param(SDKParamKey.CP_ORDER_ID),
                "callbackInfo", param(SDKParamKey.CALLBACK_INFO), "notifyUrl", param(SDKParamKey.NOTIFY_URL));
        call(service().createOrder(fields), data -> {
            // Reads orderNum from the data object of a successful response and hands it to the
            // subclass.
            launchPurchase(data.getAsJsonObject().get("orderNum").getAsString());
            return Unit.INSTANCE;
        });
    }

    public void verifyPayResult(String orderNum, UploadPayInfo info) {
        // Closes whatever loading dialog is already open, then shows one for the verification
        // call.
        LoadingDialog.INSTANCE.dismiss();
        LoadingDialog.INSTANCE.show(this);
        Map<String, String> fields = fields("orderNum", orderNum, "payResult", info.getPayResult(),
                "payToken", info.getPayToken(), "signature", info.getSignature(),
                "channelOrderNum", info.getChannelOrderNum(), "purchaseDate", info.getPurchaseDate(),
                "protocolVersion", info.getProtocolVersion(), "oneStoreVersion", info.getOneStoreVersion());
        // startConsume receives the same info that was just verified.
        call(service().verifyOrder(fields), data -> {
            startConsume(info);
            return Unit.INSTANCE;
        });
    }

    public void paySuccess() {
        // Event 7 is published with no arguments.
        answer(7);
    }

    public void payCancle() {
        answer(8);
    }

    public void payError(int code, String message) {
        // Event 9 carries the code and message as its two arguments.
        answer(9, code, message);
    }

    @Override
    protected void onDestroy() {
        // Closes the loading dialog if the screen goes away without an answer.
        LoadingDialog.INSTANCE.dismiss();
        super.onDestroy();
    }

    /**
     * Closes the screen on every call. For example, a payCancle after a payError publishes nothing
     * more, but still calls finish.
     */
    private void answer(int event, Object... args) {
        LoadingDialog.INSTANCE.dismiss();
        if (!answered) {
            answered = true;
            EventPublisher.instance().publish(event, args);
        }
        finish();
    }

    /**
     * Returns "" for a missing or null value, otherwise the value's toString, so a number 10
     * becomes "10".
     */
    private String param(String key) {
        Object value = sdkParams.get(key);
        return value == null ? "" : value.toString();
    }

    private static PayService service() {
        // Creates a new PayService from CommonApiManager on each call.
        return CommonApiManager.INSTANCE.create(PayService.class);
    }

    /** The non-null values of the key, value pairs. */
    private static Map<String, String> fields(String... pairs) {
        // Reads the arguments as key, value pairs and needs an even count. For example,
        // fields("a", "1", "b", null) gives {a=1}.
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) fields.put(pairs[i], pairs[i + 1]);
        }
        return fields;
    }

    /** Runs the server call; its data goes to then, a failure ends the payment with the server's code. */
    private void call(Call<ResponseData> api, Function1<JsonElement, Unit> then) {
        ApiRequest<ResponseData> request = new ApiRequest<>();
        request.setApi(api);
        // The response's data element goes to then; here it may be null.
        request.onSuccess(body -> then.invoke(body.getData()));
        request.onFailed((code, message) -> {
            // Any failure of either server call ends the payment as event 9 with the server's code
            // and message.
            payError(code, message);
            return Unit.INSTANCE;
        });
        CommonApiManager.INSTANCE.retrofit(CommonApiManager.INSTANCE, request);
    }
}
