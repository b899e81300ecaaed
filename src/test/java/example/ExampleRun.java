/*
 * Plays the Dart side of the app by hand: it builds a FlutterEngine under Robolectric, registers
 * what the app registers, and drives the plugins through DartExecutor.call. The analytics calls
 * point at the shared log server, and the run then polls until that server has received a
 * submission. The OSS part starts a local storage server and initialises an uploader against it.
 * It then listens on that uploader's event channel, uploads a 300,000-byte zero-filled file, and
 * polls until an upload result event arrives. Every polling loop goes through idle(), because
 * answers and events are delivered by running the main looper.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.AppPlugin;
import app.push.PushChannelPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;
import stubs.logserver.LogServer;
import stubs.storage.StorageServer;

/**
 * The example: does the host's part (the engine as FlutterActivity makes it, the two plugins that
 * MainActivity adds) and, acting as Dart, sends a handful of calls, printing each reply and event.
 * Not part of the test run (the name has no Test in it); README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The engine is built on the Robolectric application, so plugin file paths such as
        // getFilesDir() resolve inside the test sandbox.
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        // The generated plugins go in first; the two added after them are the ones MainActivity
        // adds on top.
        GeneratedPluginRegistrant.registerWith(engine);
        engine.getPlugins().add(new PushChannelPlugin());
        engine.getPlugins().add(new AppPlugin());
        DartExecutor dart = engine.getDartExecutor();

        Map<String, Object> init = new HashMap<>();
        // The analytics plugin is pointed at the shared log server, which is why that server's
        // received() list is read below.
        init.put("logServer", LogServer.shared().host());
        init.put("umAppKey", "example-key");
        init.put("channel", "example");
        print("analytics init", dart.call("mix.galnetra.com/analytics", "init", init));
        Map<String, Object> event = new HashMap<>();
        event.put("key", "play");
        event.put("properties", Map.of("category", "video", "action", "play"));
        event.put("value", 3);
        event.put("isImmediateReport", true);
        print("analytics recordEvent", dart.call("mix.galnetra.com/analytics", "recordEvent", event));
        // Waits at most 10 seconds for the log server to receive anything. On timeout the loop
        // below simply prints nothing, so this step never fails the run.
        for (long end = System.currentTimeMillis() + 10_000; LogServer.shared().received().isEmpty()
                && System.currentTimeMillis() < end; ) {
            idle();
        }
        for (LogServer.Submit submit : LogServer.shared().received()) {
            System.out.println("log server received " + submit.params.get("type") + ": " + submit.events);
        }

        // The key "levle" is sent exactly as written.
        print("flutterLog", dart.call("com.galnetra.magic/flutter_mgc_util", "flutterLog",
                Map.of("levle", "info", "msg", "hello from Dart")));

        // try-with-resources closes the storage server even when a step below throws.
        try (StorageServer storage = new StorageServer()) {
            Map<String, Object> oss = new HashMap<>();
            oss.put("id", "example");
            oss.put("accessKeyId", "ak");
            oss.put("accessKeySecret", "sk");
            oss.put("bucketName", "media");
            // The uploader sends its requests to the local storage server; pathStyle and protocol
            // "http" match that endpoint.
            oss.put("endPoint", storage.endpoint());
            oss.put("uploadPath", "videos/");
            oss.put("pathStyle", true);
            oss.put("protocol", "http");
            DartExecutor.Reply reply = dart.call("mix.galnetra.com/Oss", "init", oss);
            // await(0) does not wait; each round drains the main looper through idle(), where the
            // init answer can be posted, until the reply reports an answer.
            while (!reply.await(0)) {
                idle();
            }
            print("oss init", reply);
            // Listening starts only after init has answered. The channel name is the Oss channel
            // plus "/UploadEvents_" plus the id given to init, "example" here. The returned list
            // fills as events come in, so it is read under its own lock below.
            List<MethodCall> events = dart.listen("mix.galnetra.com/Oss/UploadEvents_example", null);
            File file = new File(app.getFilesDir(), "clip.mp4");
            // 300,000 zero bytes are written into the app's files dir, so the upload has a real
            // file to read.
            Files.write(file.toPath(), new byte[300_000]);
            Map<String, Object> upload = new HashMap<>();
            upload.put("id", "example");
            upload.put("filePath", file.getPath());
            upload.put("ossFileName", "clip.mp4");
            upload.put("fileId", "clip-1");
            print("oss uploadVideo", dart.call("mix.galnetra.com/Oss", "uploadVideo", upload));
            // Stops after 30 seconds, or at the first event whose arguments, as text, contain
            // "onUpload" (for example onUploadSuccess or onUploadFail). Progress events alone do
            // not end the wait.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                    && events.stream().noneMatch(c -> String.valueOf(c.arguments).contains("onUpload")); ) {
                idle();
            }
            synchronized (events) {
                for (MethodCall e : events) {
                    System.out.println("oss event " + e.arguments);
                }
            }
            // The object key is the bucket, then the upload path, then ossFileName: "media" + "/"
            // + "videos/" + "clip.mp4". A missing key prints "nothing" rather than failing.
            byte[] stored = storage.objects.get("media/videos/clip.mp4");
            System.out.println("storage holds media/videos/clip.mp4: " + (stored == null ? "nothing" : stored.length + " bytes"));
        }
    }

    private static void print(String what, DartExecutor.Reply reply) {
        System.out.println(what + " -> " + reply);
    }

    /**
     * Drains the main looper, then sleeps 50 ms so upload and log threads get time to post their
     * next results.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
