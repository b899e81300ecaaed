/*
 * Launches FlutterActivity under Robolectric, takes the engine it created and registered, and
 * calls each plugin's channel with an empty argument map. For every channel it checks the answer
 * that plugin gives: "-1" as the analytics error code, true from flutterLog, false from isInstall,
 * and an answer that is not notImplemented from the rtc and Oss calls. A channel that no plugin
 * registered is checked to come back as notImplemented, so this setup tells a handled call from an
 * unhandled one.
 */
package io.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * A Dart call on each plugin's channel reaches that plugin through the engine that FlutterActivity
 * makes and registers, as the app runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneratedPluginRegistrantTest {

    @Test
    public void everyPluginAnswersOnItsChannel() {
        // setup() runs the activity through its lifecycle, which is when FlutterActivity creates
        // its engine and registers the plugins.
        FlutterEngine engine = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine();
        DartExecutor dart = engine.getDartExecutor();
        Map<String, Object> none = Collections.emptyMap();

        DartExecutor.Reply analytics = dart.call("mix.galnetra.com/analytics", "recordPageStart", none);
        assertEquals("-1", analytics.errorCode);

        assertEquals(true, dart.call("com.galnetra.magic/flutter_mgc_util", "flutterLog", none).value);
        assertEquals(false, dart.call("channel.example/share", "isInstall", none).value);

        DartExecutor.Reply rtc = dart.call("com.galnetra.magic/rtc", "isInCall", none);
        // await(0) does not wait, so a true here means the rtc call had already been answered by
        // the time call returned.
        assertTrue(rtc.await(0));
        assertFalse(rtc.notImplemented);

        DartExecutor.Reply oss = dart.call("mix.galnetra.com/Oss", "uploadVideo", none);
        assertTrue(oss.await(0));
        assertFalse(oss.notImplemented);

        assertTrue(dart.call("no.such/channel", "anything", none).notImplemented);
    }
}
