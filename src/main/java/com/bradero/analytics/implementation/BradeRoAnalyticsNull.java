/*
 * A no-op implementation of the analytics service: each logging hook emits a critical log saying
 * the instance is not initialized and queues nothing.
 */
package com.bradero.analytics.implementation;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.util.Log;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class BradeRoAnalyticsNull extends BradeRoAnalytics {

	@Override
	protected void logAmazonInAppPurchase0(String productType, String sku, String price, Date purchaseDate,
			String receiptId, String marketplace) {
		Log.logCrit("Can't log amazon in-app purchase event: BradeRoAnalytics instance is not initialized");
	}

	@Override
	protected void logEvent0(String action, String product, String price, String currency, Map<String, Object> params) {
		// Only the action name is included, so the other event fields are dropped silently.
		Log.logCrit("Can't log event %s: BradeRoAnalytics instance is not initialized", action);
	}

	@Override
	protected void logFBGraphUser0(JSONObject userJson) {
		Log.logCrit("Can't log facebook event: BradeRoAnalytics instance is not initialized");
	}

	@Override
	protected void logGoogleInAppPurchase0(String productType, String sku, String price, long purchaseTime,
			String orderId, String priceCurrencyCode) {
		Log.logCrit("Can't log google in-app purchase event: BradeRoAnalytics instance is not initialized");
	}

}
