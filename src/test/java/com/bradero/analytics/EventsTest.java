package com.bradero.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradero.analytics.implementation.ServerAPI;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.stubs.AnalyticsServer;
import com.bradero.analytics.stubs.AnalyticsServer.Event;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EventsTest extends AnalyticsTestSupport {

    @Test
    public void loggedEventsReachTheServerInOnePostAndLeaveTheQueue() {
        initializeAndWait();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("level", 4);
        BradeRoAnalytics.logEvent("id_only");
        BradeRoAnalytics.logEvent("with_data", data);
        BradeRoAnalytics.logEvent("with_se", "a", "b", "c");
        BradeRoAnalytics.logEvent("with_all", "a", null, "c", data);
        runUntil(() -> !received("with_all").isEmpty() && queued() == 0);

        Event idOnly = last("id_only");
        Event withData = last("with_data");
        Event withSe = last("with_se");
        Event withAll = last("with_all");
        assertEquals(1, new HashSet<Object>(Arrays.asList(idOnly.request, withData.request, withSe.request,
                withAll.request)).size());
        assertEquals("/session/game-7/app-3/user-5", idOnly.path);
        assertEquals("secret", idOnly.token);
        assertEquals(Map.of("e", "id_only"), idOnly.fields);
        assertEquals(Map.of("e", "with_se", "se1", "a", "se2", "b", "se3", "c"), withSe.fields);
        assertEquals(Map.of("e", "with_all", "se1", "a", "se3", "c"), withAll.fields);
        assertEquals("4", withData.ext.get("level"));
        assertEquals("4", withAll.ext.get("level"));
        assertEquals("1", idOnly.ext.get("instance"));
        assertEquals("1.3.0", idOnly.ext.get("sdk_version"));
        assertEquals(app.getPackageName(), idOnly.ext.get("app_id[package_name]"));
        assertEquals("Android", idOnly.ext.get("system[platform]"));
    }

    @Test
    public void queueDropsTooOldEventsAndKeepsTheNewest() throws Exception {
        writeConfig("baseURL=" + server.baseURL(), "trackQueueSize=3", "trackQueueAge=60");
        Log.setLogLevel(Log.LogLevel.Debug);
        Log.setTagMask(1 << 9);
        initializeAndWait();
        BradeRoAnalytics.logEvent("too_old");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        BradeRoAnalytics.logEvent("fresh");
        runUntil(() -> !received("fresh").isEmpty() && queued() == 0);
        assertEquals(Arrays.asList("session_source", "fresh"), receivedNames());
        Log.setLogLevel(Log.LogLevel.Info);
        Log.setTagMask(0);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.matches("Removed item with age 6\\d{4}: .+")));

        for (String name : new String[] {"e1", "e2", "e3", "e4"}) {
            BradeRoAnalytics.logEvent(name);
        }
        runUntil(() -> !received("e4").isEmpty() && queued() == 0);
        assertEquals(Arrays.asList("session_source", "fresh", "e2", "e3", "e4"), receivedNames());
    }

    private List<String> receivedNames() {
        List<String> names = new ArrayList<String>();
        for (Event event : server.events()) {
            names.add(event.name());
        }
        return names;
    }

    @Test
    public void advertisingIdIsSentInsteadOfTheMacId() {
        Event withAdId = initializeAndWait();
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), withAdId.ext.get("device_id[google_aid]"));
        assertEquals("true", withAdId.ext.get("device_id[google_aid_track]"));
        assertNull(withAdId.ext.get("device_id[mac_id]"));

        ServerAPI.setGoogleAidInfo(null);
        BradeRoAnalytics.logEvent("without_ad_id");
        runUntil(() -> !received("without_ad_id").isEmpty());
        Event withMac = last("without_ad_id");
        assertNotNull(withMac.ext.get("device_id[mac_id]"));
        assertNull(withMac.ext.get("device_id[google_aid]"));
    }

    @Test
    public void eventsThatFailToSendAreSentOnTheNextLaunch() throws Exception {
        AnalyticsServer down = new AnalyticsServer();
        down.stop();
        server.setSettings(new JSONObject().put("trackURL", down.trackURL()).put("trackDelay", "1"));
        initialize();
        runUntil(() -> file("gh-failed-events").exists() && queued() == 0);

        BradeRoAnalytics.destroy();
        server.setSettings(new JSONObject().put("trackURL", server.trackURL()).put("trackDelay", "1"));
        initialize();
        runUntil(() -> received("session_source").size() == 2 && queued() == 0);
        assertEquals("1", received("session_source").get(0).ext.get("instance"));
        assertEquals("2", received("session_source").get(1).ext.get("instance"));
        assertFalse(file("gh-failed-events").exists());
    }
}
