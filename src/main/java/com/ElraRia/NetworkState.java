/*
 * Answers whether the active network is connected and whether it is Wi-Fi. The answers come from
 * the system connectivity service through a context stored once by init. Before init runs, both
 * checks return false.
 */
package com.ElraRia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the active network allows. Downloads are allowed on any connected network; isWifi tells a
 * Wi-Fi connection apart. AudioCacheService hands it the context in onCreate.
 */
public final class NetworkState {
    private static Context context;

    static void init(Context context) {
        // The application context is stored rather than the caller's, so the static field does not
        // hold on to a service or activity after it ends.
        NetworkState.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        // A null context (init not yet called) or a missing service both yield null, which the two
        // checks below treat as no network.
        ConnectivityManager connectivity = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }

    public static boolean isDownloadAllowed() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo network = getActiveNetwork();
        // Connected mobile or other non-Wi-Fi networks return false here while isDownloadAllowed
        // still returns true.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
