package com.bradero.analytics;

import static org.junit.Assert.assertEquals;

import com.bradero.analytics.stubs.AnalyticsServer.Event;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;
import java.util.Map;

public class PurchasesTest extends AnalyticsTestSupport {

    private static final long PURCHASE_MILLIS = 1500000000999L;

    @Test
    public void googlePlayPurchaseIsSent() {
        Event purchase = sendAndWait("iap_google", () -> BradeRoAnalytics.logGoogleInAppPurchase("inapp",
                "gems_100", "0.99", PURCHASE_MILLIS, "GPA.1", "EUR"));
        assertEquals(Map.of("e", "iap_google", "se1", "gems_100", "se2", "0.99", "se3", "1"), purchase.fields);
        assertEquals("inapp", purchase.ext.get("product_type"));
        assertEquals("EUR", purchase.ext.get("currency_code"));
        assertEquals("1500000000", purchase.ext.get("payment_timestamp"));
    }

    @Test
    public void amazonPurchaseIsSent() {
        Event purchase = sendAndWait("iap_amazon", () -> BradeRoAnalytics.logAmazonInAppPurchase("CONSUMABLE",
                "coins_500", "1.99", new Date(PURCHASE_MILLIS), "receipt-1", "DE"));
        assertEquals(Map.of("e", "iap_amazon", "se1", "coins_500", "se2", "1.99", "se3", "1"), purchase.fields);
        assertEquals("CONSUMABLE", purchase.ext.get("product_type"));
        assertEquals("DE", purchase.ext.get("marketplace"));
        assertEquals("1500000000", purchase.ext.get("payment_timestamp"));
    }

    @Test
    public void facebookUserIsSentWithEachKey() throws Exception {
        JSONObject user = new JSONObject().put("id", "42").put("name", "Ann").put("verified", true);
        Event graph = sendAndWait("graph_data", () -> BradeRoAnalytics.logFBGraphUser(user));
        assertEquals("42", graph.ext.get("id"));
        assertEquals("Ann", graph.ext.get("name"));
        assertEquals("true", graph.ext.get("verified"));
    }

    @Test
    public void nullFieldsQueueNothingAndRepeatedIdsAreSentOnce() throws Exception {
        initializeAndWait();
        BradeRoAnalytics.logGoogleInAppPurchase("inapp", null, "0.99", PURCHASE_MILLIS, "GPA.2", "EUR");
        BradeRoAnalytics.logAmazonInAppPurchase("CONSUMABLE", "coins", "1.99", null, "receipt-2", "DE");
        BradeRoAnalytics.logFBGraphUser(null);
        for (int i = 0; i < 2; i++) {
            BradeRoAnalytics.logGoogleInAppPurchase("inapp", "gems", "0.99", PURCHASE_MILLIS, "GPA.1", "EUR");
            BradeRoAnalytics.logAmazonInAppPurchase("CONSUMABLE", "coins", "1.99", new Date(), "receipt-1", "DE");
            BradeRoAnalytics.logFBGraphUser(new JSONObject().put("id", "42"));
        }
        BradeRoAnalytics.logEvent("last");
        runUntil(() -> !received("last").isEmpty());

        assertEquals(1, received("iap_google").size());
        assertEquals(1, received("iap_amazon").size());
        assertEquals(1, received("graph_data").size());
    }
}
