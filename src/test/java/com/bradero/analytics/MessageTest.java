package com.bradero.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import telnetec.custom.Message;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void startShowsTheFourCreditToasts() {
        Message.Start(RuntimeEnvironment.getApplication());
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Modded by Nova\nMade exclusive for"));
    }
}
