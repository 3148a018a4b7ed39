/*
 * Bridges a Unity game and a native SDK. Unity passes a JSON request holding operateType, session
 * and data to RequestToSDK, which parses it and hands it to SDKDistribute; that method records the
 * session and calls the matching SDK or tool method. sessionDic, a static table shared by all
 * these methods, keeps the latest session for each operateType, and a newer session for the same
 * operation first sends a SESSION_FAIL reply for the older one. Replies go back through the
 * SendToUnity overloads to the "Receive" method of the "SDKManager" object, and each reply clears
 * that operation's entry. Each lifecycle override also forwards to the SDK, and a
 * notification-permission value stored in the "BBG_PRE" preferences decides whether onStart
 * resumes the Unity player.
 */
package com.draviza.yakuza.base;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.draviza.sdk.ui.WebDialog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Holds whichever instance was constructed most recently, because every constructor call
     * overwrites it.
     */
    private static MainActivity mainActivity = null;
    private static Activity unityActivity = null;
    /**
     * Created once by the first constructor call and then shared by every instance.
     */
    public static DraviZaSDK draviZaSDK = null;
    public static int SPSession = 0;
    //判断Session是否在回调时被覆盖用的字典
    public static Dictionary<String, String> sessionDic = null;

    /**
     * Runs both for the activity the system launches and for the instance GetInstance may create
     * itself, so the static instance is whichever of these was built last.
     */
    public MainActivity() {
        mainActivity = this;
        if (draviZaSDK == null) {
            draviZaSDK = DraviZaSDK.Instance();
        }
    }

    /**
     * Refreshes unityActivity from UnityPlayer.currentActivity on every call. When no instance
     * exists yet it builds one with new, which runs only the constructor and none of the lifecycle
     * methods.
     */
    public static MainActivity GetInstance() {
        unityActivity = UnityPlayer.currentActivity;
        if (mainActivity == null) {
            mainActivity = new MainActivity();
        }
        return mainActivity;
    }

    /**
     * Returns the activity captured by the latest GetInstance call, and null before the first one.
     */
    public static Activity getUnityActivity() {
        return unityActivity;
    }

    /**
     * 调用BBGameSDK内的方法
     *
     * @param message operateType   方法名
     *                session       用于回调
     *                data          String 参数用Json字符串传
     */
    public void RequestToSDK(String message) {

        // A null message is dropped without any reply to Unity.
        if (message == null) {
            return;
        }
        SessionLog("Unity调用" + message);
        // All three keys are required, and session must be an int. A missing key or bad JSON
        // throws JSONException, which is only printed: no session is recorded and Unity gets no
        // reply. Example message: {"operateType":"Pay","session":5,"data":"{...}"}.
        try {
            JSONObject jsonObject = new JSONObject(message);
            String operateType = jsonObject.getString("operateType");
            int session = jsonObject.getInt("session");
            String data = jsonObject.getString("data");
            SDKDistribute(operateType, session, data);
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    /**
     * 判断对应方法Session是否被覆盖
     */
    private static void SessionCheck(String operateType, int session) {
        // Example: the table holds {"Pay":"3"} and a Pay request arrives with session 5.
        // DisuseSession("Pay", 3) tells Unity session 3 failed, and then "5" is stored. If session
        // 3 arrives again instead, nothing is sent and "3" is rewritten. SDKDistribute calls this
        // before its switch, so unrecognised operateType values also get an entry.
        if (sessionDic == null) {
            sessionDic = new Hashtable<>();
        }
        SessionLog(sessionDic.toString());
        String sessionString = String.valueOf(session);
        String storedSession = sessionDic.get(operateType);
        if (storedSession != null && !storedSession.equals(sessionString)) {
            DisuseSession(operateType, Integer.parseInt(storedSession));
        }
        sessionDic.put(operateType, sessionString);
        SessionLog("SessionCheck:" + sessionDic.toString());
    }

    /**
     * 根据OperateType获取Session
     */
    private static int GetSessionByOperateType(String operateType) {
        if (sessionDic == null) {
            return 0;
        }
        String storedSession = sessionDic.get(operateType);
        if (storedSession != null) {
            return Integer.parseInt(storedSession);
        }
        return 0;
    }

    /**
     * 从字典移除对应方法的Session
     */
    private static void RemoveOperateType(String operateType) {
        // Safe to call for an operation with no entry; it then only logs.
        if (sessionDic == null) {
            return;
        }
        if (sessionDic.get(operateType) != null) {
            sessionDic.remove(operateType);
        }
        SessionLog("RemoveSession:" + operateType);
        SessionLog(sessionDic.toString());
    }

    public static void SessionLog(String str) {
        Log.d("Session调试", str);
    }

    /**
     * 根据字符串调用对应的SDK方法
     *
     * @param operateType 方法名（字符串）
     * @param session     回调用的特征值
     * @param data        Json字符串参数
     */
    private void SDKDistribute(String operateType, int session, String data) {
        // The session has to be stored before the SDK call, because asynchronous results sent with
        // the three-argument SendToUnity find their session only through this table.
        SessionCheck(operateType, session);
        // Some cases reply SUCCESS at once, through the four-argument SendToUnity, with the
        // session given here. Init, Login, Logout, Pay, RefreshToken, RegisterPush, GetSafeArea
        // and RequestShopInfo send nothing here, so their entry stays until a later reply clears
        // it. StoreReview only logs.
        switch (operateType) {
            //home
            case "Init":
                SessionLog("operateType:Init");
                draviZaSDK.Init();
                break;
            case "Login":
                SessionLog("operateType:Login");
                draviZaSDK.Login();
                break;
            case "Logout":
                SessionLog("operateType:Logout");
                draviZaSDK.Logout();
                break;
            case "ClearAccounts":
                SessionLog("operateType:ClearAccounts");
                draviZaSDK.ClearAccounts();
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "Pay":
                SessionLog("operateType:Pay");
                draviZaSDK.Pay(data);
                break;
            case "OpenPrivacy":
                SessionLog("operateType:OpenPrivacy");
                draviZaSDK.OpenPrivacy();
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "OpenCustomer":
                SessionLog("operateType:OpenCustomer");
                draviZaSDK.OpenCustomer(data);
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "OpenProtocol":
                SessionLog("operateType:OpenProtocol");
                draviZaSDK.OpenProtocol();
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "RefreshToken":
                SessionLog("operateType:RefreshToken");
                draviZaSDK.RefreshToken();
                break;
            case "OpenUserCenter":
                SessionLog("operateType:OpenUserCenter");
                draviZaSDK.OpenUserCenter();
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "BI":
                SessionLog("operateType:BI");
                draviZaSDK.DraviZaBI(data);
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "RegisterPush":
                SessionLog("operateType:RegisterPush");
                draviZaSDK.RegisterPush(session);
                break;
            // The reply nests the device string under data inside the callback's own data key,
            // e.g. {"operateType":"GetDeviceInfo","code":...,"session":s,"data":{"data":"..."}}.
            // If building the JSON throws, no reply is sent and the entry stays.
            case "GetDeviceInfo": {
                SessionLog("operateType:GetDeviceInfo");
                String deviceInfo = draviZaSDK.GetDeviceInfo();
                try {
                    JSONObject json = new JSONObject();
                    json.put("data", deviceInfo);
                    SendToUnity(operateType, session, BBGCode.SUCCESS, json);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
            break;
            case "SubmitExtendData":
                SessionLog("operateType:SubmitExtendData");
                draviZaSDK.SubmitExtendData(data);
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "GetSafeArea":
                SessionLog("operateType:GetSafeArea");
                DraviZaAndroidTools.Instance().GetSafeArea(session);
                break;
            case "StoreReview":
                SessionLog("operateType:StoreReview");
                break;
            case "gotoAppStore":
                SessionLog("operateType:gotoAppStore");
                draviZaSDK.GotoAppStore(data);
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "GetTemperature": {
                SessionLog("operateType:GetTemperature");
                // The float is widened to double by JSONObject.put, which throws for NaN or
                // infinite values. The catch then swallows that, so Unity gets no reply.
                float temperature = DraviZaAndroidTools.Instance().GetCpuTemperature();
                try {
                    JSONObject json = new JSONObject();
                    JSONObject temperatureData = new JSONObject();
                    temperatureData.put("temperature", temperature);
                    json.put("data", temperatureData);
                    SendToUnity(operateType, session, BBGCode.SUCCESS, json);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
            break;
            case "RestartApp":
                SessionLog("operateType:RestartApp");
                // Uses the activity captured by GetInstance, which is null if GetInstance has
                // never run. The SUCCESS reply is sent after the restart call returns.
                DraviZaAndroidTools.RestartApp(getUnityActivity());
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            //Analytics
            case "InitAnalytics":
                SessionLog("operateType:InitAnalytics");
                draviZaSDK.InitBBGAnalytics(data);
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "Analytics":
                SessionLog("operateType:Analytics");
                draviZaSDK.BBGAnalytics(data);
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            //BugCatch
            case "BugCatchLog":
                SessionLog("operateType:BugCatchLog");
                draviZaSDK.BugCatchLog(data);
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "BugCatchSetUserId":
                SessionLog("operateType:BugCatchSetUserId");
                draviZaSDK.BugCatchSetUserId(data);
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            case "BugCatchSetCustomKey":
                SessionLog("operateType:BugCatchSetCustomKey");
                draviZaSDK.BugCatchSetCustomKey(data);
                SendToUnity(operateType, session, BBGCode.SUCCESS, null);
                break;
            //商城
            case "RequestShopInfo":
                SessionLog("operateType:RequestShopInfo");
                draviZaSDK.RequestShopInfo(data);
                break;
            // No reply is sent for an unknown operation, and its entry from SessionCheck is left
            // in the table.
            default:
                SessionLog("operateType Error ：" + operateType + "is not defined");
                break;
        }
    }

    /**
     * 功能:SDK调用结果(若回调前操作不清回调时将OperateType和Session置空)
     */
    public static void SendToUnity(String operateType, int session, int code, JSONObject data) {
        // Uses the session the caller passes instead of the stored one. It still removes the
        // operation's table entry even when the two differ.
        Map<String, Object> callback = new HashMap<>();
        callback.put("operateType", operateType);
        callback.put("code", code);
        callback.put("session", session);
        // The data key is left out entirely when there is no payload, rather than sent as null.
        if (data != null) {
            callback.put("data", data);
        }
        JSONObject json = new JSONObject(callback);
        UnityPlayer.UnitySendMessage("SDKManager", "Receive", json.toString());
        SessionLog("发送到Unity: " + json.toString());
        RemoveOperateType(operateType);
    }

    /**
     * 功能:SDK调用结果(若回调前操作不清回调时将OperateType和Session置空)
     */
    public static void SendToUnity(String operateType, int code, JSONObject data) {

        // A session of 0 means no request is pending. Only Login and Logout are still sent then,
        // with session 0 in the message; other late or repeated results are dropped. Example: Pay
        // is stored as "7", so the first result goes out with session 7 and removes the entry, and
        // a second Pay result finds 0 and is discarded.
        int session = GetSessionByOperateType(operateType);
        if (session == 0) {
            if (operateType.equals("Login") || operateType.equals("Logout")) {
                SessionLog("无Session调用，特殊处理 ： " + operateType);
            } else {
                SessionLog(operateType + "未找到对应的Session 此次回调不处理");
                return;
            }
        }

        Map<String, Object> callback = new HashMap<>();
        callback.put("operateType", operateType);
        callback.put("code", code);
        callback.put("session", session);
        if (data != null) {
            callback.put("data", data);
        }
        JSONObject json = new JSONObject(callback);
        UnityPlayer.UnitySendMessage("SDKManager", "Receive", json.toString());
        SessionLog("发送到Unity: " + json.toString());
        RemoveOperateType(operateType);
    }

    /**
     * Session被覆盖回调处理
     */
    private static void DisuseSession(String operateType, int session) {
        // Leaves the table alone, since SessionCheck overwrites the entry straight after this
        // call.
        Map<String, Object> callback = new HashMap<>();
        callback.put("operateType", operateType);
        callback.put("code", BBGCode.SESSION_FAIL);
        callback.put("session", session);
        JSONObject json = new JSONObject(callback);
        UnityPlayer.UnitySendMessage("SDKManager", "Receive", json.toString());
        SessionLog("弃用Session: " + json.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored value 2 marks "not yet decided", and onCreate asks again each time while it
        // stays 2. On Android 13 (API 33) and above the runtime request uses code 99, matched in
        // onRequestPermissionsResult. Older versions need no runtime grant, so PERMISSION_GRANTED
        // (0) is stored directly.
        SharedPreferences sharedPreferences = getSharedPreferences("BBG_PRE", MODE_PRIVATE);
        Log.d("+++++++++++ ", "POST_NOTIFICATIONS:" + sharedPreferences.getInt("POST_NOTIFICATIONS", 2));
        if (sharedPreferences.getInt("POST_NOTIFICATIONS", 2) == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 99);
            } else {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("POST_NOTIFICATIONS", PackageManager.PERMISSION_GRANTED);
                editor.apply();
            }
        }

        // The SDK gets onCreate after the permission handling, whatever that handling did.
        draviZaSDK.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = getSharedPreferences("BBG_PRE", MODE_PRIVATE);
        Log.d("+++++++++++ ", "onStart POST_NOTIFICATIONS:" + sharedPreferences.getInt("POST_NOTIFICATIONS", 2));
        // The Unity player is resumed, and given focus, only once the stored value has left 2:
        // either the user answered the request, or the device is below API 33.
        if (mUnityPlayer != null && sharedPreferences.getInt("POST_NOTIFICATIONS", 2) != 2) {
            mUnityPlayer.resume();
            onWindowFocusChanged(true);
        }
        draviZaSDK.onStart();
    }

    @Override
    protected void onDestroy() {

        // Depends on unityActivity, which only GetInstance sets, so the player's views are removed
        // and it quits only if GetInstance has run in this process.
        if (unityActivity != null) {
            mUnityPlayer.removeAllViews();
            mUnityPlayer.quit();
        }

        super.onDestroy();
        draviZaSDK.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        draviZaSDK.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = getSharedPreferences("BBG_PRE", MODE_PRIVATE);
        Log.d("+++++++++++ ", "onPause POST_NOTIFICATIONS:" + sharedPreferences.getInt("POST_NOTIFICATIONS", 2));
        if (mUnityPlayer != null && sharedPreferences.getInt("POST_NOTIFICATIONS", 2) != 2) {
            mUnityPlayer.resume();
            onWindowFocusChanged(true);
        }
        draviZaSDK.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        draviZaSDK.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses the player and reports lost focus whatever the stored permission value is.
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
            onWindowFocusChanged(false);
        }
        draviZaSDK.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        draviZaSDK.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //SDK需要回调的处理
        if (requestCode == 99) {
            //0 允许，-1 拒绝，2 未授权
            for (int index = 0; index < permissions.length; index++) {
                // Stores the raw grant result (0 granted, -1 denied) in place of 2. Later onCreate
                // calls then stop asking, and onStart resumes the Unity player.
                if (permissions[index].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.d("+++++++++++ ", "POST_NOTIFICATIONS:" + grantResults[index]);
                    SharedPreferences sharedPreferences = getSharedPreferences("BBG_PRE", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("POST_NOTIFICATIONS", grantResults[index]);
                    editor.apply();
                }
            }
        }
        // Forwarded to the SDK for every request code, including 99.
        draviZaSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        draviZaSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        draviZaSDK.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        draviZaSDK.onConfigurationChanged(newConfig);
    }

    /**
     * onStart and onStop call this directly as well as the system, so the SDK also sees those
     * focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        draviZaSDK.onWindowFocusChanged(hasFocus);
    }

    public void showWebDialog(String title, String url) {
        // Opens the dialog with this activity as its host.
        WebDialog.INSTANCE.showWebDialog(this, title, url);
    }

    /**
     * 获取字符串对应的资源常量
     */
    private int getStringId(String str) {
        // Resources.getIdentifier returns 0 when no string resource has this name, so callers must
        // treat 0 as "not found".
        return getResources().getIdentifier(str, "string", getPackageName());
    }
}
