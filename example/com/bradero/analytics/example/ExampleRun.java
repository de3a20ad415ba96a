/*
 * Runs the example end to end under Robolectric. It points an AnalyticsServer's settings at its
 * own track URL and writes the server's base URL into default.cfg. It then drives ExampleActivity
 * through its lifecycle while logging a custom event, two purchases and a Graph user. Between
 * steps it idles the main looper until the server holds the expected number of events, and at the
 * end it prints the toasts and every received event.
 */
package com.bradero.analytics.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.stubs.AnalyticsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the example: the server stand-in, the SDK pointed at it through default.cfg, and the
 * activity doing a game's part. Run with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AnalyticsServer server = new AnalyticsServer();
        // The settings name the server's own track URL, so tracked events are sent back to this
        // same server.
        server.setSettings(new JSONObject().put("trackURL", server.trackURL()).put("trackDelay", "1"));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // default.cfg must exist before setup() below, because setup runs onCreate, where the SDK
        // is initialized.
        FileWriter config = new FileWriter(new File(app.getFilesDir(), "default.cfg"));
        config.write("baseURL=" + server.baseURL() + "\n");
        config.close();

        ShadowLog.stream = System.out;
        Log.setLogLevel(Log.LogLevel.Debug);
        // -1 sets every bit of the tag mask.
        Log.setTagMask(-1);

        // setup() drives the activity through create, start and resume, so initialize and
        // onActivityResume both run here.
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();

        Map<String, Object> levelData = new HashMap<String, Object>();
        levelData.put("level", 3);
        levelData.put("score", 1200);
        BradeRoAnalytics.logEvent("level_complete", "world-1", "hard", null, levelData);
        BradeRoAnalytics.logGoogleInAppPurchase("inapp", "gems_100", "0.99", System.currentTimeMillis(),
                "GPA.1234-5678", "USD");
        BradeRoAnalytics.logAmazonInAppPurchase("CONSUMABLE", "coins_500", "1.99", new Date(),
                "amzn-receipt-42", "US");
        BradeRoAnalytics.logFBGraphUser(new JSONObject().put("id", "100042").put("name", "Ann Player"));
        // Five events must arrive before the pause. The wait gives up silently at its limit, so a
        // shortfall shows only in the printed count.
        runUntilReceived(server, 5);

        activity.pause();
        // Waits for a sixth event after the pause.
        runUntilReceived(server, 6);
        activity.stop().destroy();

        System.out.println("=== Toasts shown: " + ShadowToast.shownToastCount() + ", text: "
                + ShadowToast.getTextOfLatestToast());
        System.out.println("=== Events received by the server: " + server.events().size());
        for (AnalyticsServer.Event event : server.events()) {
            System.out.println(event);
        }
        server.stop();
    }

    /** Lets the main looper and Robolectric's clock run until the server holds that many events. */
    private static void runUntilReceived(AnalyticsServer server, int count) throws InterruptedException {
        for (int i = 0; i < 600 && server.events().size() < count; i++) {
            // idleFor advances Robolectric's clock and runs due main-looper tasks, such as
            // callbacks posted there, while the real sleep gives background threads time. That is
            // at most 600 steps of 100 ms, or 60 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
