/*
 * Base class for Robolectric tests of the SDK. Before each test it grants network permissions,
 * starts an AnalyticsServer whose settings point tracking back at itself, and writes default.cfg
 * with the server's base URL. After each test it destroys the SDK and stops the server. Subclasses
 * initialize with fixed ids, then use runUntil to step the main looper and clock until a condition
 * on the received events and the on-disk event queue holds.
 */
package com.bradero.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.bradero.analytics.stubs.AnalyticsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in, points the SDK at it through default.cfg, and runs the looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AnalyticsTestSupport {

    protected Application app;
    protected AnalyticsServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        server = new AnalyticsServer();
        server.setSettings(new JSONObject().put("trackURL", server.trackURL()).put("trackDelay", "1"));
        // Written before any test initializes, so the SDK finds the server's base URL when it
        // starts.
        writeConfig("baseURL=" + server.baseURL());
    }

    @After
    public void stopAll() {
        // Destroying the SDK after every test lets the next test initialize from scratch.
        BradeRoAnalytics.destroy();
        server.stop();
    }

    protected void writeConfig(String... lines) throws IOException {
        FileWriter config = new FileWriter(file("default.cfg"));
        // Lines are joined with newlines plus a final one: writeConfig("a=1", "b=2") writes
        // "a=1\nb=2\n".
        config.write(String.join("\n", lines) + "\n");
        config.close();
    }

    /** default.cfg as the SDK saved it; empty while it can't be read. */
    protected Properties config() {
        Properties config = new Properties();
        try (FileInputStream input = new FileInputStream(file("default.cfg"))) {
            config.load(input);
        } catch (IOException e) {
            // A load that fails part way may leave some keys behind; clearing makes any failure
            // read as empty.
            config.clear();
        }
        return config;
    }

    protected File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    protected void initialize() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(BradeRoAnalytics.PARAM_GAME_ID, "game-7");
        params.put(BradeRoAnalytics.PARAM_APP_ID, "app-3");
        params.put(BradeRoAnalytics.PARAM_TOKEN, "secret");
        params.put(BradeRoAnalytics.PARAM_USER_ID, "user-5");
        BradeRoAnalytics.initialize(app, params);
    }

    /** Initializes and waits until this launch's session_source has reached the server. */
    protected AnalyticsServer.Event initializeAndWait() {
        int launches = received("session_source").size();
        initialize();
        // Counting earlier launches first means only a new session_source satisfies the wait: with
        // one already received, it waits for a second. queued() == 0 also requires a readable
        // queue file, since an unreadable file's -1 does not satisfy it.
        runUntil(() -> received("session_source").size() > launches && queued() == 0);
        return last("session_source");
    }

    /** Runs the main looper and moves the clock on in steps until the condition holds. */
    protected void runUntil(BooleanSupplier condition) {
        // The loop allows at most 300 steps of 100 ms, or 30 s of looper time, before the
        // assertion fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            runFor(Duration.ofMillis(100));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    protected void runFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        try {
            // idleFor moves only Robolectric's clock; the real sleep lets background request
            // threads make progress.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The number of events in the queue file, or -1 while it can't be read. */
    protected int queued() {
        // Expects a serialized List, the format ConcurrentList.synchronize writes. A missing or
        // partly written file reads as -1.
        try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file("gh-events")))) {
            return ((List<?>) input.readObject()).size();
        } catch (Exception e) {
            return -1;
        }
    }

    protected List<AnalyticsServer.Event> received(String name) {
        List<AnalyticsServer.Event> events = new ArrayList<AnalyticsServer.Event>();
        for (AnalyticsServer.Event event : server.events()) {
            if (name.equals(event.name())) {
                events.add(event);
            }
        }
        return events;
    }

    protected AnalyticsServer.Event last(String name) {
        List<AnalyticsServer.Event> events = received(name);
        // Throws IndexOutOfBoundsException when no event of that name has arrived, so callers wait
        // for one first.
        return events.get(events.size() - 1);
    }

    /** Logs through the given call once tracking runs, and waits for the event to arrive. */
    protected AnalyticsServer.Event sendAndWait(String name, Runnable logCall) {
        initializeAndWait();
        logCall.run();
        runUntil(() -> !received(name).isEmpty() && queued() == 0);
        return last(name);
    }
}
