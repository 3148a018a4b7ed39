package com.draviza.yakuza.base;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.test.core.app.ApplicationProvider;

import java.util.Arrays;
import java.util.Comparator;

import org.robolectric.Robolectric;

/**
 * What Android does and Robolectric leaves out: at process start the content providers the manifest
 * declares are created (highest initOrder first), which is how the served libraries (Firebase,
 * Facebook) start.
 */
public final class AndroidHost {
    private AndroidHost() {
    }

    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Descending initOrder, as Android creates providers; equal orders keep manifest order,
        // since Arrays.sort on objects is stable.
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo info : providers) {
            // Passing the manifest's ProviderInfo gives each provider its declared authority and
            // metadata; a class missing from the classpath throws here.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }
}
