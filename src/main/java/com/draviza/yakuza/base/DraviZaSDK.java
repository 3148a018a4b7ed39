/*
 * Connects string-based calls to the DraviZa account and payment SDK, its BBG analytics, Facebook,
 * Firebase and AppsFlyer event logging, Crashlytics, Tencent push, app-store links and SDK
 * language. Most public methods parse a JSON string with org.json and copy selected fields into
 * SDKParams, a Bundle or a Map before calling the library. Results go back through
 * MainActivity.SendToUnity as a channel name, a BBGCode and an optional JSON payload, either
 * directly or from the sdkEventReceiver handlers. onCreate must register that receiver before SDK
 * replies can be forwarded, and Init must run before InitBBGAnalytics so the distributor field is
 * set.
 */
package com.draviza.yakuza.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.analytics.BBGAnalytics;
import com.draviza.sdk.analytics.model.BBGEvent;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.BBGLanguage;
import com.draviza.sdk.model.SDKParams;
import com.draviza.sdk.ui.ProtocolActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DraviZaSDK {
    /**
     * Created lazily by Instance(). The constructor is also public, so an object built directly
     * would have its own distributor and isBiLogin rather than sharing these.
     */
    private static DraviZaSDK instance = null;
    /**
     * Set by BBGAnalytics the first time a show_login event passes. Nothing here resets it, so
     * every later show_login on this object is dropped.
     */
    private boolean isBiLogin = false;

    private Activity activity = MainActivity.getUnityActivity();

    //sdk回调事件
    SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {

        // These handlers do nothing until onCreate registers this receiver with DraviZaSdk. Each
        // one logs and then forwards a fixed channel name and BBGCode to MainActivity.SendToUnity.
        @Subscribe(event = 1)
        void onSdkInitSuccess() {
            Log.d("[DraviZaSDK]", "初始化成功");
            MainActivity.SendToUnity("Init", BBGCode.SUCCESS, null);
        }

        @Subscribe(event = 2)
        void onSdkInitFailed(String errorMessage) {
            // The SDK's error text goes to neither the log nor Unity; the caller only sees
            // INIT_FAIL with a null payload.
            Log.e("[DraviZaSDK]", "初始化失败");
            MainActivity.SendToUnity("Init", BBGCode.INIT_FAIL, null);
        }

        @Subscribe(event = 9)
        void onSdkPayFail(int code, String message) {
            Log.e("[DraviZaSDK]", "支付失败:" + message);
            // Pay failure is the only pay outcome with a payload: code 3 and message "x" become
            // {"code":3,"message":"x"}. If building it throws, the exception is printed and no Pay
            // reply is sent at all.
            try {
                JSONObject sendObject = new JSONObject();
                sendObject.put("code", code);
                sendObject.put("message", message);
                MainActivity.SendToUnity("Pay", BBGCode.PAY_FAIL, sendObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 8)
        void onSdkPayCancel() {
            Log.d("[DraviZaSDK]", "支付取消");
            MainActivity.SendToUnity("Pay", BBGCode.PAY_CANCEL, null);
        }

        @Subscribe(event = 7)
        void onSdkPaySuccess() {
            Log.d("[DraviZaSDK]", "支付成功");
            MainActivity.SendToUnity("Pay", BBGCode.SUCCESS, null);
        }

        @Subscribe(event = 4)
        void onSdkLoginSuccess(String userUid, String token) {
            Log.d("[DraviZaSDK]", "登录成功");
            // The payload carries both token and userUid, so the receiving side can identify the
            // account without a separate query.
            try {
                JSONObject sendObject = new JSONObject();
                sendObject.put("token", token);
                sendObject.put("userUid", userUid);
                MainActivity.SendToUnity("Login", BBGCode.SUCCESS, sendObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 5)
        void onSdkLoginFailed(String errorMessage) {
            // The message is only logged here; Unity receives LOGIN_FAIL with a null payload.
            Log.e("[DraviZaSDK]", "登录失败：" + errorMessage);
            MainActivity.SendToUnity("Login", BBGCode.LOGIN_FAIL, null);
        }

        @Subscribe(event = 13)
        void onSdkLogoutSuccess() {
            Log.d("[DraviZaSDK]", "登出成功");
            MainActivity.SendToUnity("Logout", BBGCode.SUCCESS, null);
        }

        @Subscribe(event = 14)
        void onSdkLogoutFailed(String errorMessage) {
            Log.d("[DraviZaSDK]", "登出失败: " + errorMessage);
            MainActivity.SendToUnity("Logout", BBGCode.LOGOUT_FAIL, null);
        }

        @Subscribe(event = 3001)
        void onSdkQuerySkusSuccess(String skus) {
            // skus must be JSON array text: "[{…}]" is sent as {"products":[{…}]}. Any other text
            // makes the JSONArray constructor throw, and then no RequestShopInfo reply is sent.
            try {
                JSONObject sendObject = new JSONObject();
                sendObject.put("products", new JSONArray(skus));
                MainActivity.SendToUnity("RequestShopInfo", BBGCode.SUCCESS, sendObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 3002)
        void onSdkQuerySkusFail(String errorMessage) {
            Log.d("[DraviZaSDK]", "查询失败: " + errorMessage);
            try {
                JSONObject sendObject = new JSONObject();
                // The failure code is always -1 because the SDK event supplies only a message.
                sendObject.put("code", -1);
                sendObject.put("message", errorMessage);
                MainActivity.SendToUnity("RequestShopInfo", BBGCode.REQUEST_SHOP_INFO_FAIL, sendObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 4001)
        void onSdkRefreshTokenSuccess(String token) {
            Log.d("[DraviZaSDK]", "刷新成功");
            // On refresh failure below, only REFRESH_TOKEN_FAIL is sent, without the error text.
            try {
                JSONObject sendObject = new JSONObject();
                sendObject.put("token", token);
                MainActivity.SendToUnity("RefreshToken", BBGCode.SUCCESS, sendObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 4002)
        void onSdkRefreshTokenFail(String errorMessage) {
            Log.d("[DraviZaSDK]", "刷新失败");
            MainActivity.SendToUnity("RefreshToken", BBGCode.REFRESH_TOKEN_FAIL, null);
        }
    };

    int num = 0;

    public static DraviZaSDK Instance() {
        // Creating the instance also runs the field initializers, which build the receiver and
        // read the Unity activity.
        if (instance == null)
            instance = new DraviZaSDK();
        return instance;
    }

    public DraviZaSDK() {
    }

    String distributor;

    public void onCreate(Bundle savedInstanceState) {
        // 订阅事件
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);
    }


    /**
     * This hook and the other lifecycle hooks below have empty bodies, so forwarding lifecycle
     * calls here changes no state.
     */
    public void onStart() {
    }

    public void onResume() {
    }


    public void onPause() {
    }


    public void onStop() {
    }

    public void onRestart() {
    }


    public void onDestroy() {
    }


    public void onNewIntent(Intent intent) {

    }


    public void onConfigurationChanged(Configuration newConfig) {
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }


    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }


    public void onBackPressed() {
    }


    public void onWindowFocusChanged(boolean hasFocus) {

    }

    /**
     * SDK init
     * 初始化sdk
     */
    public void Init() {
        // This call sends no reply itself; only the receiver's init handlers send to the "Init"
        // channel.
        DraviZaSdk.defaultSdk().initSdk(MainActivity.getUnityActivity(), null);
        // An empty resource value falls back to "DraviZa_ASIA". InitBBGAnalytics reads this field,
        // so Init must run first or null is passed as the distributor.
        distributor = DraviZaExtraTools.getStringByName(MainActivity.getUnityActivity(), "BBGSDK_Distributor");
        if (distributor.isEmpty())
            distributor = "DraviZa_ASIA";
    }

    /**
     * 登录
     */
    public void Login() {
        // Sends nothing to Unity itself: a "Login" reply comes only from the receiver handlers.
        // RefreshToken and Logout below work the same way for the "RefreshToken" and "Logout"
        // channels.
        DraviZaSdk.defaultSdk().login(MainActivity.getUnityActivity(), null);
    }

    /**
     * 刷新token
     */
    public void RefreshToken() {
        DraviZaSdk.defaultSdk().refreshToken(MainActivity.getUnityActivity(), null);
    }

    /**
     * 登出
     */
    public void Logout() {
        DraviZaSdk.defaultSdk().logout(MainActivity.getUnityActivity(), null);
    }

    /**
     * 上报游戏角色信息
     */
    public void SubmitExtendData(String json) {
        try {
            // Uses optString, so missing keys become "" and a partial object still submits:
            // {"roleId":"7","roleLevel":12} sends role_id "7", role_level "12" and the other three
            // as "". Text that is not valid JSON submits nothing and reports nothing.
            JSONObject jsonObject = new JSONObject(json);

            SDKParams sdkParams = new SDKParams();
            sdkParams.put("role_id", jsonObject.optString("roleId"));
            sdkParams.put("role_name", jsonObject.optString("roleName"));
            sdkParams.put("role_level", jsonObject.optString("roleLevel"));
            sdkParams.put("zone_id", jsonObject.optString("zoneId"));
            sdkParams.put("zone_name", jsonObject.optString("zoneName"));

            DraviZaSdk.defaultSdk().submitRoleData(MainActivity.getUnityActivity(), sdkParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付
     */
    public void Pay(String json) {
        try {
            // Unlike SubmitExtendData, every key is read with getString, so any missing key
            // throws. The catch then reports PAY_FAIL with a null payload. pay_way is always
            // "google", whatever the input holds.
            JSONObject jsonObject = new JSONObject(json);
            SDKParams sdkParams = new SDKParams();
            // 游戏角色信息
            sdkParams.put("role_id", jsonObject.getString("roleId"));
            sdkParams.put("role_name", jsonObject.getString("roleName"));
            sdkParams.put("zone_id", jsonObject.getString("serverId"));
            sdkParams.put("zone_name", jsonObject.getString("serverName"));
            // 支付方式
            sdkParams.put("pay_way", "google");
            // 商品信息等
            sdkParams.put("product_id", jsonObject.getString("productId"));
            sdkParams.put("cp_order_id", jsonObject.getString("orderId"));
            sdkParams.put("callback_info", jsonObject.getString("callbackInfo"));
            sdkParams.put("notify_url", jsonObject.getString("notifyUrl"));
            DraviZaSdk.defaultSdk().pay(MainActivity.getUnityActivity(), sdkParams);
        } catch (JSONException e) {
            e.printStackTrace();
            MainActivity.SendToUnity("Pay", BBGCode.PAY_FAIL, null);
        }
    }

    /**
     * 获取商店信息
     */
    public void RequestShopInfo(String productId) {
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("product_id", productId);
        // productId is passed through as is, without JSON parsing; the reply arrives on
        // "RequestShopInfo" from the query handlers.
        DraviZaSdk.defaultSdk().querySkus(MainActivity.GetInstance(), sdkParams);
    }

    /**
     * 打开客服界面
     */
    public void OpenCustomer(String json) {
        // A null or empty string opens customer service with no role data. A non-empty string must
        // contain all four role keys, or nothing opens and nothing is reported.
        if (json == null || json.isEmpty()) {
            DraviZaSdk.defaultSdk().openCustomerService(MainActivity.getUnityActivity(), null);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                SDKParams sdkParams = new SDKParams();
                sdkParams.put("role_id", jsonObject.getString("roleId"));
                sdkParams.put("role_name", jsonObject.getString("roleName"));
                sdkParams.put("zone_id", jsonObject.getString("serverId"));
                sdkParams.put("zone_name", jsonObject.getString("serverName"));
                // expand is the only optional key and defaults to "".
                sdkParams.put("faq_expand", jsonObject.optString("expand", ""));
                DraviZaSdk.defaultSdk().openCustomerService(MainActivity.getUnityActivity(), sdkParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开账户中心
     */
    public void OpenUserCenter() {
        DraviZaSdk.defaultSdk().openAccountCenter(MainActivity.getUnityActivity(), null);
        // SUCCESS is sent as soon as openAccountCenter returns, not in response to anything the
        // account center reports.
        MainActivity.SendToUnity("OpenUserCenter", BBGCode.SUCCESS, null);
    }


    /**
     * init BBG analytics
     */
    public void InitBBGAnalytics(String params) {
        try {
            JSONObject obj = new JSONObject(params);
            // Missing keys fall back to defaults: {"clientVersion":"1.2"} initialises with client
            // "1.2", server "0" and stage "". The distributor comes from Init.
            String clientVersion = obj.optString("clientVersion", "0");
            String serverVersion = obj.optString("serverVersion", "0");
            String versionStage = obj.optString("versionStage", "");
            BBGAnalytics.INSTANCE.initConfig(MainActivity.getUnityActivity(), clientVersion, serverVersion, versionStage, distributor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 填充 BBGAnalytics
     */
    public void BBGAnalytics(String params) {
        // The raw parameter text is written to MainActivity.SessionLog before parsing, so even
        // invalid JSON leaves a trace.
        Log("BBGAnalytics" + params);
        try {
            JSONObject jObject = new JSONObject(params);
            String category = jObject.optString("category", "");
            String eventName = jObject.optString("eventName", "");
            String openId = jObject.optString("openId", "");
            String serverId = jObject.optString("serverId", "");
            String roleId = jObject.optString("roleId", "");
            String roleName = jObject.optString("roleName", "");
            // optString turns an object value into its JSON text: {"properties":{"a":1}} yields
            // eventProperties "{"a":1}".
            String roleProperties = jObject.optString("roleProperties", "");
            String eventProperties = jObject.optString("properties", "");

            // show_login is reported only once per session
            if (eventName.equals("show_login")) {
                if (isBiLogin) return;
                isBiLogin = true;
            }

            // trace serialises the event to JSON, and uploadToBBG sends that string, so the two
            // calls must stay in this order.
            BBGEvent bbgEvent = new BBGEvent().create(category, eventName, openId, serverId, roleId, roleName, roleProperties, eventProperties);
            // to json
            String json = BBGAnalytics.INSTANCE.trace(bbgEvent);
            // upload
            BBGAnalytics.INSTANCE.uploadToBBG(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取device信息
     */
    public String GetDeviceInfo() {
        // Returns the analytics library's environment string without change.
        return BBGAnalytics.INSTANCE.getEnvironment();
    }

    /**
     * 触发事件
     */
    public void DraviZaBI(String params) {
        // After a successful parse the Bundle holds exactly five string entries, which are shared
        // by all three loggers.
        Bundle param = new Bundle();

        String facebookEventName = "";
        String firebaseEventName = "";
        String afEventName = "";

        Log.i("-------------------", "DraviZaBI");
        // If params is not valid JSON, the event names stay empty and the Bundle stays empty; each
        // logger runs only with its event name, and Unity still receives a "BI" result of 0.
        try {
            JSONObject jObject = new JSONObject(params);
            facebookEventName = jObject.optString("facebook_event_name", "");
            firebaseEventName = jObject.optString("firebase_event_name", "");
            afEventName = jObject.optString("af_event_name", "");
            param.putString("roleId", jObject.optString("roleId", ""));
            param.putString("roleName", jObject.optString("roleName", ""));
            param.putString("serverId", jObject.optString("serverId", ""));
            param.putString("serverName", jObject.optString("serverName", ""));
            param.putString("example", jObject.optString("example", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //facebook
        if (!facebookEventName.isEmpty()) {
            // A new AppEventsLogger is created on each call that names a Facebook event.
            AppEventsLogger logger = AppEventsLogger.newLogger(MainActivity.getUnityActivity());
            logger.logEvent(facebookEventName, param);
        }

        //gcp
        if (!firebaseEventName.isEmpty()) {
            Log.i("-------------------", "DraviZaBI");

            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            // When Google Play services reports anything other than SUCCESS, the Firebase event is
            // skipped without any log or reply.
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(MainActivity.getUnityActivity());
            if (resultCode == ConnectionResult.SUCCESS) {
                Log.i("-------------------", "DraviZaBI");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.getUnityActivity());
                firebaseAnalytics.logEvent(firebaseEventName, param);
            }
        }

        //appsflyer
        Map<String, Object> eventParams = new HashMap<>();
        // AppsFlyer takes a Map rather than a Bundle, so the entries are copied. They were all
        // stored as strings, so getString returns them unchanged and "" is only a fallback.
        for (String key : param.keySet()) {
            String value = param.getString(key, "");
            eventParams.put(key, value);
        }
        //提交AF事件
        if (!afEventName.isEmpty()) {
            AppsFlyerLib.getInstance().logEvent(MainActivity.getUnityActivity(), afEventName, eventParams);
        }

        // BI SUCCESS is sent even when no event name was set and no logger ran.
        MainActivity.SendToUnity("BI", BBGCode.SUCCESS, null);
    }

    /**
     * 打开隐私政策
     */
    public void OpenPrivacy() {
        Intent intent = new Intent(MainActivity.getUnityActivity(), ProtocolActivity.class);
        // OpenPrivacy and OpenProtocol start the same ProtocolActivity and differ only in the
        // protocol_type extra.
        intent.putExtra("protocol_type", "protocol_privacy");
        MainActivity.getUnityActivity().startActivity(intent);
    }

    /**
     * log
     */
    public void Log(String log) {
        // Calls MainActivity.SessionLog, not android.util.Log; the class's Log.d and Log.e calls
        // still reach android.util.Log because they pass two arguments.
        MainActivity.SessionLog(log);
    }

    /**
     * 打开服务协议
     */
    public void OpenProtocol() {
        Intent intent = new Intent(MainActivity.getUnityActivity(), ProtocolActivity.class);
        intent.putExtra("protocol_type", "protocol_service");
        MainActivity.getUnityActivity().startActivity(intent);
    }

    /**
     * 崩溃上报
     * BugCatchSetUserId
     */
    public void BugCatchSetUserId(String param) {
        try {
            JSONObject jObject = new JSONObject(param);
            // The key is "UserId" with a capital U; if it is missing, getString throws and the
            // Crashlytics user id stays as it was.
            String userId = jObject.getString("UserId");
            FirebaseCrashlytics.getInstance().setUserId(userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * set custom key
     */
    public void BugCatchSetCustomKey(String param) {
        try {
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            JSONObject jObject = new JSONObject(param);

            // Each top-level key becomes a custom key, and getString coerces values to text:
            // {"level":5,"map":"a"} sets level "5" and map "a".
            Iterator<String> iterators = jObject.keys();

            while (iterators.hasNext()) {
                String key = iterators.next();
                String value = jObject.getString(key);

                instance.setCustomKey(key, value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * catch log
     */
    public void BugCatchLog(String param) {
        try {
            JSONObject jObject = new JSONObject(param);
            // The message must be under "Log"; without it nothing is logged to Crashlytics.
            String log = jObject.getString("Log");
            FirebaseCrashlytics.getInstance().log(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /*------------------------------tencent push------------------------------------------*/

    /**
     * 注册推送
     */
    public void RegisterPush(final int session) {
        // Enabled on each call, before registerPush runs.
        XGPushConfig.enableOtherPush(MainActivity.getUnityActivity(), true);

        // session is echoed back in both callbacks through the four-argument SendToUnity, so the
        // caller can match the reply to its request.
        XGPushManager.registerPush(MainActivity.getUnityActivity(), new XGIOperateCallback() {

            @Override
            public void onSuccess(Object data, int flag) {
                Log.d("TPush", "注册成功，设备token为：" + data);
                try {
                    JSONObject sendObject = new JSONObject();
                    sendObject.put("token", data.toString());
                    MainActivity.SendToUnity("RegisterPush", session, BBGCode.SUCCESS, sendObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                try {
                    JSONObject sendObject = new JSONObject();
                    // errCode is sent as a string (for example 5 becomes "5"), unlike
                    // onSdkPayFail, which sends a number.
                    sendObject.put("code", "" + errCode);
                    sendObject.put("message", msg);
                    MainActivity.SendToUnity("RegisterPush", session, BBGCode.REGISTER_PUSH_FAIL, sendObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 解除注册推送
     */
    public void ClearAccounts() {
        // Sends no reply to Unity.
        XGPushManager.clearAccounts(MainActivity.getUnityActivity());
    }


    /*--------------------------------------goto app store---------------------------------*/
    public void GotoAppStore(String param) {
        try {
            JSONObject jObject = new JSONObject(param);
            // optString returns "" for a missing key, so the switch never receives null.
            String storeName = jObject.optString("storeName");
            String storeKey = jObject.optString("storeKey");

            String storePackage = "";

            // Any unlisted storeName leaves storePackage empty.
            switch (storeName) {
                case "google":
                    storePackage = "com.android.vending";
                    break;
                case "yingyongbao":
                    storePackage = "com.tencent.android.qqdownloader";
                    break;
                case "360":
                    storePackage = "com.qihoo.appstore";
                    break;
                case "baidu":
                    storePackage = "com.baidu.appsearch";
                    break;
                case "xiaomi":
                    storePackage = "com.xiaomi.market";
                    break;
                case "huawei":
                    storePackage = "com.huawei.appmarket";
                    break;
                case "wandoujia":
                    storePackage = "com.wandoujia.phoenix2";
                    break;
                case "91shoujizhushou":
                    storePackage = "com.dragon.android.pandaspace";
                    break;
                case "anzhi":
                    storePackage = "com.hiapk.marketpho";
                    break;
                case "yingyonghui":
                    storePackage = "com.yingyonghui.market";
                    break;
                case "qqshoujiguanjia":
                    storePackage = "com.tencent.qqpimsecure";
                    break;
                case "jifeng":
                    storePackage = "com.mappn.gfan";
                    break;
                case "pp":
                    storePackage = "com.pp.assistant";
                    break;
                case "oppo":
                    storePackage = "com.oppo.market";
                    break;
                case "zhongxing":
                    storePackage = "zte.com.market";
                    break;
                case "lianxiang":
                    storePackage = "com.lenovo.leos.appstore";
                    break;
                case "vivo":
                    storePackage = "com.bbk.appstore";
                    break;
                case "samsung":
                    storePackage = "com.sec.android.app.samsungapps";
                    break;
                case "onestore":
                    storePackage = "com.skt.skaf.A000Z00040";
                    break;
            }

            try {
                String packageName = MainActivity.getUnityActivity().getPackageName();

                Uri uri;
                if ("onestore".equals(storeName))
                    uri = Uri.parse("onestore://common/product/" + storeKey);
                else
                    uri = Uri.parse("market://details?id=" + packageName);

                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // When no package is set, Android picks any app that handles the market URI.
                if (!storePackage.isEmpty()) {
                    myAppLinkToMarket.setPackage(storePackage);
                }
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no installed app can handle the intent, startActivity throws
                // ActivityNotFoundException; the inner catch prints it, and nothing is reported
                // back.
                MainActivity.getUnityActivity().startActivity(myAppLinkToMarket);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * set sdk language
     */
    public void SetLanguage(String param) {
        // The match is exact and case-sensitive: "cn", null or any other code leaves the current
        // language unchanged. JP sets a language-only locale, while EN and KR set country locales
        // (US, KOREA).
        if ("CN".equals(param)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.SIMPLIFIED_CHINESE);
            return;
        }

        if ("TW".equals(param)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.TRADITIONAL_CHINESE);
            return;
        }

        if ("JP".equals(param)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.JAPANESE);
            return;
        }

        if ("EN".equals(param)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.US);
            return;
        }

        if ("KR".equals(param)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.KOREA);
            return;
        }
    }


}
