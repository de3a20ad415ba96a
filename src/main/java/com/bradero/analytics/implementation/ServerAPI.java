/*
 * Builds the HTTP requests sent to the analytics backend: a settings request for the configured
 * base URL, and a POST tracking request whose body is a JSON array with one URL-encoded string per
 * event. trackingRequest checks configuration and app state, builds the path and token query, then
 * calls serializeEvents, which calls serializeEventToString for each event. Each event string
 * nests a second encoded string of app, device, connection and system params, built by
 * createParamsForEvent, under the key "ext". Package name and version are read once and cached in
 * static fields. Vars.create must already have run, because the Var getters are dereferenced
 * directly.
 */
package com.bradero.analytics.implementation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.network.URLRequest;
import com.bradero.analytics.implementation.util.Connectivity;
import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.GoogleAdvertisingID;
import com.bradero.analytics.implementation.util.IdentifierUtils;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.implementation.util.ServiceUtils;
import com.bradero.analytics.implementation.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class ServerAPI {
  /**
   * Google Advertising ID.
   */
  private static GoogleAdvertisingID.Info googleAidInfo = null;

  /**
   * Parameter keys for the nested "ext" string; bracketed names group related fields under one
   * prefix.
   */
  private static final String REQUEST_PARAM_CARRIER = "carrier";
  private static final String REQUEST_PARAM_CONNECTION_SUBTYPE = "connection_subtype";
  private static final String REQUEST_PARAM_CONNECTION_TYPE = "connection_type";
  private static final String REQUEST_PARAM_COUNTRY = "country";
  private static final String REQUEST_PARAM_ANDROID_ID = "device_id[android_id]";
  private static final String REQUEST_PARAM_GOOGLE_ID = "device_id[google_aid]";
  private static final String REQUEST_PARAM_GOOGLE_ID_TRACK = "device_id[google_aid_track]";
  private static final String REQUEST_PARAM_MAC_ID = "device_id[mac_id]";
  private static final String REQUEST_PARAM_PACKAGE_NAME = "app_id[package_name]";
  private static final String REQUEST_PARAM_PLATFORM = "system[platform]";
  private static final String REQUEST_PARAM_SYSTEM_VERSION = "system[version]";
  private static final String REQUEST_PARAM_SYSTEM_DEVICE = "system[device]";
  private static final String REQUEST_PARAM_SYSTEM_MANUFACTURER = "system[manufacturer]";
  private static final String REQUEST_PARAM_SYSTEM_PRODUCT = "system[product]";
  private static final String REQUEST_PARAM_VERSION_CODE = "app[version_code]";
  private static final String REQUEST_PARAM_VERSION_NAME = "app[version_name]";
  private static final String REQUEST_PARAM_SDK_VERSION = "sdk_version";
  private static final String REQUEST_PARAM_WRAPPER_NAME = "wrapper[name]";
  private static final String REQUEST_PARAM_WRAPPER_VERSION = "wrapper[version]";

  // -- Private package params
  private static String versionCode;
  private static String versionName;
  private static String packageName;

  /**
   * Produces the value stored under "ext" for one event, by URL-encoding the whole map from
   * createParamsForEvent.
   */
  private static String createExtForEvent(Context context, EventEntry event) {
    Map<String, Object> params = createParamsForEvent(context, event);
    return StringUtils.encodeURLParams(params, true);
  }

  /**
   * Gathers per-event app, device, connection, locale, carrier and wrapper values. Entries from
   * the event's own ext map are added last, so they override any computed key with the same name.
   */
  private static Map<String, Object> createParamsForEvent(Context context, EventEntry event) {
    if (context == null) {
      throw new NullPointerException("context is null");
    }

    if (event == null) {
      throw new NullPointerException("'event' is null");
    }

    resolvePackageParams(context);

    Map<String, Object> params = new HashMap<String, Object>();

    params.put("instance", event.getSessionNumber());
    params.put("apiversion", "2");
    params.put("timestamp", getTimestamp());
    params.put(REQUEST_PARAM_SDK_VERSION, Constants.SDK_VERSION);

    // -- set package params.
    setParam(params, REQUEST_PARAM_PACKAGE_NAME, packageName);
    setParam(params, REQUEST_PARAM_VERSION_CODE, versionCode);
    setParam(params, REQUEST_PARAM_VERSION_NAME, versionName);

    // -- connection params.
    Connectivity.ConnectionType ct = Connectivity.getConnectionType(context);
    setParam(params, REQUEST_PARAM_CONNECTION_TYPE, ct.getName());
    // The subtype is sent only for carrier connections; every other connection type sends just the
    // type name.
    if (ct == Connectivity.ConnectionType.Carrier) {
      setParam(params, REQUEST_PARAM_CONNECTION_SUBTYPE, Connectivity.getConnectionSubTypeName(context));
    }

    setParam(params, REQUEST_PARAM_ANDROID_ID, IdentifierUtils.systemAndroidID(context));

    if (googleAidInfo != null) {
      setParam(params, REQUEST_PARAM_GOOGLE_ID_TRACK, googleAidInfo.isEnabled());
      setParam(params, REQUEST_PARAM_GOOGLE_ID, googleAidInfo.getId());
    } else {
      setParam(params, REQUEST_PARAM_MAC_ID, IdentifierUtils.deviceMacID(context));
    }

    // -- country
    Locale locale = Locale.getDefault();
    // An empty country code from the locale is dropped by setParam rather than sent as an empty
    // value.
    if (locale != null) setParam(params, REQUEST_PARAM_COUNTRY, locale.getCountry());

    // -- carrier
    TelephonyManager man = ServiceUtils.getTelephonyManager(context);
    if (man != null) setParam(params, REQUEST_PARAM_CARRIER, man.getNetworkOperatorName());

    // -- system and platform params.
    params.put(REQUEST_PARAM_PLATFORM, "Android");
    params.put(REQUEST_PARAM_SYSTEM_DEVICE, android.os.Build.MODEL);
    params.put(REQUEST_PARAM_SYSTEM_VERSION, Build.VERSION.RELEASE);
    params.put(REQUEST_PARAM_SYSTEM_PRODUCT, android.os.Build.PRODUCT);
    params.put(REQUEST_PARAM_SYSTEM_MANUFACTURER, android.os.Build.MANUFACTURER);

    // -- set wrapper params.
    String wrapperName = Vars.wrapperName().getValue();
    String wrapperVersion = Vars.wrapperVersion().getValue();
    // Both wrapper values must be set; if only one is, neither is sent.
    if (wrapperName != null && wrapperVersion != null) {
      setParam(params, REQUEST_PARAM_WRAPPER_NAME, wrapperName);
      setParam(params, REQUEST_PARAM_WRAPPER_VERSION, wrapperVersion);
    }

    // Extend params
    Map<String, Object> ext = event.getExt();
    if (ext != null && ext.size() > 0) params.putAll(ext);

    return params;
  }

  public static GoogleAdvertisingID.Info getGoogleAidInfo() {
    return googleAidInfo;
  }

  /**
   * Seconds since the epoch; integer division truncates, so 12,999 ms becomes 12.
   */
  private static long getTimestamp() {
    return (System.currentTimeMillis() / 1000);
  }

  /**
   * Runs on every event but does its work only on the first call, because packageName is checked
   * first. A failing version lookup is logged and not rethrown, so event building continues
   * without version params.
   */
  private static void resolvePackageParams(Context context) {
    if (packageName != null) return;

    // -- instance package name.
    packageName = context.getPackageName();

    // Get version code and version name.
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      versionCode = Integer.toString(info.versionCode);
      versionName = info.versionName;
    } catch (Exception e) {
      Log.logException(e, "Error while getting package params");
    }
  }

  /**
   * Uses short keys: "e" for the name, "se1" to "se3" only when non-null, and "ext" only when the
   * nested param string is non-empty. The result is one encoded string that becomes a single
   * element of the POST body array.
   */
  private static String serializeEventToString(Context context, EventEntry event) {
    if (context == null) {
      throw new NullPointerException("'context' is null");
    }

    if (event == null) {
      throw new NullPointerException("'event' is null");
    }

    // -- event name.
    String eventName = event.getName();
    Debug.assertNotNull(eventName, "name");

    Map<String, Object> urlParams = new HashMap<String, Object>();

    // -- event name
    urlParams.put("e", eventName);

    // -- semantic arguments.
    if (event.getSe1() != null) urlParams.put("se1", event.getSe1());
    if (event.getSe2() != null) urlParams.put("se2", event.getSe2());
    if (event.getSe3() != null) urlParams.put("se3", event.getSe3());

    // -- prepare event vars.
    String paramsExt = createExtForEvent(context, event);
    if (paramsExt != null && paramsExt.length() > 0) urlParams.put("ext", paramsExt);

    // -- convert params to URI format.
    return StringUtils.encodeURLParams(urlParams, true);
  }

  /**
   * Serializes the events in list order into a JSON array of strings and returns its text as UTF-8
   * bytes; an empty list yields the body "[]". A null element causes serializeEventToString to
   * throw.
   */
  private static byte[] serializeEvents(Context context, List<EventEntry> events) {
    if (context == null) {
      throw new NullPointerException("'context' is null");
    }

    if (events == null) {
      throw new NullPointerException("'events' is null");
    }

    /* JSON wrapper contains array of events objects */
    JSONArray eventsArray = new JSONArray();

    for (EventEntry event : events) {
      String urlEvent = serializeEventToString(context, event);

      if (urlEvent != null) {
        eventsArray.put(urlEvent);
      }
    }

    String postBody = eventsArray.toString();
    Log.d(5, "POST body: %s", postBody);

    return StringUtils.getUTF8Bytes(postBody);
  }

  /**
   * Replaces the shared value for all later requests; passing null switches event params back to
   * the MAC identifier.
   */
  public static void setGoogleAidInfo(GoogleAdvertisingID.Info googleAidInfo) {
    ServerAPI.googleAidInfo = googleAidInfo;
  }

  /**
   * Omits null values and values whose toString is empty. The original object is stored, not its
   * string form; for example 0 is kept because "0" has length 1.
   */
  private static void setParam(Map<String, Object> params, String key, Object val) {
    if (val != null) { // -- if has value.
      String strval = val.toString();
      if (strval.length() > 0) params.put(key, val); // -- if non-empty string set this value.
    }
  }

  /**
   * Sets only the URL, with no method or body; callers must handle null when the base URL value is
   * unset.
   */
  public static URLRequest settingsRequest() {
    String urlString = Vars.baseURL().getValue();

    if (urlString == null) {
      Log.logCrit("Can't create settings request: base URL is undefined");
      return null;
    }

    return new URLRequest(urlString);
  }

  /**
   * Null arguments throw. A missing tracking URL, an uninitialized analytics instance or missing
   * app info is logged and returns null, so callers must check the result.
   */
  public static URLRequest trackingRequest(Context context, List<EventEntry> events) {
    if (context == null) {
      throw new NullPointerException("'context' is null");
    }

    if (events == null) {
      throw new NullPointerException("'events' is null");
    }

    String url = Vars.trackURL().getValue();
    if (url == null) {
      Log.logCrit("Can't create tracking request: tracking URL is null");
      return null;
    }

    if (BradeRoAnalytics.isNull()) {
      Log.logCrit("Can't create tracking request: BradeRoAnalytics is not initialized");
      return null;
    }

    AppInfo appInfo = BradeRoAnalytics.getInstance().getAppInfo();
    if (appInfo == null) {
      Log.logCrit("Can't create tracking request: app info is null");
      return null;
    }

    // For example, url "base", gameId 7, appId 3, userId "u1" and token "t" give
    // "base/7/3/u1?token=t"; without a user id the path is "base/7/3".
    StringBuilder urlstr = new StringBuilder(StringUtils.tryFormatString("%s/%s/%s", url, appInfo.gameId, appInfo.appId));

    if (appInfo.userId != null) {
      urlstr.append(StringUtils.tryFormatString("/%s", appInfo.userId));
    }

    urlstr.append(StringUtils.tryFormatString("?token=%s", appInfo.token));

    URLRequest request = new URLRequest(urlstr.toString());

    // Serialization runs only after every check above has passed, so no body is built for requests
    // that return null.
    byte[] body = serializeEvents(context, events);

    request.setHTTPMethod("POST");
    request.setHTTPBody(body);

    return request;
  }
}
