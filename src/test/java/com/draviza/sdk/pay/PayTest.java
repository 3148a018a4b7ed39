/*
 * Checks purchases through DraviZaSdk.pay and the Unity bridge against SdkServer's order endpoints
 * and the IapHelper and PurchaseClient store classes, whose catalogue and next purchase outcome
 * the tests set up before paying. A receiver records paid, cancelled and failed events; it is
 * registered in setUp and detached in tearDown. pay() calls the SDK from a fresh host activity,
 * then builds whichever pay activity it started. Server endpoints are also called directly through
 * PayService to check order verification. waitFor() polls the main looper, since store and server
 * answers arrive from other threads.
 */
package com.draviza.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.api.CommonApiManager;
import com.draviza.sdk.api.PayService;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.model.ResponseData;
import com.draviza.sdk.model.SDKParams;
import com.draviza.stub.server.SdkServer;
import com.draviza.yakuza.base.MainActivity;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Filled in order by the receiver; assertions compare it as a sequence.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Maps event 7 to "paid", 8 to "cancelled" and 9 to "failed" plus the code.
     */
    private final SDKEventReceiver receiver = new SDKEventReceiver() {
        @Subscribe(event = 7)
        void paid() {
            events.add("paid");
        }

        @Subscribe(event = 8)
        void cancelled() {
            events.add("cancelled");
        }

        @Subscribe(event = 9)
        void failed(int code, String message) {
            events.add("failed " + code);
        }
    };

    @Before
    public void setUp() {
        SdkServer.start(18080);
        HttpHeader.INSTANCE.setBaseUrl("http://127.0.0.1:18080/");
        // A model already set by an earlier test is kept.
        if (HttpHeader.INSTANCE.getModel() == null) HttpHeader.INSTANCE.setModel("test");
        // Registered per test; detaching in tearDown keeps this receiver from recording events
        // published during later tests.
        EventPublisher.instance().register(receiver);
    }

    @After
    public void tearDown() {
        receiver.detach();
    }

    @Test
    public void bridgePayAndShopInfoFindNoPlayStore() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity unity = MainActivity.GetInstance();
        int before = UnityPlayer.getMessages().size();
        // Pay data is a JSON string inside the bridge message.
        unity.RequestToSDK(request("Pay", 21, new JSONObject().put("roleId", "r1").put("roleName", "Ann")
                .put("serverId", "s1").put("serverName", "East").put("productId", "gem1").put("orderId", "cp1")
                .put("callbackInfo", "cb").put("notifyUrl", "http://127.0.0.1/notify").toString()));
        // The bridge starts the pay screen from the Unity activity; it must be
        // GoogleKrPayActivity.
        Intent screen = shadowOf(MainActivity.getUnityActivity()).getNextStartedActivity();
        assertEquals(GoogleKrPayActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(GoogleKrPayActivity.class, screen).setup();
        waitFor(() -> UnityPlayer.getMessages().size() > before);
        // The first answer after the count must be Pay with code 1031, echoing session 21.
        JSONObject answer = new JSONObject(UnityPlayer.getMessages().get(before));
        assertEquals("Pay 1031 21", answer.getString("operateType") + " " + answer.getInt("code") + " "
                + answer.getInt("session"));

        int asked = UnityPlayer.getMessages().size();
        // Shop info data is just the product id; the answer must carry code 1040 and session 22.
        unity.RequestToSDK(request("RequestShopInfo", 22, "gem1"));
        waitFor(() -> UnityPlayer.getMessages().size() > asked);
        answer = new JSONObject(UnityPlayer.getMessages().get(asked));
        assertEquals("RequestShopInfo 1040 22", answer.getString("operateType") + " " + answer.getInt("code")
                + " " + answer.getInt("session"));
    }

    @Test
    public void samsungCancelledThenPaidVerifiedAndConsumed() throws Exception {
        // gem1 is in the catalogue because pay() always asks for product_id gem1 unless
        // overridden.
        IapHelper.setCatalogue("[{\"mItemId\":\"gem1\",\"mItemName\":\"Gems\",\"mItemPrice\":0.99,"
                + "\"mItemPriceString\":\"$0.99\",\"mCurrencyCode\":\"USD\",\"mType\":\"item\"}]");
        // No purchase is armed yet, so this pay ends with only the cancelled event and the screen
        // finishing.
        BasePayActivity cancelled = pay("pay_way", "samsung");
        assertEquals(SamsungV6PayActivity.class, cancelled.getClass());
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("cancelled"), events);
        assertTrue(cancelled.isFinishing());

        // Arms the next IapHelper purchase to be paid.
        IapHelper.payNextPurchase();
        BasePayActivity paid = pay("pay_way", "samsung");
        waitFor(() -> events.size() > 1);
        assertEquals(Arrays.asList("cancelled", "paid"), events);
        assertTrue(paid.isFinishing());
        List<Integer> owned = new ArrayList<>();
        // An empty owned list after the paid event shows the purchase was consumed.
        IapHelper.getInstance(paid).getOwnedList("all", (error, list) -> owned.add(list.size()));
        waitFor(() -> !owned.isEmpty());
        assertEquals(0, (int) owned.get(0));
    }

    @Test
    public void oneStorePurchaseFixDeliversAnUnverifiedPurchase() throws Exception {
        // The private key signs the store's purchase; the public key is passed to pay as
        // onestore_public_key in NO_WRAP Base64.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        PurchaseClient.setCatalogue("[{\"productId\":\"gem1\",\"title\":\"Gems\",\"price\":\"1100\","
                + "\"priceCurrencyCode\":\"KRW\"}]");
        // A purchase paid for an order of the server, left unverified (say, the app was closed)
        String orderNum = server().createOrder(fields("productId", "gem1", "price", "1100"))
                .execute().body().getData().getAsJsonObject().get("orderNum").getAsString();
        // The purchase is made directly on the store client, outside the SDK, with the server's
        // order number as developer payload, so the store holds a purchase the server has not
        // verified.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseClient store = PurchaseClient.newBuilder(host).setListener((result, list) -> { }).build();
        store.startConnection(new PurchaseClientStateListener() {
            public void onSetupFinished(IapResult result) {
            }

            public void onServiceDisconnected() {
            }
        });
        PurchaseClient.payNextPurchase(keys.getPrivate());
        store.launchPurchaseFlow(host, PurchaseFlowParams.newBuilder().setProductId("gem1")
                .setProductType("inapp").setDeveloperPayload(orderNum).setQuantity(1).build());

        // purchase_fix makes the pay screen look for that pending purchase.
        BasePayActivity fix = pay("pay_way", "onestore", "purchase_fix", "true",
                "onestore_public_key", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // The dialog of the purchase found, then the dialog of its delivery
        Dialog found = confirmNextDialog(null);
        // Passing the first dialog makes the wait skip it and confirm the delivery dialog that
        // follows.
        confirmNextDialog(found);
        assertTrue(fix.isFinishing());
        List<Integer> owned = new ArrayList<>();
        // No owned purchases remain, so the fix consumed it.
        store.queryPurchasesAsync("inapp", (result, list) -> owned.add(list.size()));
        waitFor(() -> !owned.isEmpty());
        assertEquals(0, (int) owned.get(0));
        // The order was verified during the fix, so another verification with a new token is
        // refused with 3102.
        ResponseData again = server().verifyOrder(fields("orderNum", orderNum, "payToken", "other")).execute().body();
        assertEquals(3102, again.getCode());
    }

    @Test
    public void serverVerifiesOnlyItsOwnOrderOnceForItsProduct() throws Exception {
        // An order number the server never created gives 3101.
        assertEquals(3101, server().verifyOrder(fields("orderNum", "DZ1", "payToken", "t1")).execute().body().getCode());
        String orderNum = server().createOrder(fields("productId", "gem1", "price", "0.99"))
                .execute().body().getData().getAsJsonObject().get("orderNum").getAsString();
        // A payResult naming another product than the order's gives 3103, and the order stays
        // open.
        assertEquals(3103, server().verifyOrder(fields("orderNum", orderNum, "payToken", "t2",
                "payResult", "{\"productId\":\"gem2\"}")).execute().body().getCode());
        // The matching product verifies with code 0.
        assertEquals(0, server().verifyOrder(fields("orderNum", orderNum, "payToken", "t2",
                "payResult", "{\"productId\":\"gem1\"}")).execute().body().getCode());
        // Verifying the same order again gives 3102.
        assertEquals(3102, server().verifyOrder(fields("orderNum", orderNum, "payToken", "t3")).execute().body().getCode());
        String second = server().createOrder(fields("productId", "gem1", "price", "0.99"))
                .execute().body().getData().getAsJsonObject().get("orderNum").getAsString();
        // Token t2 was already used on the first order, so a new order with it gives 3104.
        assertEquals(3104, server().verifyOrder(fields("orderNum", second, "payToken", "t2")).execute().body().getCode());
    }

    @Test
    public void oneStorePaidPurchasesDeliveredOnlyWhenSignedForTheAppsKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        PurchaseClient.setCatalogue("[{\"productId\":\"gem1\",\"title\":\"Gems\",\"price\":\"1100\","
                + "\"priceCurrencyCode\":\"KRW\"},{\"productId\":\"gem2\",\"title\":\"Chest\",\"price\":\"5500\","
                + "\"priceCurrencyCode\":\"KRW\"}]");
        // Signed with a different key pair than the public key the SDK gets, so the purchase is
        // refused with a failed event of code 1.
        PurchaseClient.payNextPurchase(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        pay("pay_way", "onestore", "onestore_public_key", publicKey);
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("failed 1"), events);

        // Both catalogue products are paid with the matching key; each must produce the paid
        // event.
        for (String product : new String[] {"gem1", "gem2"}) {
            int before = events.size();
            PurchaseClient.payNextPurchase(keys.getPrivate());
            OneStoreV7PayActivity paid = (OneStoreV7PayActivity) pay("pay_way", "onestore", "product_id", product,
                    "onestore_public_key", publicKey);
            waitFor(() -> events.size() > before);
            assertEquals("paid", events.get(before));
            // The paid purchase's developer payload is the server order number, which is already
            // verified, hence 3102.
            assertEquals(3102, server().verifyOrder(fields("orderNum", paid.purchase.getDeveloperPayload(),
                    "payToken", "again")).execute().body().getCode());
        }
    }

    /** DraviZaSdk.pay from a screen of the game, then the store screen it starts. */
    private BasePayActivity pay(String... pairs) throws Exception {
        // A plain activity as the game screen; pay starts the store screen from it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SDKParams params = new SDKParams();
        params.put("product_id", "gem1");
        params.put("role_id", "r1");
        // Pairs are applied after the defaults, so a later key such as product_id replaces gem1.
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        DraviZaSdk.defaultSdk().pay(host, params);
        Intent screen = shadowOf(host).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.getComponent().getClassName());
        return (BasePayActivity) Robolectric.buildActivity(type, screen).setup().get();
    }

    /** Presses OK on the next dialog other than the loading one and after. */
    private static Dialog confirmNextDialog(Dialog after) throws InterruptedException {
        // Waits for an AlertDialog that is neither a ProgressDialog, which extends AlertDialog,
        // nor the one confirmed before.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog != after;
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button and idling lets the flow move to its next step.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static PayService server() {
        // Calls made through this service run synchronously with execute() on the test thread.
        return CommonApiManager.INSTANCE.create(PayService.class);
    }

    private static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Reads key/value pairs; an odd count would throw on the missing value.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    private static String request(String operateType, int session, String data) throws Exception {
        // The bridge message format: operateType, session and data as a string.
        return new JSONObject().put("operateType", operateType).put("session", session).put("data", data).toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds, idling the main looper every 20 ms, then fails with "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
