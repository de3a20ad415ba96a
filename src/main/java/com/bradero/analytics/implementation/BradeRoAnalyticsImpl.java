/*
 * Implements the analytics service. The constructor stores the app identifiers and a weak context
 * reference. start() then assigns a per-launch session number, creates the request manager and the
 * event tracker, loads saved settings vars, and asks for the Google Advertising ID. Both
 * advertising-ID callbacks lead to the settings request. A finished, failed or cancelled request,
 * or no request at all, ends in onSettingsRequestComplete, which either tears down the tracker or
 * enables tracking. Game sessions run from start or resume until pause or destroy, and their
 * length is logged as a game_session event. Purchases and Facebook users are deduplicated by id
 * before being queued.
 */
package com.bradero.analytics.implementation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.events.EventTracker;
import com.bradero.analytics.implementation.network.HttpJSonRequest;
import com.bradero.analytics.implementation.network.HttpRequestAdapter;
import com.bradero.analytics.implementation.network.HttpRequestManager;
import com.bradero.analytics.implementation.network.URLRequest;
import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.GoogleAdvertisingID;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.implementation.util.ManifestUtils;
import com.bradero.analytics.implementation.util.OutParam;
import com.bradero.analytics.implementation.util.StringUtils;
import com.bradero.analytics.implementation.util.json.JSON;
import com.bradero.analytics.implementation.util.vars.Var;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BradeRoAnalyticsImpl extends BradeRoAnalytics implements GoogleAdvertisingID.ResolveListener {

	private final static String kGHConfigPath = "default.cfg";

	private final static String PREFS_KEY_NEXT_SESSION_NUMBER = "NextSessionNumber";

	private final static String[] REQUIRED_PERMISSIONS =
			{Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE};

	private AppInfo appInfo;
	private WeakReference<Context> contextRef;
	private HttpRequestManager requestManager;
	private EventTracker eventTracker;

	/**
	 * Per-launch number read from shared preferences in start(); every queued EventEntry carries
	 * it.
	 */
	private long sessionNumber;
	private GameSession gameSession;

	/**
	 * Scratch result holder shared by the three duplicate checks. It is created on first use and
	 * read right after each check, so an earlier check's value never leaks into a later result.
	 */
	private OutParam tempOutResult;
	/**
	 * Ids already logged by this instance, kept only in memory. Each set stays null until its
	 * first check creates it.
	 */
	private Set<String> loggedFacebookIds;
	private Set<String> loggedAmazonPurchasesIds;
	private Set<String> loggedGooglePlayPurchasesIds;

	/**
	 * Creates the set lazily and returns it, so callers must store the returned reference. An id
	 * already present sets boolValue to true and leaves the set unchanged. Otherwise the id is
	 * added and boolValue becomes false. Example: checking "A" twice gives false and the set {A},
	 * then true. A null id throws rather than being stored.
	 */
	private static Set<String> checkForDuplicate(Set<String> container, String id, final OutParam outParam) {
		if (id == null) {
			throw new NullPointerException("'id' is null");
		}
		if (container == null /* first run */) {
			container = new HashSet<String>();
		} else if (container.contains(id)) {
			outParam.boolValue = true;
			return container;
		}
		container.add(id);
		outParam.boolValue = false;
		return container;
	}

	private boolean checkForDuplicateAmazonReceiptId(String receiptId) {
		if (tempOutResult == null) {
			tempOutResult = new OutParam();
		}
		loggedAmazonPurchasesIds = checkForDuplicate(loggedAmazonPurchasesIds, receiptId, tempOutResult);
		return tempOutResult.boolValue;
	}

	private boolean checkForDuplicateFacebookUserId(String userId) {
		if (tempOutResult == null) {
			tempOutResult = new OutParam();
		}
		loggedFacebookIds = checkForDuplicate(loggedFacebookIds, userId, tempOutResult);
		return tempOutResult.boolValue;
	}

	private boolean checkForDuplicateGooglePlayOrderId(String orderId) {
		if (tempOutResult == null) {
			tempOutResult = new OutParam();
		}
		loggedGooglePlayPurchasesIds = checkForDuplicate(loggedGooglePlayPurchasesIds, orderId, tempOutResult);
		return tempOutResult.boolValue;
	}

	public BradeRoAnalyticsImpl(Context context, Map<String, String> params) {
		if (context == null) {
			throw new NullPointerException("'context' is null");
		}
		if (params == null) {
			throw new NullPointerException("'params' is null");
		}

		// Missing permissions are only logged as critical, so construction continues without them.
		checkPermissions(context);

		String gameId = params.get(PARAM_GAME_ID);
		String appId = params.get(PARAM_APP_ID);
		String token = params.get(PARAM_TOKEN);
		String userId = params.get(PARAM_USER_ID);

		// Map.get gives null for any absent key, so AppInfo may receive null ids.
		appInfo = new AppInfo(gameId, appId, token, userId);

		// Held weakly, so getContext() can later return null and callers must check for that.
		contextRef = new WeakReference<Context>(context);
	}

	/**
	 * Returns null, not a cast error, when the shared instance is a different BradeRoAnalytics
	 * subclass.
	 */
	public static BradeRoAnalyticsImpl getInstance() {
		BradeRoAnalytics instance = BradeRoAnalytics.getInstance();
		return (instance instanceof BradeRoAnalyticsImpl) ? (BradeRoAnalyticsImpl) instance : null;
	}

	/* loads previously saved settings vars from the config file */
	private void initSettings(Context context) {
		// The config lives in the app's files directory. A read failure is logged and leaves the
		// vars as they were, and a missing file just means the defaults apply.
		File cfgFile = new File(context.getFilesDir(), kGHConfigPath);
		if (cfgFile.exists()) {
			Log.d(6, "Reading vars from file: %s...", cfgFile);
			try {
				Vars.read(cfgFile);
			} catch (Exception e) {
				Log.logException(e, "Can't read vars");
			}
		} else {
			Log.d(6, "Vars file not found: %s", cfgFile);
		}
	}

	/**
	 * The duration comes from GameSession in seconds and is sent as the only event param.
	 */
	private void logGameSessionDuration(float duration) {
		Log.i(0, "Log game session: %g", duration);

		Map<String,Object> params = new HashMap<String,Object>(1);
		params.put("duration", duration);
		logEvent("game_session", params);
	}

	private void logSessionSourceEvent(final Context context) {
		// The params stay null unless the first-install check succeeds, in which case new_install
		// is "1".
		Log.d(9, "Log 'session_source'. Instance number: %ld", sessionNumber);

		Map<String,Object> params = null;
		if (FreshInstallChecker.isFirstTimeInstall(context)) {
			Log.i(0, "Fresh app install detected!");
			params = new HashMap<String,Object>(1);
			params.put("new_install", "1");
		}
		logEvent("session_source", params);
	}

	/**
	 * Both the resolved and the failed advertising-ID callbacks end here, so settings are
	 * requested either way. A lost context skips the request and so never reaches
	 * onSettingsRequestComplete.
	 */
	private void onGoogleAdvertisingFinished() {
		final Context context = getContext();
		if (context == null) {
			Log.logCrit("Can't request settings: context reference is lost");
		} else {
			requestSettings(context);
		}
	}

	/**
	 * Cancel, like failure, is treated as completion, so the tracking decision falls back on
	 * whatever vars initSettings loaded.
	 */
	private void onSettingsRequestCancel(final Context context, HttpJSonRequest request) {
		onSettingsRequestComplete(context);
	}

	private void onSettingsRequestComplete(final Context context) {
		// Three outcomes. If tracking is disabled, the tracker is stopped, nulled so later
		// logEvent0 calls only log an error, and its cached events are cleared. If a tracking URL
		// is set, tracking is enabled and session_source is logged. If neither holds, the tracker
		// stays created but is never enabled.
		if (Vars.trackDisabled().getBoolValue()) {
			Log.w(9, "Event tracking disabled");
			eventTracker.stop();
			eventTracker = null;

			EventTracker.clearCache(context);
		} else if (Vars.trackURL().getValue() != null) {
			Log.d(9, "Starting purchase tracking with base URL: %s", Vars.trackURL().getValue());
			eventTracker.enableTracking();

			logSessionSourceEvent(context);
		} else {
			Log.w(9, "Can't start purchase tracking: tracking URL is undefined");
		}
	}

	private void onSettingsRequestFail(final Context context, HttpJSonRequest request, int status, String reason) {
		onSettingsRequestComplete(context);
	}

	private void onSettingsRequestFinish(final Context context, HttpJSonRequest request) {
		JSON json = request.getResponseJson();
		Debug.assertNotNull(json, "json");

		Log.d(6, "Settings json response: %s", json);

		// parseSettings returns true in every case, so any finished response rewrites the config
		// file with the current vars.
		if (parseSettings(json)) {
			File cfgFile = new File(context.getFilesDir(), kGHConfigPath);
			try {
				Vars.write(cfgFile);
			} catch (Exception e) {
				Log.logException(e, "Can't save config file: %s", cfgFile);
			}
		}

		onSettingsRequestComplete(context);
	}

	private boolean parseSettings(JSON json) {
		// Only keys that name a known var and have a string value are applied. Example:
		// {"trackURL":"…","foo":"1"} sets trackURL and logs "foo" as unknown.
		Iterator<String> varNames = json.keys();
		while (varNames.hasNext()) {
			String varName = varNames.next();
			Var var = Vars.find(varName);
			if (var == null) {
				Log.w(6, "Unknown var: %s", varName);
				continue;
			}

			String value = json.stringForKey(varName, null);
			if (value == null) {
				Log.w(6, "Can't get var value: %s", varName);
				continue;
			}

			var.setValue(value);
			Log.d(9, "\t%s %s", var.getName(), StringUtils.arg(value));
		}

		return true;
	}

	private void requestSettings(final Context context) {
		URLRequest request = ServerAPI.settingsRequest();

		// With no settings request, the network step is skipped and completion runs at once with
		// the current vars.
		if (request == null) {
			onSettingsRequestComplete(context);
			return;
		}

		String url = request.getAbsoluteURL();
		Log.d(6, "Request settings with URL: %s", url);

		HttpJSonRequest httpRequest = new HttpJSonRequest(url);
		httpRequest.setManager(requestManager);
		httpRequest.setListener(new HttpRequestAdapter<HttpJSonRequest>() {

			@Override
			public void onCancel(HttpJSonRequest request) {
				onSettingsRequestCancel(context, request);
			}

			@Override
			public void onFailure(HttpJSonRequest request, int status, String reason) {
				onSettingsRequestFail(context, request, status, reason);
			}

			@Override
			public void onFinish(HttpJSonRequest request) {
				onSettingsRequestFinish(context, request);
			}
		});
		httpRequest.start();
	}

	/**
	 * Returns the stored next number, which defaults to 1, and commits number + 1 synchronously.
	 * Example: the first launch gets 1 and stores 2, and the next launch gets 2.
	 */
	private long resolveSessionInstanceNumber(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		long result = prefs.getLong(PREFS_KEY_NEXT_SESSION_NUMBER, 1);
		prefs.edit().putLong(PREFS_KEY_NEXT_SESSION_NUMBER, result + 1).commit();
		return result;
	}

	private void restoreGameSession(Context context) {
		if (context == null) {
			throw new NullPointerException("Context is null");
		}
		// GameSession.stop() clears the saved value, so a positive one remains only when an
		// earlier session kept saving but never stopped. It is logged once and then cleared so it
		// is not counted again.
		float duration = GameSession.loadDuration(context);
		if (duration > 0) {
			logGameSessionDuration(duration);
			GameSession.clearSavedDuration(context);
		}
	}

	private void startGameSession(Context context) {
		if (context == null) {
			throw new NullPointerException("Context is null");
		}
		// The guard stops a second start, such as the first resume right after start(), from
		// resetting a running session's timestamps.
		if (gameSession == null) {
			gameSession = new GameSession(context);
			gameSession.start();
			Log.i(0, "Star game session");
		}
	}

	private void stopGameSession() {
		if (gameSession != null) {

			// Stopping first fixes the duration at the stop time. Nulling the field lets the next
			// resume begin a fresh session.
			gameSession.stop();
			logGameSessionDuration(gameSession.duration());
			gameSession = null;
		}
	}

	protected void checkPermissions(Context context) {
		for (String permission : REQUIRED_PERMISSIONS) {
			if (ManifestUtils.isGrantedPermissions(context, permission) == false) {
				Log.logCrit("Missing permisson: %s", permission);
			}
		}
	}

	@Override
	protected void destroy0() {

		// Stopping the session logs its last game_session event while the tracker still exists.
		stopGameSession();
		// The queued events are saved before BradeRoAnalytics destroys Vars, which they still read.
		if (eventTracker != null) {
			eventTracker.finish();
		}

		super.destroy0();
	}

	@Override
	public AppInfo getAppInfo() {
		return appInfo;
	}

	public Context getContext() {
		return (contextRef != null) ? contextRef.get() : null;
	}

	public HttpRequestManager getRequestManager() {
		return requestManager;
	}

	@Override
	protected void logAmazonInAppPurchase0(String productType, String sku, String price, Date purchaseDate, String receiptId, String marketplace) {
		if (productType == null) {
			Log.e(9, "Can't log amazon in-app purchase: 'productType' is null");
		} else if (sku == null) {
			Log.e(9, "Can't log amazon in-app purchase: 'sku' is null");
		} else if (price == null) {
			Log.e(9, "Can't log amazon in-app purchase: 'price' is null");
		} else if (purchaseDate == null) {
			Log.e(9, "Can't log amazon in-app purchase: 'purchaseDate' is null");
		} else if (receiptId == null) {
			Log.e(9, "Can't log amazon in-app purchase: 'receiptId' is null");
		} else if (marketplace == null) {
			Log.e(9, "Can't log amazon in-app purchase: 'marketplace' is null");
		} else if (checkForDuplicateAmazonReceiptId(receiptId)) {
			Log.w(0, "Amazon receipt id already tracked: %s", receiptId);
		} else {
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("product_type", productType);
			params.put("marketplace", marketplace);
			// Converts milliseconds to whole seconds, e.g. 1500000000123 becomes 1500000000.
			params.put("payment_timestamp", purchaseDate.getTime() / 1000);
			logEvent("iap_amazon", sku, price, "1", params);
		}
	}

	@Override
	protected void logEvent0(String action, String product, String price, String currency, Map<String, Object> params) {
		if (eventTracker != null) {
			// The entry is tagged with this launch's session number, letting events be grouped per
			// launch.
			EventEntry entry = new EventEntry(action, product, price, currency, params, sessionNumber);
			eventTracker.queueEvent(entry);
		} else {
			Log.e(0, "Can't log event '%s': event tracker is disabled or not initialized", action);
		}
	}

	@Override
	protected void logFBGraphUser0(JSONObject userJson) {
		if (userJson == null) {
			Log.e(0, "Can't log FB graph user: userJson is null");
		} else {
			try {
				String userId = userJson.optString("id");
				// The duplicate check runs before the JSON is copied, so a repeated id queues
				// nothing.
				if (userId != null && checkForDuplicateFacebookUserId(userId)) {
					Log.w(0, "Facebook user graph data already tracked: %s", userId);
					return;
				}

				Map<String,Object> params = new HashMap<String,Object>();
				final Iterator<String> keys = userJson.keys();
				while (keys.hasNext()) {
					final String key = keys.next();
					// Any exception while copying a value aborts the whole event, and the catch
					// below only logs it.
					params.put(key, userJson.get(key));
				}
				logEvent("graph_data", params);

			} catch (Exception e) {
				Log.logException(e, "Can't log FB graph user data");
			}
		}
	}

	@Override
	protected void logGoogleInAppPurchase0(String productType, String sku, String price, long purchaseTime, String orderId, String priceCurrencyCode) {
		if (productType == null) {
			Log.e(9, "Can't log google play in-app purchase: 'productType' is null");
		} else if (sku == null) {
			Log.e(9, "Can't log google play in-app purchase: 'sku' is null");
		} else if (price == null) {
			Log.e(9, "Can't log google play in-app purchase: 'price' is null");
		} else if (orderId == null) {
			Log.e(9, "Can't log google play in-app purchase: 'orderId' is null");
		} else if (priceCurrencyCode == null) {
			Log.e(9, "Can't log google play in-app purchase: 'priceCurrencyCode' is null");
		} else if (checkForDuplicateGooglePlayOrderId(orderId)) {
			Log.w(0, "Google Play order id already tracked: %s", orderId);
		} else {
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("product_type", productType);
			params.put("currency_code", priceCurrencyCode);
			// purchaseTime is in milliseconds and is sent as seconds, so 1500000000999 becomes
			// 1500000000.
			params.put("payment_timestamp", purchaseTime / 1000);
			logEvent("iap_google", sku, price, "1", params);
		}
	}

	@Override
	protected void onActivityPause0(Activity activity) {
		stopGameSession();
	}

	@Override
	protected void onActivityResume0(Activity activity) {
		if (activity == null) {
			throw new NullPointerException("Activity is null");
		}
		startGameSession(activity);
	}

	@Override
	public void onGoogleAdvertisingIDResolveError(int result, String msg) {
		Debug.dispatchDebugEvent("google_ad_id_finished",
				"succeed", false,
				"code", result,
				"message", msg);

		Log.e(0, "Unable to resolve Google Advertising ID: code=%d message=%s", result, msg);

		onGoogleAdvertisingFinished();
	}

	@Override
	public void onGoogleAdvertisingIDResolved(GoogleAdvertisingID.Info result) {
		Debug.dispatchDebugEvent("google_ad_id_finished",
				"succeed", true);

		Log.d(0, "Resolved Google Advertising ID: enabled %s id %s", result.isEnabled() ? "true" : "false", result.getId());

		// The resolved info is handed to ServerAPI before the settings request is built.
		ServerAPI.setGoogleAidInfo(result);

		onGoogleAdvertisingFinished();
	}

	@Override
	protected void start(Context context) {
		// The base class start runs first, before any local state is created.
		super.start(context);

		sessionNumber = resolveSessionInstanceNumber(context);
		Log.d(9, "Instance number: %ld", sessionNumber);

		requestManager = new HttpRequestManager();

		// The tracker exists from here on, but it is enabled only later in
		// onSettingsRequestComplete.
		eventTracker = new EventTracker(context);

		initSettings(context);

		// This instance receives the result through the ResolveListener callbacks, which continue
		// with the settings request.
		GoogleAdvertisingID.getId(context, this);

		// A leftover duration from an earlier run is logged before the new session starts saving
		// its own.
		restoreGameSession(context);
		startGameSession(context);
	}

}
