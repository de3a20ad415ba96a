package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Klasa uzytecznosci manifestu.
 *
 */
public class ManifestUtils {

    /**
     * Sprawdza czy aktywnosc posiada uprawnienia do korzystania z podanych droiidowych
     * uprawnien.
     *
     * @param context     kontekst aktywnosci
     * @param permissions tablica uprawnien do sprawdzenia
     * @return w przypadku gdy wszystkie uprawnienia sa obecne true, w przeciwnym razie false
     */
    public static boolean isGrantedPermissions(Context context, String... permissions) {
        // A null context is rejected up front rather than failing inside the loop.
        if (context == null) throw new IllegalArgumentException("Context is null");

        boolean isGranted = true;
        // An empty permissions list yields true. The loop stops at the first permission that is
        // not granted.
        for (String permission : permissions) {
            // checkCallingOrSelfPermission also succeeds when the caller of an IPC holds the
            // permission, not only this app.
            if (context.checkCallingOrSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                break;
            }
        }

        return isGranted;
    }

    /**
     * Zwraca w postaci Stringa entrake potrzebna do deklaracji permisji w manifescie.
     *
     * @param permissionName nazwa permisji
     * @return String zawierajacy definicje uzywania permisji
     */
    public static String manifestPermissionTag(String permissionName) {
        // The name is inserted without escaping, so quotes in it produce malformed XML.
        return String.format("<uses-permission android:name=\"%s\" />", permissionName);
    }
}
