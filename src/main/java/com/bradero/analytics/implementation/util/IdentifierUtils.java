/*
 * Reads two device identifiers: the ANDROID_ID from secure settings and the Wi-Fi MAC address from
 * WifiManager.
 */
package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class IdentifierUtils {

    public static String systemAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Wi-Fi MAC address; needs ACCESS_WIFI_STATE.
     */
    public static String deviceMacID(Context context) {
        // The Wi-Fi service is taken from the application context. A missing manager or missing
        // connection info gives null.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wifi != null) ? wifi.getConnectionInfo() : null;
        return (info != null) ? info.getMacAddress() : null;
    }
}
