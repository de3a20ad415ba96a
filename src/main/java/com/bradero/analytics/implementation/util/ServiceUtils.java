/*
 * Fetches the TelephonyManager system service from a context, cast to its own type.
 */
package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ServiceUtils {

    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
