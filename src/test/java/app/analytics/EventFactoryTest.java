/*
 * Checks how EventFactory.toJson handles unset values. Fields holding their "no value" markers are
 * left out, while zero and an explicit session id are written.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.collection.ArrayMap;

import app.analytics.AnalyticsConstants.EventId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventFactoryTest {

    @Test
    public void toJsonLeavesOutUnsetFields() throws Exception {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("empty", "");
        // Both the entry with an empty value and the entry with an empty key are dropped, so eargs
        // keeps only "kept".
        args.put("", "no key");
        args.put("kept", "1");
        JSONObject bare = EventFactory.toJson(new Event(EventId.LOCATION, null, args, Event.NO_INT_VALUE, Event.NO_LONG_VALUE));
        for (String field : new String[]{"ekey", "eval", "edur", "sid"}) {
            assertFalse(field, bare.has(field));
        }
        assertEquals("{\"kept\":\"1\"}", bare.getJSONObject("eargs").toString());

        // 0 is not NO_INT_VALUE or NO_LONG_VALUE, so eval and edur are still written. Null args
        // still produce an empty eargs object rather than leaving the key out.
        Event full = new Event(EventId.CUSTOM_EVENT, "k", null, 0, 0);
        full.setSessionId(42);
        JSONObject json = EventFactory.toJson(full);
        assertEquals("k", json.getString("ekey"));
        assertEquals(0, json.getInt("eval"));
        assertEquals(0, json.getLong("edur"));
        assertEquals(42, json.getLong("sid"));
        assertEquals(0, json.getJSONObject("eargs").length());
    }
}
