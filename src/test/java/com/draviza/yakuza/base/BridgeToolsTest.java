/*
 * Robolectric tests that drive the bridge the way Unity does: each JSON request carries
 * operateType, session and a data string and goes to RequestToSDK on the instance
 * MainActivity.GetInstance() returns, and the answer is read back from UnityPlayer.getMessages()
 * by matching both operateType and session. Answers arrive through the main looper, so the helpers
 * keep idling it and sleeping until a matching message appears or time runs out. Analytics checks
 * read the events that AnalyticsRoutes recorded from the local server on port 18080.
 */
package com.draviza.yakuza.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.base.R;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.PackageUtil;
import com.draviza.stub.server.AnalyticsRoutes;
import com.draviza.stub.server.SdkServer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Through the bridge: RequestToSDK in, the answer Unity receives out. */
@RunWith(RobolectricTestRunner.class)
public class BridgeToolsTest {
    private MainActivity activity;
    private MainActivity unity;

    /**
     * Runs before each test in this order: the server must be listening and the manifest's content
     * providers created before the activity is set up, so that libraries are started and requests
     * have somewhere to go.
     */
    @Before
    public void launch() throws Exception {
        SdkServer.start(18080);
        AndroidHost.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        unity = MainActivity.GetInstance();
    }

    /**
     * data is passed as a string, so nested JSON has to be escaped text, as in the InitAnalytics
     * and Analytics calls below. If several answers match, the first recorded one is returned.
     */
    private JSONObject request(String op, int session, String data) throws Exception {
        unity.RequestToSDK(new JSONObject().put("operateType", op).put("session", session).put("data", data).toString());
        until(() -> !answers(op, session).isEmpty());
        return answers(op, session).get(0);
    }

    /**
     * Rescans the whole message list on every call and keeps only messages whose operateType and
     * session both match. A message without a session reads as 0 through optInt, which is why the
     * Logout answers are looked up with session 0.
     */
    private static List<JSONObject> answers(String op, int session) {
        List<JSONObject> found = new ArrayList<>();
        for (String message : UnityPlayer.getMessages()) {
            JSONObject json = json(message);
            if (json.optString("operateType").equals(op) && json.optInt("session") == session) found.add(json);
        }
        return found;
    }

    /**
     * Turns the checked JSONException into an unchecked one so the parse can be used inside
     * lambdas and streams.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * At most 500 rounds of idling the main looper and sleeping 20 ms, which is about 10 s of
     * sleeping. The final check runs the condition once more, so it passes if the condition became
     * true during the last round.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Counts the events the server recorded with this eventName. A recorded event that is not JSON
     * makes json() throw.
     */
    private static long count(String eventName) {
        return AnalyticsRoutes.events().stream().filter(e -> json(e).optString("eventName").equals(eventName)).count();
    }

    @Test
    public void pushTokenStaysTheSameAndClearAccountsAnswers() throws Exception {
        JSONObject first = request("RegisterPush", 101, "");
        // Two separate RegisterPush sessions must return the same 32-character token.
        JSONObject second = request("RegisterPush", 102, "");
        assertEquals(0, first.getInt("code"));
        String token = first.getJSONObject("data").getString("token");
        assertEquals(32, token.length());
        assertEquals(token, second.getJSONObject("data").getString("token"));
        assertEquals(0, request("ClearAccounts", 103, "").getInt("code"));
    }

    @Test
    public void deviceInfoAndAnalyticsEventsReachTheServerShowLoginOnce() throws Exception {
        // Sent without waiting for its answer, so Init is only queued ahead of the requests that
        // follow.
        unity.RequestToSDK("{\"operateType\":\"Init\",\"session\":202,\"data\":\"\"}");
        JSONObject info = request("GetDeviceInfo", 201, "");
        // The device data comes back as a JSON string nested in data.data, so it is parsed a
        // second time.
        JSONObject device = new JSONObject(info.getJSONObject("data").getString("data"));
        assertEquals("android", device.getString("os"));
        assertEquals(Build.MODEL, device.getString("deviceModel"));
        assertEquals(DeviceUtil.INSTANCE.getUUID(activity), device.getString("deviceId"));
        assertEquals(PackageUtil.INSTANCE.gameId(activity), device.getString("gameId"));

        assertEquals(0, request("InitAnalytics", 203, "{\"clientVersion\":\"1.2.0\",\"serverVersion\":\"7\"}").getInt("code"));
        // The baseline allows for show_login events that are already recorded, so the check below
        // only counts events added here: the two show_login requests, sessions 204 and 205, must
        // add exactly one.
        long shown = count("show_login");
        for (int session = 204; session <= 205; session++) {
            assertEquals(0, request("Analytics", session, "{\"category\":\"login\",\"eventName\":\"show_login\"}").getInt("code"));
        }
        request("Analytics", 206, "{\"eventName\":\"level_up\",\"roleId\":\"r1\",\"roleProperties\":\"{\\\"level\\\":2}\"}");
        until(() -> count("level_up") > 0 && count("show_login") > shown);
        // The extra 300 ms lets a late second show_login arrive, so that a duplicate would make
        // the count check fail.
        Thread.sleep(300);
        assertEquals(shown + 1, count("show_login"));

        JSONObject event = null;
        // If several level_up events are recorded, the last one is checked.
        for (String e : AnalyticsRoutes.events()) if (e.contains("level_up")) event = new JSONObject(e);
        assertEquals("1.2.0", event.getString("clientVersion"));
        assertEquals("", event.getString("versionStage"));
        assertEquals(activity.getString(R.string.BBGSDK_Distributor), event.getString("distributor"));
        assertEquals(2, event.getJSONObject("roleProperties").getInt("level"));
        assertEquals(device.getString("deviceId"), event.getJSONObject("environment").getString("deviceId"));
    }

    @Test
    public void biAndBugCatchRunTheirLibraries() throws Exception {
        String bi = "{\"facebook_event_name\":\"fb_level\",\"firebase_event_name\":\"level_up\",\"af_event_name\":\"af_level\",\"roleId\":\"r1\"}";
        // Debug logging is turned on so that AppsFlyer's "without providing DevKey" message, if
        // emitted, reaches ShadowLog for the check below.
        AppsFlyerLib.getInstance().setDebugLog(true);
        assertEquals(0, request("Init", 300, "").getInt("code"));
        assertEquals(0, request("BI", 301, bi).getInt("code"));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("without providing DevKey")));
        assertEquals(0, request("BugCatchSetUserId", 302, "{\"UserId\":\"u1\"}").getInt("code"));
        assertEquals(0, request("BugCatchSetCustomKey", 303, "{\"stage\":3,\"vip\":true}").getInt("code"));
        assertEquals(0, request("BugCatchLog", 304, "{\"Log\":\"stage 3\"}").getInt("code"));
        DraviZaExtraTools.Instance().SendLogToFirebase("debug line");
        // getStringByName must agree with a getIdentifier lookup for a name that exists, and
        // return "" for a name that has none.
        int id = activity.getResources().getIdentifier("BBGSDK_Distributor", "string", activity.getPackageName());
        assertEquals(activity.getString(id), DraviZaExtraTools.getStringByName(activity, "BBGSDK_Distributor"));
        assertEquals("", DraviZaExtraTools.getStringByName(activity, "no_such_string"));
    }

    @Test
    public void safeAreaTemperatureStoreAndRestart() throws Exception {
        JSONObject area = request("GetSafeArea", 401, "");
        assertEquals(0, area.getInt("code"));
        for (String side : new String[]{"left", "top", "right", "bottom"}) {
            assertEquals(0, area.getJSONObject("data").getJSONObject("data").getInt(side));
        }

        // The battery temperature extra is given in tenths of a degree: 315 must come back as
        // 31.5.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        JSONObject temperature = request("GetTemperature", 402, "");
        assertEquals(31.5, temperature.getJSONObject("data").getJSONObject("data").getDouble("temperature"), 0.001);

        request("gotoAppStore", 403, "{\"storeName\":\"google\"}");
        // getNextStartedActivity returns started intents in order, so each gotoAppStore request is
        // checked against the intent it started.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        request("gotoAppStore", 404, "{\"storeName\":\"onestore\",\"storeKey\":\"P1\"}");
        store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("onestore://common/product/P1"), store.getData());
        assertEquals("com.skt.skaf.A000Z00040", store.getPackage());

        assertEquals(0, request("RestartApp", 405, "").getInt("code"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking keeps only these two flags, so any other flags on the restart intent do not
        // affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void safeAreaFailsWithoutAWindow() throws Exception {
        // Only create() is called, not setup(), so the activity never becomes visible and
        // GetSafeArea is expected to fail with code 1100.
        Robolectric.buildActivity(MainActivity.class).create();
        MainActivity.GetInstance().RequestToSDK("{\"operateType\":\"GetSafeArea\",\"session\":451,\"data\":\"\"}");
        until(() -> !answers("GetSafeArea", 451).isEmpty());
        assertEquals(1100, answers("GetSafeArea", 451).get(0).getInt("code"));
    }

    @Test
    public void supersededSessionAnsweredOnceWithCodeOneAndUnknownIgnored() throws Exception {
        // Baselines, because earlier requests may already have left messages and Logout answers.
        int before = UnityPlayer.getMessages().size();
        int logoutsBefore = answers("Logout", 0).size();
        unity.RequestToSDK("{\"operateType\":\"GetSafeArea\",\"session\":501,\"data\":\"\"}");
        unity.RequestToSDK("{\"operateType\":\"GetSafeArea\",\"session\":502,\"data\":\"\"}");
        // Read without idling the looper: sending 502 while 501 is still pending answers 501 at
        // once with code 1.
        assertEquals(1, answers("GetSafeArea", 501).get(0).getInt("code"));
        until(() -> !answers("GetSafeArea", 502).isEmpty());
        unity.RequestToSDK("{\"operateType\":\"NoSuchOperation\",\"session\":503,\"data\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers("GetSafeArea", 501).size());
        assertEquals(0, answers("GetSafeArea", 502).get(0).getInt("code"));
        // Exactly two new messages, one for 501 and one for 502, show that NoSuchOperation
        // produced no answer.
        assertEquals(before + 2, UnityPlayer.getMessages().size());

        // A late callback for an operation already answered is dropped; Login and Logout still pass
        request("GetDeviceInfo", 504, "");
        int answered = UnityPlayer.getMessages().size();
        // GetDeviceInfo with session 0 was already answered for session 504, so this call must not
        // add a message.
        MainActivity.SendToUnity("GetDeviceInfo", 0, null);
        assertEquals(answered, UnityPlayer.getMessages().size());
        MainActivity.SendToUnity("Logout", 0, null);
        assertEquals(1, answers("Logout", 0).size() - logoutsBefore);
    }

    @Test
    public void showWebDialogShowsThePage() {
        // The page URL points at the local server started in launch(). The dialog's R.id.title
        // view must show the title that was passed in.
        unity.showWebDialog("Terms", "http://127.0.0.1:18080/terms");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Terms", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    }
}
