package com.lantavel.BTSbestsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, asked of the system's connectivity service.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the active network is connected. */
    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) AudioPlayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
