/*
 * Exercises core SDK helpers under Robolectric: SharePrefUtil object storage and first-use flags,
 * EventPublisher delivery to @Subscribe methods, UIUtils click throttling, the Init call through
 * MainActivity's Unity bridge, and ApiRequest callbacks through CommonApiManager against
 * SdkServer. The network test starts SdkServer on port 18080 and waits for results with run(),
 * which idles the main looper while callbacks arrive from other threads. Tests share SDK
 * singletons such as HttpHeader, so the network test restores the base URL it changes.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import com.draviza.sdk.api.ApiRequest;
import com.draviza.sdk.api.CommonApiManager;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.model.ResponseCode;
import com.draviza.sdk.model.ResponseData;
import com.draviza.sdk.model.SubmitRoleInfo;
import com.draviza.sdk.ui.UIUtils;
import com.draviza.sdk.util.SharePrefUtil;
import com.draviza.stub.server.QrRoutes;
import com.draviza.stub.server.SdkServer;
import com.draviza.yakuza.base.MainActivity;
import com.unity3d.player.UnityPlayer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Call;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Robolectric's application context, which backs the SharedPreferences used by SharePrefUtil.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void storedObjectsComeBackAndNullClears() {
        // Round trip of a custom model object: all four role fields must come back in order.
        SharePrefUtil.INSTANCE.saveObject(context, "sp_role_info", new SubmitRoleInfo("r1", "Ann", "s1", "East"));
        SubmitRoleInfo role = (SubmitRoleInfo) SharePrefUtil.INSTANCE.readObject(context, "sp_role_info");
        assertEquals(Arrays.asList("r1", "Ann", "s1", "East"),
                Arrays.asList(role.getRoleId(), role.getRoleName(), role.getServerId(), role.getServerName()));

        // A list is stored under a second key so the null save below can show it touches only its
        // own key.
        ArrayList<String> regions = new ArrayList<>(Arrays.asList("+82", "+886"));
        SharePrefUtil.INSTANCE.saveObject(context, "sp_region_code", regions);
        assertEquals(regions, SharePrefUtil.INSTANCE.readObject(context, "sp_region_code"));

        // Saving null clears the key, so readObject then returns null, while "sp_region_code"
        // still reads back the same list.
        SharePrefUtil.INSTANCE.saveObject(context, "sp_role_info", null);
        assertNull(SharePrefUtil.INSTANCE.readObject(context, "sp_role_info"));
        assertEquals(regions, SharePrefUtil.INSTANCE.readObject(context, "sp_region_code"));
    }

    @Test
    public void firstOperateIsTrueOncePerKey() {
        // The first call for a key answers true and records the key, so the second call answers
        // false; "other" is a separate key and is still new.
        assertTrue(SharePrefUtil.INSTANCE.isFirstOperate(context, "camera_permission"));
        assertFalse(SharePrefUtil.INSTANCE.isFirstOperate(context, "camera_permission"));
        assertTrue(SharePrefUtil.INSTANCE.isFirstOperate(context, "other"));
    }

    @Test
    public void eventsReachSubscribedMethodsUntilDetach() {
        final List<String> got = new ArrayList<>();
        SDKEventReceiver receiver = new SDKEventReceiver() {
            // Methods are chosen by event code; publish passes its extra arguments to the method's
            // parameters, here an int code and a message.
            @Subscribe(event = 90009)
            void onFail(int code, String message) {
                got.add(code + ":" + message);
            }

            // This method takes no parameters, so the string published with 90001 is not passed
            // on, yet the method still runs.
            @Subscribe(event = 90001)
            void onDone() {
                got.add("done");
            }
        };
        EventPublisher.instance().register(receiver);
        EventPublisher.instance().publish(90009, 7, "declined");
        EventPublisher.instance().publish(90001, "extra argument dropped");
        // After detach, the 90009 publish below must not reach onFail, so the list ends with only
        // two entries.
        receiver.detach();
        EventPublisher.instance().publish(90009, 8, "after detach");
        // Checked without idling the looper, so delivery must already have happened inside
        // publish.
        assertEquals(Arrays.asList("7:declined", "done"), got);
    }

    @Test
    public void oneClickDropsQuickRepeats() {
        // The first click passes and an immediate second one is refused.
        assertTrue(UIUtils.INSTANCE.isOneClick());
        assertFalse(UIUtils.INSTANCE.isOneClick());
        // Advancing the main looper clock 600 ms is enough for the next click to count again, so
        // the throttle window is at most 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(UIUtils.INSTANCE.isOneClick());
    }

    @Test
    public void initThroughTheBridgeAnswersZero() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Messages sent back to Unity accumulate across the test, so the count taken here marks
        // where this request's answer starts.
        int before = UnityPlayer.getMessages().size();
        MainActivity.GetInstance().RequestToSDK("{\"operateType\":\"Init\",\"session\":1,\"data\":\"\"}");
        // The answer is posted to the main looper, so it only appears after idling.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> answers = UnityPlayer.getMessages();
        assertTrue(answers.size() > before);
        // The newest message is taken as the Init answer; it echoes operateType and session and
        // carries code 0.
        JSONObject answer = new JSONObject(answers.get(answers.size() - 1));
        assertEquals("Init", answer.getString("operateType"));
        assertEquals(1, answer.getInt("session"));
        assertEquals(0, answer.getInt("code"));
        // Init also points HttpHeader at the local SdkServer address.
        assertEquals("http://127.0.0.1:18080/", HttpHeader.INSTANCE.getBaseUrl());
    }

    @Test
    public void requestsEndInSuccessOrFailedThenComplete() throws Exception {
        SdkServer.start(18080);
        HttpHeader.INSTANCE.setBaseUrl("http://127.0.0.1:18080/");
        // A model value is set before any request is built.
        HttpHeader.INSTANCE.setModel("test");
        // issueCode returns a code SdkServer knows; "unknown" below is not one, so that call fails
        // with 404.
        String code = QrRoutes.issueCode();
        List<String> got = new ArrayList<>();
        run(CommonApiManager.INSTANCE.getService().qrCodeScanned(code), got);
        run(CommonApiManager.INSTANCE.getService().qrCodeScanned("unknown"), got);
        // The service is fetched again after each base URL change, so this login goes to a
        // different port, cannot reach SdkServer, and is reported with ResponseCode.SERVER_ERROR.
        HttpHeader.INSTANCE.setBaseUrl("http://127.0.0.1:9/");
        run(CommonApiManager.INSTANCE.getService().qrCodeLogin(code), got);
        // Restored so later tests sharing HttpHeader talk to SdkServer again.
        HttpHeader.INSTANCE.setBaseUrl("http://127.0.0.1:18080/");
        assertEquals(Arrays.asList("success", "complete", "failed 404", "complete",
                "failed " + ResponseCode.SERVER_ERROR, "complete"), got);
        // The login failed, so the code stays in the SCANNED state set by the first call.
        assertEquals(QrRoutes.SCANNED, QrRoutes.state(code));
    }

    private static void run(Call<ResponseData> call, List<String> got) throws InterruptedException {
        // Wires one recorder per callback; every request is expected to end in one of success or
        // failed, followed by complete.
        ApiRequest<ResponseData> request = new ApiRequest<>();
        request.setApi(call);
        request.onSuccess(data -> add(got, "success"));
        request.onFailed((code, message) -> add(got, "failed " + code));
        request.onComplete(() -> add(got, "complete"));
        // Hence two new entries per request, e.g. a list of 2 entries must reach 4 before the next
        // request starts.
        int expected = got.size() + 2;
        CommonApiManager.INSTANCE.retrofit(CommonApiManager.INSTANCE, request);
        // Polls up to 200 times 50 ms, about 10 seconds, idling the main looper so callbacks
        // posted there run; if the entries never arrive, the list assertion in the caller fails.
        for (int i = 0; i < 200 && got.size() < expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns Unit because the ApiRequest callbacks take Kotlin functions that must return Unit.
     */
    private static Unit add(List<String> got, String what) {
        got.add(what);
        return Unit.INSTANCE;
    }
}
