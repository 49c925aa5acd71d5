package com.garvevik.doorknocking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Whether the network can be used now, asked of the system's connectivity service. init gives it
 * the application's context; before that there is no connection.
 */
public final class ConnectionGate {
    private static volatile Context appContext;

    private ConnectionGate() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    // Whether the device has a connected network.
    public static boolean isConnected() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // Whether downloads may use the network: connected, and background data not restricted.
    public static boolean isOpen() {
        ConnectivityManager manager = connectivity();
        return isConnected() && (Build.VERSION.SDK_INT < 24 || manager.getRestrictBackgroundStatus()
            != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    private static ConnectivityManager connectivity() {
        Context context = appContext;
        return context != null ?
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
