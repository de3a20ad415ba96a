/*
 * Reads the active network from the system ConnectivityManager and maps it to one of four
 * ConnectionType values, each carrying the lowercase name that callers report. The subtype name
 * comes from the same active NetworkInfo.
 */
package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network that the device is on now.
 */
public class Connectivity {

    public enum ConnectionType {
        None("none"),
        Wifi("wifi"),
        Carrier("carrier"),
        Other("other");

        private final String name;

        ConnectionType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static NetworkInfo activeNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no ConnectivityManager, the device is treated as having no network.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static ConnectionType getConnectionType(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        // An active network that is not yet connected, for example one still connecting, also
        // counts as None.
        if (info == null || !info.isConnected()) {
            return ConnectionType.None;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.Wifi;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.Carrier;
            // Types other than Wi-Fi and mobile, such as Ethernet, fall into Other.
            default:
                return ConnectionType.Other;
        }
    }

    /**
     * The mobile network's subtype, e.g. "LTE"; null without an active network.
     */
    public static String getConnectionSubTypeName(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return (info != null) ? info.getSubtypeName() : null;
    }
}
