/*
 * Checks the OSS plugin's upload paths, for both the "oss" and "aws_s3" store types, against a
 * local StorageServer. Each test inits an id with that server as its endpoint, then listens on the
 * id's UploadEvents channel. It then makes upload, pause, resume or cancel calls and waits for the
 * matching event. Finally it checks what the server stored: the bytes must match, or there must be
 * nothing. The server can be made to fail with a status (failStatus), or to hold requests until
 * open() (hold, held), which lets a test act while an upload is still under way. Every wait polls
 * through waitFor and idle, because uploads run on other threads and their events are delivered
 * through the main looper.
 */
package oss.flutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.storage.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class OssFlutterPluginTest {
    private static final String CHANNEL = "mix.galnetra.com/Oss";
    private StorageServer server;
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        // The handlers and FileProvider's roots are process-wide; each test has its own Application.
        OssClientHandler.instance = null;
        AwsClientHandler.instance = null;
        // FileProvider's static cache is cleared by reflection so that roots cached for an earlier
        // test's files dir are not reused.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = new StorageServer();
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        dart = engine.getDartExecutor();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void uploadsStoreTheFileAndReportProgressThenSuccess() throws Exception {
        byte[] data = bytes(600_000);
        // Each row gives a store type and an upload method. The id joins the two (for example
        // "ossuploadVideo"), so each row gets its own event channel and object key.
        for (String[] job : new String[][]{{"oss", "uploadVideo"}, {"oss", "resumeableUpload"}, {"aws_s3", "resumeableUpload"}}) {
            String id = job[0] + job[1];
            List<MethodCall> events = init(id, job[0]);
            dart.call(CHANNEL, job[1], args(id, file(data), "fid-" + id));
            assertEquals("fid-" + id, event(events, "onUploadSuccess").get("fileId"));
            // The first event on the channel must be a progress event, so progress is reported
            // before success.
            assertEquals("onProgress", ((Map<?, ?>) events.get(0).arguments).get("event"));
            // Key is bucket, path and file name, e.g. "bkt/videos/ossresumeableUpload.mp4".
            assertArrayEquals(data, server.objects.get("bkt/videos/" + id + ".mp4"));
        }
    }

    @Test
    public void serverFailureIsReportedWithItsMessage() throws Exception {
        // Every request now gets a 403 response; the failure event must carry the server's refusal
        // message.
        server.failStatus = 403;
        for (String type : new String[]{"oss", "aws_s3"}) {
            List<MethodCall> events = init(type, type);
            dart.call(CHANNEL, "resumeableUpload", args(type, file(bytes(1000)), "f"));
            assertTrue(String.valueOf(event(events, "onUploadFail").get("errMsg")).contains("storage refused the request"));
        }
        assertTrue(server.objects.isEmpty());
    }

    @Test
    public void pausedUploadsResume() throws Exception {
        // Six million bytes keep the upload in flight while the server holds requests, so pause
        // lands mid-upload.
        byte[] data = bytes(6_000_000);
        for (String type : new String[]{"oss", "aws_s3"}) {
            server.hold();
            List<MethodCall> events = init(type, type);
            dart.call(CHANNEL, "resumeableUpload", args(type, file(data), "f-" + type));
            waitFor(() -> server.held.get() > 0);
            answered(dart.call(CHANNEL, "pause", args(type, null, null)));
            server.open(); // the parts under way finish; the upload goes no further
            // Only the oss store type is checked for a fail event marked isCancelled on pause; for
            // aws_s3 the test checks only that nothing was stored.
            if (type.equals("oss")) assertEquals(true, event(events, "onUploadFail").get("isCancelled"));
            waitFor(() -> server.held.get() == 0);
            // The extra 300 ms gives any late request time to land before the check that nothing
            // was stored.
            idle(300);
            assertNull(server.objects.get("bkt/videos/" + type + ".mp4"));
            // file(data) rewrites the same path with the same bytes, so resume points at the file
            // the upload started from.
            answered(dart.call(CHANNEL, "resume", args(type, file(data), "f-" + type)));
            assertEquals("f-" + type, event(events, "onUploadSuccess").get("fileId"));
            assertArrayEquals(data, server.objects.get("bkt/videos/" + type + ".mp4"));
        }
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        byte[] data = bytes(6_000_000);
        server.hold();
        // The S3 upload's channel is kept, so the end of the test can check that it never reported
        // success.
        List<MethodCall> s3 = init("s", "aws_s3");
        dart.call(CHANNEL, "resumeableUpload", args("s", file(data), "f2"));
        waitFor(() -> server.held.get() > 0);
        answered(dart.call(CHANNEL, "cancelAll", null));
        server.open();
        // An open multipart upload disappears from server.uploads only when it is aborted, so an
        // empty map shows the cancel reached the server.
        waitFor(() -> server.uploads.isEmpty()); // the S3 cancel aborts its multipart upload

        server.hold();
        List<MethodCall> oss = init("o", "oss");
        dart.call(CHANNEL, "resumeableUpload", args("o", file(data), "f1"));
        waitFor(() -> server.held.get() > 0);
        // The cancel is addressed by id alone; filePath and fileId are null.
        answered(dart.call(CHANNEL, "cancelWithFileId", args("o", null, null)));
        server.open();
        assertEquals(true, event(oss, "onUploadFail").get("isCancelled"));
        assertNull(find(s3, "onUploadSuccess"));
        assertNull(find(oss, "onUploadSuccess"));
        assertTrue(server.objects.isEmpty());
    }

    @Test
    public void s3UploadResumedAfterAReInitCanBeCancelled() throws Exception {
        server.hold();
        init("r", "aws_s3");
        dart.call(CHANNEL, "resumeableUpload", args("r", file(bytes(6_000_000)), "f"));
        waitFor(() -> server.held.get() > 0);
        // as after a restart: the id is set up again and uploadVideo picks up the stored transfer
        List<MethodCall> events = init("r", "aws_s3");
        // bytes(6_000_000) uses the same seed again, so the file's path and content are identical
        // to the first upload.
        dart.call(CHANNEL, "uploadVideo", args("r", file(bytes(6_000_000)), "f"));
        // The cancel is sent without waiting for the uploadVideo answer.
        dart.call(CHANNEL, "cancelWithFileId", args("r", null, null));
        server.open();
        waitFor(() -> server.uploads.isEmpty());
        idle(300);
        assertNull(find(events, "onUploadSuccess"));
        assertTrue(server.objects.isEmpty());
    }

    private static void answered(DartExecutor.Reply reply) {
        assertTrue(reply.await(0));
    }

    private List<MethodCall> init(String id, String storeType) {
        Map<String, Object> a = args(id, null, null);
        a.put("accessKeyId", "ak");
        a.put("accessKeySecret", "sk");
        a.put("bucketName", "bkt");
        a.put("endPoint", server.endpoint());
        a.put("uploadPath", "videos/");
        a.put("pathStyle", true);
        a.put("protocol", "http");
        a.put("storeType", storeType);
        // init must answer true before the event channel is listened to; the channel name ends in
        // the id.
        DartExecutor.Reply r = dart.call(CHANNEL, "init", a);
        waitFor(() -> r.await(0));
        assertEquals(true, r.value);
        return dart.listen(CHANNEL + "/UploadEvents_" + id, null);
    }

    private static Map<String, Object> args(String id, String filePath, String fileId) {
        Map<String, Object> a = new HashMap<>();
        a.put("id", id);
        // The object name derives from the id, so "o" is stored under "bkt/videos/o.mp4".
        a.put("ossFileName", id + ".mp4");
        a.put("filePath", filePath);
        a.put("fileId", fileId);
        return a;
    }

    private static String file(byte[] data) throws Exception {
        // The name depends only on the length, so two files of equal size share one path, and a
        // later call overwrites the earlier file.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), data.length + ".mp4");
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    private static byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes, which lets later asserts
        // compare against a fresh copy.
        new Random(size).nextBytes(b);
        return b;
    }

    private static Map<?, ?> find(List<MethodCall> events, String name) {
        // The list is filled as events arrive, so it is read under its own lock.
        synchronized (events) {
            for (MethodCall c : events) {
                if (name.equals(((Map<?, ?>) c.arguments).get("event"))) return (Map<?, ?>) c.arguments;
            }
        }
        return null;
    }

    private static Map<?, ?> event(List<MethodCall> events, String name) {
        // Waits until the event exists, then looks it up again. It fails with "timed out" rather
        // than returning null.
        waitFor(() -> find(events, name) != null);
        return find(events, name);
    }

    // Uploads run on the SDKs' threads and post their events to the main looper.
    private static void waitFor(BooleanSupplier done) {
        // Re-checks every 20 ms of idling and fails the test after 30 seconds.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); idle(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Draining both before and after the sleep delivers anything posted during it before the
        // caller checks again.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
