package com.draviza.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.draviza.sdk.base.R;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.SDKParams;
import com.draviza.sdk.twitter.TwitterConfig;
import com.draviza.sdk.twitter.TwitterWebActivity;
import com.draviza.sdk.user.Asia2LoginActivity;
import com.draviza.sdk.util.SharePrefUtil;
import com.draviza.yakuza.base.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Application context, used only to address intents at WebActivity and TwitterWebActivity.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void privacyAndProtocolOpenAgreementPages() {
        WebDialog.INSTANCE.setAlertDialog(null); // a dialog an earlier test left, whose window is gone
        // The main activity must exist before RequestToSDK is called on
        // MainActivity.GetInstance(), and the agreement pages are read from the activities it
        // starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each request carries its own session number; OpenPrivacy must start a ProtocolActivity
        // whose intent agreementPage then takes from main's started list.
        MainActivity.GetInstance().RequestToSDK("{\"operateType\":\"OpenPrivacy\",\"session\":1,\"data\":\"\"}");
        agreementPage(main, com.draviza.sdk.area.base.R.string.bbg_text_dialog_confirm_protocol_text_privacy,
                com.draviza.sdk.area.base.R.string.bbg_text_dialog_confirm_protocol_text_privacy_url);
        MainActivity.GetInstance().RequestToSDK("{\"operateType\":\"OpenProtocol\",\"session\":2,\"data\":\"\"}");
        agreementPage(main, com.draviza.sdk.area.base.R.string.bbg_text_dialog_confirm_protocol_text_protocol,
                com.draviza.sdk.area.base.R.string.bbg_text_dialog_confirm_protocol_text_protocol_url);

        // Without a type: the combined agreement dialog; confirming records the agreement.
        ProtocolActivity both = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        // Built without an intent, ProtocolActivity shows the combined dialog, which is read back
        // as the latest dialog Robolectric recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(com.draviza.sdk.area.base.R.id.bbg_layout_dialog_text)).getText().toString();
        // The dialog text must contain both link texts the activity exposes; on failure the whole
        // text becomes the assertion message.
        assertTrue(text, text.contains(both.getPrivacy()) && text.contains(both.getProtocol()));
        dialog.findViewById(com.draviza.sdk.area.base.R.id.bbg_layout_dialog_btn_confirm).performClick();
        // Confirming stores Boolean true under sp_agreement_key and finishes the activity.
        assertEquals(true, SharePrefUtil.INSTANCE.readObject(both, "sp_agreement_key"));
        assertTrue(both.isFinishing());
    }

    /**
     * Checks one agreement page. It builds ProtocolActivity from the intent main started last,
     * expects the WebDialog singleton to show the given title and load the given URL, and then
     * expects closing the dialog to finish the page.
     */
    private static void agreementPage(Activity main, int title, int url) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        ProtocolActivity page = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
        AlertDialog dialog = WebDialog.INSTANCE.getAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.getString(title), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The URL resource takes the page's current locale as its format argument, so the expected
        // value is getString(url, locale), not the raw resource.
        assertEquals(page.getString(url, page.getCurrentLocale(page)),
                shadowOf((WebView) dialog.findViewById(R.id.base_webview)).getLastLoadedUrl());
        dialog.dismiss();
        // Idling the main looper runs any callbacks the dismissal posted before the page's
        // finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void webActivityOpensActivityPageAndFollowsDeepLinks() {
        // sdk_params supplies the base web_url and the activity JSON, whose btnLink is appended to
        // that base. It also holds the token, role and zone values that turn into query
        // parameters.
        SDKParams params = new SDKParams();
        params.put("web_url", "http://127.0.0.1:18080/");
        params.put("web_json", "{\"activityKey\":\"k1\",\"activityCode\":\"c1\",\"activityType\":\"t1\",\"activityContent\":"
                + "{\"btnLink\":\"event/index.html\",\"deliveryUrl\":\"http://127.0.0.1:18080/deliver\",\"protocolVersion\":\"2\"}}");
        params.put("sp_current_access_token", "tok1");
        params.put("role_id", "r1");
        params.put("zone_id", "z1");
        Intent intent = new Intent(context, WebActivity.class).putExtra("sdk_params", params);
        String url = loaded(Robolectric.buildActivity(WebActivity.class, intent).setup().get());
        // Expected shape: web_url plus btnLink, then token, areaId, roleId from role_id, serverId
        // from zone_id, the three activity fields, and finally deliveryUrl and protocolVersion
        // from activityContent. The areaId value itself is not checked.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/event/index.html?token=tok1&areaId="));
        assertTrue(url, url.endsWith("&roleId=r1&serverId=z1&activityKey=k1&activityCode=c1&activityType=t1"
                + "&deliveryUrl=http://127.0.0.1:18080/deliver&protocolVersion=2"));

        // The jump link keeps its own query; one to another host leaves the activity page in place.
        intent.setData(Uri.parse("draviza://web?linkAction=inner&jumpLink=http://127.0.0.1:18080/next?a=1%26b=2"));
        WebActivity inner = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("http://127.0.0.1:18080/next?a=1&b=2", loaded(inner));
        // An inner jump keeps the web activity open.
        assertFalse(inner.isFinishing());
        intent.setData(Uri.parse("draviza://web?linkAction=inner&jumpLink=http://other.example/next"));
        // A jump link to a host other than web_url's is not loaded; the page shows the same
        // activity URL as the first run.
        assertEquals(url, loaded(Robolectric.buildActivity(WebActivity.class, intent).setup().get()));

        // Without a token the query starts with "?" all the same.
        params.remove("sp_current_access_token");
        // setData(null) drops the deep link, so this run builds the activity page again, now from
        // params that lack sp_current_access_token.
        intent.setData(null).putExtra("sdk_params", params);
        url = loaded(Robolectric.buildActivity(WebActivity.class, intent).setup().get());
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/event/index.html?areaId="));

        // A link without linkAction hands its query to the game as event 35 and closes.
        Map<?, ?>[] action = new Map[1];
        // Receives event 35 through EventPublisher; the one-slot array lets the anonymous receiver
        // hand the map back to the test.
        SDKEventReceiver receiver = new SDKEventReceiver() {
            @Subscribe(event = 35)
            void onAction(Map<String, String> map) {
                action[0] = map;
            }
        };
        EventPublisher.instance().register(receiver);
        intent.setData(Uri.parse("draviza://web?giftCode=G1&tab=shop"));
        WebActivity event = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // Detached right after setup, so only an event raised while the activity was created is
        // captured; action[0] stays null if none was.
        receiver.detach();
        assertEquals("G1", action[0].get("giftCode"));
        assertEquals("shop", action[0].get("tab"));
        assertTrue(event.isFinishing());
    }

    @Test
    public void commonDialogsCarryNothingOver() {
        // A loading dialog closed right after it was asked for does not stay on screen.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // show is followed at once by dismiss. Idling then runs any work the two calls posted, and
        // the latest dialog must still be hidden afterwards.
        LoadingDialog.INSTANCE.show(main);
        LoadingDialog.INSTANCE.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A guest-login question closed without confirming leaves its callback to no later dialog.
        Activity login = Robolectric.buildActivity(Asia2LoginActivity.class).setup().get();
        // The guest button opens the confirmation question; its close button dismisses it without
        // confirming.
        login.findViewById(R.id.bbg_layout_account_btn_guest).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bbg_layout_dialog_btn_close).performClick();
        // A fresh ProtocolActivity shows the next dialog, whose close button must be GONE, so
        // nothing set up for the closed question shows in it.
        Robolectric.buildActivity(ProtocolActivity.class).setup();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.bbg_layout_dialog_btn_close).getVisibility());
    }

    /**
     * Reads the URL last loaded into the page's web_view; it is null if nothing was loaded.
     */
    private static String loaded(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void twitterPageReturnsTheCallbackResult() {
        // The page starts from the X authorize URL passed as web_url.
        Intent intent = new Intent(context, TwitterWebActivity.class).putExtra("web_url", "https://x.com/i/oauth2/authorize");
        TwitterWebActivity page = Robolectric.buildActivity(TwitterWebActivity.class, intent).setup().get();
        // The client installed by the activity is driven directly with hand-built requests instead
        // of real navigation.
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // A URL other than the redirect URI returns false, which leaves the WebView to load it,
        // and the page stays open.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request("https://x.com/i/flow/login")));
        assertFalse(page.isFinishing());
        // The redirect URI with a code parameter is consumed (true). Its code, here abc, comes
        // back as the code extra of the RESULT_OK intent, and then the page finishes.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request(TwitterConfig.x_redirect_uri + "?state=s&code=abc")));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("abc", shadowOf(page).getResultIntent().getStringExtra("code"));
        assertTrue(page.isFinishing());
    }

    /**
     * Builds a main-frame GET request for the given URL with no headers, which is all
     * shouldOverrideUrlLoading reads here.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
