/*
 * Runs the analytics plugin end to end inside a real FlutterEngine under Robolectric. Setup
 * registers every generated plugin, resets UMeng's static state, and calls the Dart-facing init
 * with the shared log server's host. Each test then sends channel methods through call and looks
 * for the event that was produced. Events are found by a unique text, usually a nanoTime suffix,
 * through batchWith. It polls the sink files and the log server's submissions for up to 100 rounds
 * of 50 ms, about five seconds in all, and flushes before each round unless a priority is given.
 */
package analytics.flutter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.analytics.Analytics;
import app.analytics.AnalyticsConstants.EventId;
import app.analytics.AnalyticsConstants.FileNames;
import app.analytics.Sinks;
import app.analytics.Sinks.SinkPriority;

import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.logserver.LogServer;

/** The plugin's jobs, called as Dart calls them, and the events that they stored. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginTest {

    private Application app;
    private DartExecutor dart;

    @Before
    public void init() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before any plugin is registered. locationUpdatesBecomeEvents
        // expects its simulated GPS fix to end up as a stored event.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FlutterEngine engine = new FlutterEngine(app);
        GeneratedPluginRegistrant.registerWith(engine);
        dart = engine.getDartExecutor();
        // The reset runs before the init call, not after it, so the UMeng init inside that call is
        // taken as the first one.
        resetUMeng();
        // Every test starts with the plugin already initialised. Any reply other than "ok" fails
        // setup before the test body runs.
        assertEquals("ok", call("init", "logServer", LogServer.shared().host(), "umAppKey", "um-key", "channel", "dart").value);
    }

    /** UMeng keeps the first init's key and channel for the process: start each test as a new one. */
    static void resetUMeng() throws ReflectiveOperationException {
        // preInitComplete is private, so it is opened by reflection. isInit is public and is
        // assigned directly.
        Field preInit = UMConfigure.class.getDeclaredField("preInitComplete");
        preInit.setAccessible(true);
        preInit.set(null, false);
        UMConfigure.isInit = false;
    }

    @Test
    public void initSetsUpAnalytics() throws Exception {
        assertTrue(Analytics.isEnabled());
        assertEquals(LogServer.shared().host(), Analytics.getDefaultHost());
        // appChannel is expected to be "official" even though init was given the channel "dart".
        // The device event's channel and UMeng's channel are separate values, as the last two
        // assertions show.
        JSONObject device = eventWith("\"eid\":" + EventId.DEVICE_INFO).getJSONObject("eargs");
        assertEquals("com.galnetra.magic.app", device.getString("appPkg"));
        assertEquals("official", device.getString("appChannel"));
        assertTrue(UMConfigure.getInitStatus());
        assertEquals("um-key", UMConfigure.sAppkey);
        assertEquals("dart", UMConfigure.sChannel);
    }

    @Test
    public void printLogTurnsTheSdkLogOnAndOff() throws Exception {
        // The nanoTime suffix makes the text unique. The search therefore cannot match an event
        // left in the shared sink directory or on the log server by another test.
        String quiet = "quiet-" + System.nanoTime();
        call("recordEvent", "key", quiet);
        eventWith(quiet);
        // With printLog off, the event is still stored, but no captured log message contains its
        // text.
        assertFalse(logged(quiet));
        // The second init passes the same server and UMeng values again and only adds printLog.
        call("init", "printLog", true, "logServer", LogServer.shared().host(), "umAppKey", "um-key", "channel", "dart");
        String loud = "loud-" + System.nanoTime();
        call("recordEvent", "key", loud);
        eventWith(loud);
        assertTrue(logged(loud));
    }

    private static boolean logged(String text) {
        // Scans every message Robolectric has captured so far, not just the latest, so any earlier
        // line with the text counts.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void uuidIsKept() throws Exception {
        // Both calls must return the same id. The file under filesDir must hold exactly those
        // characters as UTF-8, with no newline or any other framing.
        Object id = call("getUUID").value;
        assertEquals(id, call("getUUID").value);
        // what the next start reads
        assertEquals(id, new String(Files.readAllBytes(new File(app.getFilesDir(), FileNames.UNIQUE_ID_FILE).toPath()), UTF_8));
    }

    @Test
    public void pageStartAndStop() throws Exception {
        String page = "page-" + System.nanoTime();
        // prePageName comes back as eargs.referer and uid as eargs.uid. The start event is stored
        // under EventId.LOGIN.
        call("recordPageStart", "pageName", page, "prePageName", "login", "uid", "u1");
        JSONObject start = eventWith(page);
        assertEquals(EventId.LOGIN, start.getInt("eid"));
        assertEquals("login", start.getJSONObject("eargs").getString("referer"));
        assertEquals("u1", start.getJSONObject("eargs").getString("uid"));

        // The stop event is stored under EventId.ACCOUNT_CHANGE, and the duration argument becomes
        // edur.
        call("recordPageStop", "pageName", page + "-end", "duration", 1234);
        JSONObject end = eventWith(page + "-end");
        assertEquals(EventId.ACCOUNT_CHANGE, end.getInt("eid"));
        assertEquals(1234, end.getLong("edur"));

        // An empty pageName on start replies "-1". So does a stop call with no duration argument.
        assertEquals("-1", call("recordPageStart", "pageName", "").errorCode);
        assertEquals("-1", call("recordPageStop", "pageName", page).errorCode);
    }

    @Test
    public void customEvents() throws Exception {
        String key = "event-" + System.nanoTime();
        // properties are stored as eargs, value as eval and duration as edur.
        call("recordEvent", "key", key, "properties", Map.of("category", "video", "action", "play"), "value", 3, "duration", 50);
        JSONObject event = eventWith(key);
        assertEquals(EventId.CUSTOM_EVENT, event.getInt("eid"));
        assertEquals(3, event.getInt("eval"));
        assertEquals(50, event.getLong("edur"));
        assertEquals("video", event.getJSONObject("eargs").getString("category"));

        // stored at once, without a flush, as a batch of its own
        call("recordEvent", "key", key + "-now", "isImmediateReport", true);
        assertEquals(1, batchWith(key + "-now", SinkPriority.PRIORITIZED).size());

        assertEquals("-1", call("recordEvent", "key", "").errorCode);
    }

    @Test
    public void oversizedCustomEventBecomesAnAck() throws Exception {
        String key = "big-" + System.nanoTime();
        Map<String, String> properties = new HashMap<>();
        // 40 properties make the event oversized. The first event in the PRIORITIZED batch that
        // holds the key is then an EVENT_ACK, not the custom event itself.
        for (int i = 0; i < 40; i++) {
            properties.put("p" + i, "v");
        }
        call("recordEvent", "key", key, "properties", properties);
        JSONObject ack = batchWith(key, SinkPriority.PRIORITIZED).get(0);
        assertEquals(EventId.EVENT_ACK, ack.getInt("eid"));
        // The acknowledged event id is read as a String. The ack stores it as text, "" plus
        // CUSTOM_EVENT's number, rather than as a JSON number.
        assertEquals(String.valueOf(EventId.CUSTOM_EVENT), ack.getJSONObject("eargs").getString("eid"));
    }

    @Test
    public void signInAndOut() throws Exception {
        String uid = "user-" + System.nanoTime();
        // The provider argument is stored as eargs.signProvider.
        call("recordProfileSignedIn", "uid", uid, "provider", "google");
        JSONObject in = eventWith(uid);
        assertEquals(EventId.SIGN_IN, in.getInt("eid"));
        assertEquals("google", in.getJSONObject("eargs").getString("signProvider"));

        call("recordProfileSignedOff", "uid", uid + "-off");
        JSONObject off = eventWith(uid + "-off");
        assertEquals(EventId.SIGN_OUT, off.getInt("eid"));
        // The sign-out event carries no signProvider key at all.
        assertFalse(off.getJSONObject("eargs").has("signProvider"));

        // An empty uid on sign-in and a missing uid on sign-off both reply "-1".
        assertEquals("-1", call("recordProfileSignedIn", "uid", "").errorCode);
        assertEquals("-1", call("recordProfileSignedOff").errorCode);
    }

    @Test
    public void locationUpdatesBecomeEvents() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper runs anything the simulated fix posted there before the sinks are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are stored as strings with six decimals. The search therefore uses 121.4737
        // written as "121.473700", and the latitude 31.2304 reads back as "31.230400".
        JSONObject event = eventWith("121.473700");
        assertEquals(EventId.LOCATION, event.getInt("eid"));
        assertEquals("gps", event.getJSONObject("eargs").getString("locProvider"));
        assertEquals("31.230400", event.getJSONObject("eargs").getString("locLatitude"));
    }

    /**
     * Arguments come as alternating key and value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a key that is not a String throws
     * ClassCastException.
     */
    private DartExecutor.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dart.call(AnalyticsPlugin.CHANNEL, method, arguments);
    }

    private static JSONObject eventWith(String text) throws Exception {
        // Matches against each event's whole JSON text, so the search text can sit in a key, a
        // value or an argument. The first event in the batch that contains it is returned.
        for (JSONObject event : batchWith(text, null)) {
            if (event.toString().contains(text)) {
                return event;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * The batch holding text: a sink file, or what the log server took from one (reporting runs in
     * this JVM too). With a priority, only that sink counts and nothing is flushed.
     */
    private static List<JSONObject> batchWith(String text, SinkPriority only) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (only == null) {
                // Flushing before each round lets events still buffered in memory reach a file
                // that the loop can read.
                Analytics.getSinkManager().flush(false);
            }
            Thread.sleep(50);
            for (SinkPriority priority : SinkPriority.values()) {
                File[] files = Sinks.getSink(priority).getDirectory().listFiles();
                // listFiles returns null when the directory does not exist. That case, and any
                // sink other than the one asked for, falls back to an empty array.
                for (File file : files != null && (only == null || only == priority) ? files : new File[0]) {
                    List<JSONObject> batch = read(file);
                    if (batch.toString().contains(text)) {
                        return batch;
                    }
                }
            }
            for (LogServer.Submit submit : LogServer.shared().received()) {
                // A submission counts for a priority only when its "type" parameter equals that
                // priority's enum name.
                if ((only == null || only.name().equals(submit.params.get("type"))) && submit.events.toString().contains(text)) {
                    return submit.events;
                }
            }
        }
        throw new AssertionError("not stored: " + text);
    }

    private static List<JSONObject> read(File file) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        try {
            // A limit of -1 keeps the trailing empty piece. Each complete record ends with the
            // separator, so "A<sep>B<sep>" gives A, B and an empty piece, while "A<sep>B" gives A
            // and a partial B; in both cases only the pieces before the last one are parsed.
            String[] pieces = new String(Files.readAllBytes(file.toPath()), UTF_8).split("\u001f", -1);
            // the last piece is empty, or still being written
            for (int i = 0; i < pieces.length - 1; i++) {
                events.add(new JSONObject(pieces[i]));
            }
        } catch (IOException e) {
            // uploaded and deleted meanwhile
        }
        return events;
    }
}
