/*
 * Forwards log text to Firebase Crashlytics through a lazily created shared instance. It also
 * finds string resources by name by reflecting over the app's generated R class, falling back to
 * zero or an empty string.
 */
package com.draviza.yakuza.base;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DraviZaExtraTools {

    private static DraviZaExtraTools instance;
    public static DraviZaExtraTools Instance() {
        if (instance == null) {
            instance = new DraviZaExtraTools();
        }
        return instance;
    }

    /*
    调试用：打印log到firebase
     */
    public void SendLogToFirebase(String str) {
        FirebaseCrashlytics.getInstance().log(str);
    }


    public static int getResourceIDByName(String packageName, String className, String name) {
        int id = 0;
        try {
            Class r = Class.forName(packageName + ".R");
            Class[] classes = r.getClasses();
            Class desireClass = null;

            for (int i = 0; i < classes.length; ++i) {
                // Nested names look like "pkg.R$string", so index 1 after splitting on '$' is the
                // inner name compared with className.
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }

            // With no matching class, id stays 0. A missing field or reflection error is swallowed
            // and also leaves 0.
            if (desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);
        } catch (Exception e) {

        }

        return id;
    }

    public static String getStringByName(Activity act, String name) {
        String myPackageName = act.getPackageName();
        int myResourceId = getResourceIDByName(myPackageName, "string", name);
        // Zero means not found, so unknown names return an empty string.
        if (myResourceId != 0) {
            return act.getString(myResourceId);
        } else {
            return "";
        }
    }

}
