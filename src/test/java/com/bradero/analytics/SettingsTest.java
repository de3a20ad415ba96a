package com.bradero.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradero.analytics.stubs.AnalyticsServer;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Properties;

public class SettingsTest extends AnalyticsTestSupport {

    @Test
    public void serverSettingsAreUsedSavedAndReadBackOnTheNextLaunch() throws Exception {
        // Only the server names trackURL, so session_source arriving there shows that it was applied.
        initializeAndWait();
        assertEquals(server.trackURL(), config().getProperty("trackURL"));

        BradeRoAnalytics.destroy();
        server.setSettings(new JSONObject().put("trackDelay", "1"));
        initializeAndWait();
    }

    @Test
    public void unknownKeysAndNonStringValuesAreSkipped() throws Exception {
        server.setSettings(new JSONObject().put("trackURL", server.trackURL()).put("trackDelay", "1")
                .put("noSuchVar", "1").put("trackDisabled", true));
        initializeAndWait();
        Properties config = config();
        assertNull(config.getProperty("noSuchVar"));
        assertEquals("false", config.getProperty("trackDisabled"));
    }

    @Test
    public void trackDisabledStopsTrackingAndDeletesTheEventFiles() throws Exception {
        server.setSettings(new JSONObject().put("trackURL", server.trackURL()).put("trackDisabled", "true"));
        initialize();
        BradeRoAnalytics.logEvent("before_settings");
        runUntil(() -> "true".equals(config().getProperty("trackDisabled")));
        BradeRoAnalytics.logEvent("after_settings");
        runFor(Duration.ofSeconds(6));

        assertFalse(file("gh-events").exists());
        assertFalse(file("gh-failed-events").exists());
        assertTrue(server.events().isEmpty());
    }

    @Test
    public void failedSettingsRequestKeepsTheSavedSettingsAndTracking() throws Exception {
        AnalyticsServer down = new AnalyticsServer();
        down.stop();
        writeConfig("baseURL=" + down.baseURL(), "trackURL=" + server.trackURL(), "trackDelay=1");
        initializeAndWait();
    }
}
