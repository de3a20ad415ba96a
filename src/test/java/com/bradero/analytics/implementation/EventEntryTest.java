package com.bradero.analytics.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EventEntryTest {

    @Test
    public void writtenEntriesReadBackKeepingNullAndEmptyApart() throws Exception {
        Map<String, Object> ext = new HashMap<String, Object>();
        ext.put("empty", "");
        ext.put("none", null);
        ext.put("count", 3);
        EventEntry entry = new EventEntry("name", null, "", "x", ext, 7);

        for (EventEntry copy : new EventEntry[] {written(entry), serialized(entry)}) {
            assertEquals("name", copy.getName());
            assertNull(copy.getSe1());
            assertEquals("", copy.getSe2());
            assertEquals("x", copy.getSe3());
            assertEquals(7, copy.getSessionNumber());
            assertEquals(entry.getTimestamp(), copy.getTimestamp());
            Map<String, Object> expected = new HashMap<String, Object>();
            expected.put("empty", "");
            expected.put("none", null);
            expected.put("count", "3");
            assertEquals(expected, copy.getExt());
        }
        assertNull(written(new EventEntry("n", null, null, null, null, 1)).getExt());
        assertEquals(Collections.emptyMap(),
                written(new EventEntry("n", null, null, null, new HashMap<String, Object>(), 1)).getExt());
    }

    private static EventEntry written(EventEntry entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        entry.write(new DataOutputStream(bytes));
        return EventEntry.readEvent(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private static EventEntry serialized(EventEntry entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream output = new ObjectOutputStream(bytes);
        output.writeObject(entry);
        output.close();
        return (EventEntry) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
