/*
 * Static facade that forwards analytics calls to one shared instance, which starts as a
 * null-object subclass and is replaced by the real implementation in initialize. Each public
 * static logging or activity method delegates to the matching protected hook ending in 0 on that
 * instance, so calls made before initialize or after destroy reach the null object. initialize
 * checks its arguments and required params, creates Vars, then installs and starts the
 * implementation. destroy reverses this by restoring the null object and destroying Vars.
 */
package com.bradero.analytics;

import android.app.Activity;
import android.content.Context;

import com.bradero.analytics.implementation.AppInfo;
import com.bradero.analytics.implementation.Constants;
import com.bradero.analytics.implementation.BradeRoAnalyticsImpl;
import com.bradero.analytics.implementation.BradeRoAnalyticsNull;
import com.bradero.analytics.implementation.Vars;
import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.Log;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public abstract class BradeRoAnalytics
{
	
	public static String PARAM_GAME_ID = "game_id";
	public static String PARAM_APP_ID  = "app_id";
	public static String PARAM_USER_ID = "user_id";
	public static String PARAM_TOKEN   = "token";
	
	/**
	 * Starting with the null object gives every static call a receiver before initialize, instead
	 * of a null reference.
	 */
	private static BradeRoAnalytics instance = new BradeRoAnalyticsNull();
	
	private static void checkRequiredParam(Map<String, String> params, String key)
	{
		// Only presence is checked, so an empty string value passes.
		String value = params.get(key);
		if (value == null)
			throw new IllegalArgumentException("BradeRoAnalytics is not initialized. Missing required param: " + key);
	}
	
	public static void destroy()
	{
		// When only the placeholder is installed this does nothing, so repeated destroy calls are
		// no-ops.
		if (instance != null && !(instance instanceof BradeRoAnalyticsNull))
		{
			try
			{
				instance.destroy0();
				// The reset runs only if destroy0 returns normally; if it throws, the real
				// instance stays installed and Vars is left as is.
				instance = new BradeRoAnalyticsNull();
				
				Vars.destroy();
				
				Log.i(0, "Destroyed");
			}
			catch (Exception e)
			{
				Log.logException(e, "Exception while destroying instance");
			}
		}
	}
	
	public static BradeRoAnalytics getInstance()
	{
		return instance;
	}

	/**
	 * The base returns null; subclasses may override it.
	 */
	public AppInfo getAppInfo() 
	{
		return null;
	}

	public static void initialize(Context context, Map<String, String> params)
	{
		Debug.assertion(isNull(), "BradeRoAnalytics instance already initialized");
		
		if (context == null)
			throw new NullPointerException("'context' is null");
		if (params == null)
			throw new NullPointerException("'params' is null");
		
		// Vars is created before the required params are checked.
		Vars.create();
		
		// user_id is not required; only the game id, app id and token keys must be present.
		checkRequiredParam(params, PARAM_GAME_ID);
		checkRequiredParam(params, PARAM_APP_ID);
		checkRequiredParam(params, PARAM_TOKEN);
		
		Log.i(0, "Initialize with params: %s SDK ver. %s", params, Constants.SDK_VERSION);
			
		// start runs after the field is assigned, so code reached from start sees the new instance
		// through getInstance.
		instance = new BradeRoAnalyticsImpl(context, params);
		instance.start(context);
	}
	
	public static boolean isNull()
	{
		return (instance != null && instance instanceof BradeRoAnalyticsNull);
	}
	
	protected abstract void logAmazonInAppPurchase0(String productType, String sku, String price,
			Date purchaseDate, String receiptId, String marketplace);
	
	protected abstract void logEvent0(String id, String se1, String se2, String se3, Map<String, Object> data);
	
	protected abstract void logFBGraphUser0(JSONObject graphUser);
	
	protected abstract void logGoogleInAppPurchase0(String productType, String sku,
			String price, long purchaseTime, String orderId, String priceCurrencyCode);
	
    public static void onActivityPause(Activity activity)
    {
    	instance.onActivityPause0(activity);
    }
    
    public static void onActivityResume(Activity activity)
    {
    	instance.onActivityResume0(activity);
    }
    
    /**
     * The default lifecycle hooks do nothing; subclasses override them to react to pause and
     * resume.
     */
    protected void onActivityPause0(Activity activity)
    {
	    // do nothing
    }
    
	protected void onActivityResume0(Activity activity)
	{
	    // do nothing
	}
	
	public static void logAmazonInAppPurchase(String productType, String sku, String price,
		Date purchaseDate, String receiptId, String marketplace)
	{
		instance.logAmazonInAppPurchase0(productType, sku, price, purchaseDate, receiptId, marketplace);
	}
	
	public static void logEvent(String id)
	{
		// Resolves to the (id, Map) overload with null data, which in turn passes null for all
		// three sub-event fields.
		logEvent(id, null);
	}
	
	public static void logEvent(String id, String se1, String se2, String se3)
	{
		logEvent(id, se1, se2, se3, null);
	}
	
	public static void logEvent(String id, String se1, String se2, String se3, Map<String, Object> data)
	{
		instance.logEvent0(id, se1, se2, se3, data);
	}
	
	public static void logEvent(String id, Map<String, Object> data)
	{
		logEvent(id, null, null, null, data);
	}
	
	public static void logFBGraphUser(JSONObject graphUser)
	{
		instance.logFBGraphUser0(graphUser);
	}
	
	public static void logGoogleInAppPurchase(String productType, String sku,
		String price, long purchaseTime, String orderId, String priceCurrencyCode)
	{
		instance.logGoogleInAppPurchase0(productType, sku, price, purchaseTime, orderId, priceCurrencyCode);
	}
	
	protected void start(Context context)
	{
		// do nothing
	}
	
    protected void destroy0()
    {
    }
	
}
