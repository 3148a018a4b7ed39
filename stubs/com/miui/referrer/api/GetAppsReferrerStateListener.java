// Stand-in for the listener type of Xiaomi's GetApps install-referrer library, which no registry serves.
// AppsFlyer implements it and, when the library's client class is present, hands it to that client. The
// client is not here, so AppsFlyer skips the Xiaomi referrer, as on a device without the library; the
// type exists only so that AppsFlyer's classes load on the JVM.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
}
