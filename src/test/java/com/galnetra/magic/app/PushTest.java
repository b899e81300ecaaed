/*
 * Robolectric tests of push handling: PushMessageReceiver turns push intents into method calls to
 * Dart on the push channel, keeps or cancels call notifications, and waits for an engine when a
 * notification is opened before one exists. A FlutterEngine with PushChannelPlugin provides the
 * messenger, and recordCalls captures what Dart would receive. Its second argument is the
 * recorder's answer, which the call tests set to true or false for the foreground query. Some
 * tests set the messenger to null to act as if no engine were running, and MainActivity's static
 * running flag is reset in a finally block.
 */
package com.galnetra.magic.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.galnetra.magic.app.push.PushMessageReceiver;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.analytics.Analytics;
import app.analytics.Sinks;
import app.common.AppPlugin;
import app.push.PushChannelPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;
import stubs.logserver.LogServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static final String CH = "com.galnetra.magic/flutter_push";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    FlutterEngine engine() {
        FlutterEngine engine = new FlutterEngine(app);
        // Only the push plugin is added, so traffic on the channel comes from it alone.
        engine.getPlugins().add(new PushChannelPlugin());
        return engine;
    }

    Intent push(String action, String title, String summary, Map<String, String> extras) {
        // title and summary are separate extras; the remaining fields ride in extraMap as a
        // HashMap.
        return new Intent(action).putExtra("title", title).putExtra("summary", summary)
                .putExtra("extraMap", new HashMap<>(extras));
    }

    Object data(MethodCall call) {
        // The payload under "data" is a JSON string; Gson parses it into a Map so tests compare
        // plain maps.
        return new Gson().fromJson((String) ((Map<?, ?>) call.arguments).get("data"), Map.class);
    }

    /**
     * Posts a notification under the given id on the rtc channel, for a later push to keep or
     * cancel.
     */
    void notify(int id) {
        nm.notify(id, new Notification.Builder(app, "com.galnetra.rongmei.rtc")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
    }

    @Test
    public void appPluginSetsUpPush() throws Exception {
        // Adding the plugin sets up push: the service gets a device id and both notification
        // channels exist.
        new FlutterEngine(app).getPlugins().add(new AppPlugin());
        assertNotNull(PushServiceFactory.getCloudPushService().getDeviceId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel("com.galnetra.rongmei.notification").getImportance());
        try (InputStream sound = app.getContentResolver().openInputStream(
                nm.getNotificationChannel("com.galnetra.rongmei.rtc").getSound())) {
            // The rtc channel's sound URI must open and yield at least one byte.
            assertTrue(sound.read() >= 0);
        }
    }

    @Test
    public void receivedNotificationReachesDart() {
        List<MethodCall> calls = engine().getDartExecutor().recordCalls(CH, null);
        new PushMessageReceiver().onReceive(app, push(MessageReceiver.ACTION_NOTIFICATION, "T", "S", Map.of("type", "news")));
        assertEquals("onReceivePushNotification", calls.get(0).method);
        // The extras are merged with title sent as "title" and summary as "body".
        assertEquals(Map.of("type", "news", "title", "T", "body", "S"), data(calls.get(0)));
    }

    @Test
    public void receivedNotificationIsTracked() throws Exception {
        FlutterEngine engine = engine();
        // All generated plugins are registered so that the analytics plugin can take the init
        // call.
        GeneratedPluginRegistrant.registerWith(engine);
        engine.getDartExecutor().call("mix.galnetra.com/analytics", "init",
                Map.of("logServer", LogServer.shared().host(), "umAppKey", "k", "channel", "c"));
        new PushMessageReceiver().onReceive(app, push(MessageReceiver.ACTION_NOTIFICATION, "T", "S", Map.of("type", "tracked")));
        String seen = "";
        // Up to 50 rounds, 100 ms apart: flush the sinks, then gather the events the server
        // received plus the text of every sink file.
        for (int i = 0; i < 50 && !seen.contains("tracked"); i++) {
            Analytics.getSinkManager().flush(false);
            Thread.sleep(100);
            StringBuilder s = new StringBuilder();
            for (LogServer.Submit submit : LogServer.shared().received()) s.append(submit.events);
            try { // a file may be uploaded and deleted while it is read: read again
                for (Sinks.SinkPriority p : Sinks.SinkPriority.values())
                    for (File f : Objects.requireNonNullElse(Sinks.getSink(p).getDirectory().listFiles(), new File[0]))
                        s.append(new String(Files.readAllBytes(f.toPath())));
            } catch (IOException e) {
                // Drops this round's partial text; the next round reads everything again.
                continue;
            }
            seen = s.toString();
        }
        // Both the push type and "receive" must appear in what was sent or stored.
        assertTrue(seen, seen.contains("tracked") && seen.contains("receive"));
    }

    @Test
    public void backgroundCallIsKeptUntilCancelled() {
        FlutterEngine engine = engine();
        // false answers the foreground query, so the call notification stays for the user.
        List<MethodCall> calls = engine.getDartExecutor().recordCalls(CH, false);
        notify(41);
        new PushMessageReceiver().onReceive(app, push(MessageReceiver.ACTION_NOTIFICATION, "T", "S",
                Map.of("type", "video-call", "channelId", "room41", "_ALIYUN_NOTIFICATION_ID_", "41")));
        assertNotNull(shadowOf(nm).getNotification(41));
        // The cancel carries id 42 but the same channelId, and notification 41 is removed, so the
        // kept call is found by channel.
        new PushMessageReceiver().onReceive(app, push(MessageReceiver.ACTION_NOTIFICATION, "T", "S",
                Map.of("type", "video-call-cancel", "channelId", "room41", "_ALIYUN_NOTIFICATION_ID_", "42")));
        assertNull(shadowOf(nm).getNotification(41));
        // calls[0] is the foreground query for the first push, and calls[2] is the cancel
        // forwarded to Dart.
        assertEquals("isOnForeground", calls.get(0).method);
        assertEquals("onReceivePushNotification", calls.get(2).method);
        assertEquals("video-call-cancel", ((Map<?, ?>) data(calls.get(2))).get("type"));
    }

    @Test
    public void pushesWithoutEngineNeitherCrashNorKeepTheCall() throws Exception {
        // With no messenger there is no engine to ask about the foreground.
        PushChannelPlugin.Companion.setMessenger(null);
        notify(51);
        new PushMessageReceiver().onReceive(app, push(MessageReceiver.ACTION_NOTIFICATION, "T", "S",
                Map.of("type", "video-call", "channelId", "room51", "_ALIYUN_NOTIFICATION_ID_", "51")));
        new PushMessageReceiver().onReceive(app, push(MessageReceiver.ACTION_NOTIFICATION, "T", "S",
                Map.of("type", "video-call-cancel", "channelId", "room51", "_ALIYUN_NOTIFICATION_ID_", "52")));
        // Notification 51 is gone after the two pushes, even without an engine.
        assertNull(shadowOf(nm).getNotification(51));

        new PushMessageReceiver().onReceive(app, new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).putExtra("extra", "{}"));
        // The opened notification starts polling for a messenger; the sleep lets those polls run
        // out.
        Thread.sleep(2_800); // the five polls end without a messenger
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foregroundCallGoesToDart() {
        // true answers the foreground query, so the call goes to Dart and its notification is
        // cancelled.
        List<MethodCall> calls = engine().getDartExecutor().recordCalls(CH, true);
        notify(43);
        new PushMessageReceiver().onReceive(app, push(MessageReceiver.ACTION_NOTIFICATION, "T", "S",
                Map.of("type", "video-call", "channelId", "room43", "_ALIYUN_NOTIFICATION_ID_", "43")));
        assertNull(shadowOf(nm).getNotification(43));
        // Index 1, after the foreground query at index 0.
        assertEquals("onReceivePushNotification", calls.get(1).method);
    }

    @Test
    public void openedNotificationWaitsForEngine() throws Exception {
        PushChannelPlugin.Companion.setMessenger(null);
        // Opened while no engine exists; the receiver keeps retrying until a messenger appears.
        new PushMessageReceiver().onReceive(app, new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).putExtra("extra", "{\"id\":\"7\"}"));
        // The engine is created only after the receiver has begun waiting.
        Thread.sleep(700);
        List<MethodCall> calls = engine().getDartExecutor().recordCalls(CH, null);
        // Polls up to 60 times, 50 ms apart, idling the main looper so that the retried delivery
        // runs.
        for (int i = 0; i < 60 && calls.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("onClickedPushNotification", calls.get(0).method);
        assertEquals(Map.of("id", "7"), data(calls.get(0)));
    }

    @Test
    public void popupClickReachesDart() {
        List<MethodCall> calls = engine().getDartExecutor().recordCalls(CH, null);
        Intent popup = push(null, "T", "S", Map.of("id", "8")).setClass(app, PushPopupActivity.class);
        Robolectric.buildActivity(PushPopupActivity.class, popup).create();
        Intent started = shadowOf(app).getNextStartedActivity();
        // With MainActivity not running, the popup starts it with the PopupPushActivity extra set
        // and sends nothing to Dart.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("PopupPushActivity", false));
        assertTrue(calls.isEmpty());
        PushPopupActivity.Companion.show(app);
        // The flag is static and shared with other tests, so the finally block clears it.
        MainActivity.Companion.setRunning(true);
        try {
            Robolectric.buildActivity(PushPopupActivity.class, popup).create();
        } finally {
            MainActivity.Companion.setRunning(false);
        }
        // Two calls after show(): the second is the click, and the first already carries the
        // popup's data.
        assertEquals(2, calls.size());
        assertEquals("onClickedPushNotification", calls.get(1).method);
        assertEquals(Map.of("id", "8"), data(calls.get(0)));
    }

    @Test
    public void deepLinkReachesDart() {
        List<MethodCall> calls = engine().getDartExecutor().recordCalls(CH, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("magic://live?id=9")));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cnoocmedia://live?id=9")));
        // Only the magic scheme is forwarded; the second scheme yields no call.
        assertEquals(1, calls.size());
        assertEquals("onWebCall", calls.get(0).method);
        // The host arrives as "page" and the query string as it stands.
        assertEquals(Map.of("data", Map.of("page", "live", "query", "id=9")), calls.get(0).arguments);
    }
}
