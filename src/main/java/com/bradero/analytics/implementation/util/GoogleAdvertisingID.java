/*
 * Resolves the advertising id off the main thread. A new named thread calls getAdvertisingIdInfo
 * through reflection, then reads getId and isLimitAdTrackingEnabled from the result. It then posts
 * either an Info or an error code with a message to the listener through a main-looper Handler. A
 * missing client class maps to code 1, and any other Exception maps to code 2.
 */
package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;

/**
 * Looks up the advertising id through Google Play services' AdvertisingIdClient. The client is
 * reached by name at run time, so an app without Play services gets the error callback.
 */
public class GoogleAdvertisingID {

    public interface ResolveListener {
        void onGoogleAdvertisingIDResolved(Info info);

        void onGoogleAdvertisingIDResolveError(int code, String message);
    }

    public static class Info {
        private final String id;
        private final boolean enabled;

        Info(String id, boolean enabled) {
            this.id = id;
            this.enabled = enabled;
        }

        public String getId() {
            return id;
        }

        /**
         * True when the user allows ad tracking.
         */
        public boolean isEnabled() {
            return enabled;
        }
    }

    private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static final int ERROR_PLAY_SERVICES_MISSING = 1;
    private static final int ERROR_LOOKUP_FAILED = 2;

    /**
     * Asks on a background thread; the listener is called back on the main thread.
     */
    public static void getId(final Context context, final ResolveListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays at code 2 unless the catch for a missing class changes it.
                int code = ERROR_LOOKUP_FAILED;
                String message;
                try {
                    // invoke receives null as its target because the lookup method is static.
                    Object info = Class.forName(CLIENT_CLASS).getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    String id = (String) info.getClass().getMethod("getId").invoke(info);
                    // Limited tracking is inverted: when isLimitAdTrackingEnabled is true, the
                    // Info's isEnabled is false.
                    boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
                    final Info result = new Info(id, !limited);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGoogleAdvertisingIDResolved(result);
                        }
                    });
                    // Returning here keeps a successful lookup from also posting the error
                    // callback.
                    return;
                } catch (ClassNotFoundException e) {
                    code = ERROR_PLAY_SERVICES_MISSING;
                    message = "Google Play services is not available";
                } catch (InvocationTargetException e) {
                    // Reflection wraps the lookup's own exception, so the cause is reported rather
                    // than the wrapper.
                    message = String.valueOf(e.getCause());
                } catch (Exception e) {
                    message = e.toString();
                }
                // Final copies let the anonymous runnable capture the chosen code and message.
                final int errorCode = code;
                final String errorMessage = message;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGoogleAdvertisingIDResolveError(errorCode, errorMessage);
                    }
                });
            }
        }, "GoogleAdvertisingID").start();
    }
}
