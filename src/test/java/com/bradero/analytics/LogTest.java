package com.bradero.analytics;

import static org.junit.Assert.assertEquals;

import com.bradero.analytics.implementation.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void resetLog() {
        Log.setLogLevel(Log.LogLevel.Info);
        Log.setTagMask(0);
    }

    @Test
    public void onlyMessagesAtTheLevelAndOnAnEnabledTagReachTheSystemLog() {
        Log.setLogLevel(Log.LogLevel.Warn);
        Log.setTagMask(1 << 3);
        ShadowLog.clear();
        Log.e(3, "error %d", 1);
        Log.w(3, "number %ld", 2L);
        Log.i(3, "below the level");
        Log.w(4, "off the mask");

        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("GH/")) {
                lines.add(item.type + " " + item.msg);
            }
        }
        assertEquals(List.of(android.util.Log.ERROR + " error 1", android.util.Log.WARN + " number %ld"), lines);
    }
}
