package com.draviza.yakuza.base;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import org.json.JSONObject;

/**
 * Device helpers for Unity: the display's safe area, the battery temperature and an app restart.
 */
public class DraviZaAndroidTools {
    /**
     * Created on the first Instance() call.
     */
    private static DraviZaAndroidTools instance;

    public static DraviZaAndroidTools Instance() {
        if (instance == null) {
            instance = new DraviZaAndroidTools();
        }
        return instance;
    }

    /**
     * Answers Unity from the main thread with the display cutout's safe insets in pixels (all 0
     * without a cutout), or with GET_SAFE_AREA_FAIL when the activity has no attached window.
     */
    public void GetSafeArea(final int session) {
        Activity activity = MainActivity.getUnityActivity();
        // With no Unity activity there is no window, so failure is answered at once.
        if (activity == null) {
            answer(session, BBGCode.GET_SAFE_AREA_FAIL, null);
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        // Insets are view state, so they are read on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            WindowInsets insets = decor.getRootWindowInsets();
            // getRootWindowInsets gives null until the view is attached.
            if (insets == null) {
                answer(session, BBGCode.GET_SAFE_AREA_FAIL, null);
                return;
            }
            try {
                JSONObject area = new JSONObject();
                // Cutouts exist from API 28; older devices report all insets as 0.
                DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? insets.getDisplayCutout() : null;
                area.put("left", cutout == null ? 0 : cutout.getSafeInsetLeft());
                area.put("top", cutout == null ? 0 : cutout.getSafeInsetTop());
                area.put("right", cutout == null ? 0 : cutout.getSafeInsetRight());
                area.put("bottom", cutout == null ? 0 : cutout.getSafeInsetBottom());
                // The insets go under "data", for example
                // {"data":{"left":0,"top":80,"right":0,"bottom":0}}.
                JSONObject json = new JSONObject();
                json.put("data", area);
                answer(session, BBGCode.SUCCESS, json);
            } catch (Exception e) {
                answer(session, BBGCode.GET_SAFE_AREA_FAIL, null);
            }
        });
    }

    // A request superseded by a newer GetSafeArea was already answered with code 1 by MainActivity
    private static void answer(int session, int code, JSONObject data) {
        // Only the session last stored for GET_SAFE_AREA is answered; any other is dropped.
        if (MainActivity.sessionDic != null
                && String.valueOf(session).equals(MainActivity.sessionDic.get(BBGConstant.GET_SAFE_AREA))) {
            MainActivity.SendToUnity(BBGConstant.GET_SAFE_AREA, session, code, data);
        }
    }

    /** The battery temperature in °C from the sticky battery broadcast; 0 when none is known. */
    public float GetCpuTemperature() {
        Activity activity = MainActivity.getUnityActivity();
        // A null receiver only reads the sticky broadcast and registers nothing.
        Intent battery = activity == null ? null
                : activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0f;
        }
        // EXTRA_TEMPERATURE is in tenths of a degree, so 325 gives 32.5.
        return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
    }

    /** Starts the app's launch activity in a new task that replaces the current one. */
    public static void RestartApp(Activity activity) {
        if (activity == null) {
            return;
        }
        // With no launch activity, nothing happens.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
            return;
        }
        // CLEAR_TASK works only together with NEW_TASK; together they remove the old task's
        // activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
