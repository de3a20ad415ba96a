package com.bradero.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bradero.analytics.implementation.GameSession;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class GameSessionTest extends AnalyticsTestSupport {

    @Test
    public void pauseReportsTheSessionLengthSavedOnTheWay() {
        initializeAndWait();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        BradeRoAnalytics.onActivityPause(activity);
        BradeRoAnalytics.onActivityResume(activity);
        runFor(Duration.ofSeconds(31));
        assertEquals(30f, GameSession.loadDuration(app), 0.01f);

        BradeRoAnalytics.onActivityPause(activity);
        assertEquals(0f, GameSession.loadDuration(app), 0f);
        runUntil(() -> received("game_session").size() == 2);
        assertEquals(31f, Float.parseFloat(last("game_session").ext.get("duration")), 0.01f);
    }

    @Test
    public void sessionCutOffWithoutPauseIsReportedOnTheNextLaunch() {
        app.getSharedPreferences("com.bradero.analytics.GameSession", 0).edit()
                .putFloat("lastGameSessionDuration", 42.5f).commit();
        initialize();
        runUntil(() -> !received("game_session").isEmpty());
        assertEquals("42.5", last("game_session").ext.get("duration"));
    }
}
