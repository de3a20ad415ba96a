/*
 * Holds fixed settings for event and purchase tracking: queue limits, request delays, the
 * preferences file name, the SDK version and server endpoints.
 */
package com.bradero.analytics.implementation;

public class Constants
{
	
	public static final String EVENT_TRACKING_BASE_URL = "http://bidata.analytics.example/session";
	
	/**
	 * 24 * 60 * 60 = 86400 seconds, which is one day.
	 */
	public static final int EVENT_TRACKING_QUEUE_AGE = 24 * 60 * 60; //SECONDS

	public static final int EVENT_TRACKING_QUEUE_SIZE = 64;

	public static final float EVENT_TRACKING_REQUEST_DELAY = 5.0f; //SECONDS

	// -----------------------------------------------------------------------------------

	public static final String PREFS_NAME = "com.bradero.analytics.SessionNumber";
	
	// -----------------------------------------------------------------------------------
	
	public static final float PURCHASE_TRACKING_PRODUCT_REQUEST_DELAY = 5.0f; //SECONDS
	
	/**
	 * Same one-day value as the event queue age, also in seconds.
	 */
	public static final int PURCHASE_TRACKING_QUEUE_AGE = 24 * 60 * 60; //SECONDS
	
	public static final int PURCHASE_TRACKING_QUEUE_SIZE = 64;
	
	// -----------------------------------------------------------------------------------
	
	public static final String SDK_VERSION = "1.3.0";
	
	// -----------------------------------------------------------------------------------
	
	public static final String SERVER_DEFAULT_URL = "http://sdk-config.analytics.example/analytics";
	
}
