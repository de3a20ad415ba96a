package com.bradero.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradero.analytics.implementation.AppInfo;
import com.bradero.analytics.implementation.BradeRoAnalyticsImpl;
import com.bradero.analytics.stubs.AnalyticsServer;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class InitializeTest extends AnalyticsTestSupport {

    @Test
    public void launchesAreNumberedAndOnlyTheFirstIsANewInstall() {
        AnalyticsServer.Event first = initializeAndWait();
        assertTrue(BradeRoAnalytics.getInstance() instanceof BradeRoAnalyticsImpl);
        AppInfo info = BradeRoAnalytics.getInstance().getAppInfo();
        assertEquals("game-7 app-3 secret user-5", info.gameId + " " + info.appId + " " + info.token + " " + info.userId);
        assertEquals("1", first.ext.get("instance"));
        assertEquals("1", first.ext.get("new_install"));

        BradeRoAnalytics.destroy();
        AnalyticsServer.Event second = initializeAndWait();
        assertEquals("2", second.ext.get("instance"));
        assertNull(second.ext.get("new_install"));
    }

    @Test
    public void initializeChecksItsArgumentsAndEarlierCallsRecordNothing() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(BradeRoAnalytics.PARAM_GAME_ID, "g");
        params.put(BradeRoAnalytics.PARAM_APP_ID, "a");
        params.put(BradeRoAnalytics.PARAM_TOKEN, "t");
        for (String required : params.keySet()) {
            Map<String, String> missing = new HashMap<String, String>(params);
            missing.remove(required);
            assertThrows(IllegalArgumentException.class, () -> BradeRoAnalytics.initialize(app, missing));
        }
        assertThrows(NullPointerException.class, () -> BradeRoAnalytics.initialize(null, params));
        assertThrows(NullPointerException.class, () -> BradeRoAnalytics.initialize(app, null));
        assertTrue(BradeRoAnalytics.isNull());

        BradeRoAnalytics.logEvent("too_early");
        initializeAndWait();
        assertTrue(received("too_early").isEmpty());
    }

    @Test
    public void destroySavesWhatWasLoggedAndLaterCallsRecordNothing() {
        initializeAndWait();
        for (int i = 0; i < 10; i++) {
            BradeRoAnalytics.logEvent("before_destroy");
        }
        BradeRoAnalytics.destroy();
        assertEquals(11, queued());
        assertTrue(BradeRoAnalytics.isNull());
        BradeRoAnalytics.logEvent("after_destroy");

        AnalyticsServer.Event relaunch = initializeAndWait();
        runUntil(() -> received("before_destroy").size() == 10 && !received("game_session").isEmpty());
        assertEquals("1", last("game_session").ext.get("instance"));
        assertEquals("2", relaunch.ext.get("instance"));
        assertEquals(13, server.events().size());
        assertTrue(received("after_destroy").isEmpty());
    }
}
