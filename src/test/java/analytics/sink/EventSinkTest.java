/*
 * Drives EventSink and SinkFileWriter directly against a "sinks" directory under filesDir, using a
 * default-built AnalyticsConfig. Each test counts the separator-terminated records in the sink's
 * files to see what reached disk. EventSink works through two handlers, bufferHandler and
 * persistHandler, so idle runs both loopers after each put before anything is counted.
 */
package analytics.sink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.collection.ArrayMap;

import app.analytics.AnalyticsConfig;
import app.analytics.AnalyticsConstants.EventId;
import app.analytics.Event;
import app.analytics.Sinks.Sink;
import app.analytics.Sinks.SinkPriority;
import app.analytics.util.ConfigProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When buffered events reach a file, when a file is handed on, and what happens without one. */
@RunWith(RobolectricTestRunner.class)
public class EventSinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The lambda builds a fresh default config on every get.
     */
    private final ConfigProvider<AnalyticsConfig> config = () -> new AnalyticsConfig.Builder().build();
    private final File root = new File(app.getFilesDir(), "sinks");

    @Test
    public void bufferIsWrittenAtTheCountOrByteLimit() throws Exception {
        Sink files = new Sink(root, SinkPriority.NORMAL);
        EventSink sink = new EventSink(app, SinkPriority.NORMAL, config, files);
        for (int i = 0; i < 9; i++) {
            sink.put(event(1));
        }
        idle(sink);
        // Nine small events stay in the buffer, so none of them is on disk yet.
        assertEquals(0, written(files));
        sink.put(event(1)); // the 10th
        idle(sink);
        assertEquals(10, written(files));
        sink.put(event(160)); // estimated 24 + 160 * 32 bytes, over 5000
        idle(sink);
        // Exactly one more record appears. The oversized event is written by itself, although the
        // buffer is nowhere near the count limit.
        assertEquals(11, written(files));
    }

    @Test
    public void fullOrPrioritizedFilesAreHandedOn() throws Exception {
        Sink normal = new Sink(root, SinkPriority.NORMAL);
        SinkFileWriter writer = new SinkFileWriter(app, config, normal);
        writer.writeEvents(List.of(event(1)).iterator(), SinkPriority.NORMAL);
        // A single small NORMAL event is written, but its file is not ready to hand on yet.
        assertEquals(0, normal.readyFiles().length);
        writer.writeEvents(Collections.nCopies(60, event(10)).iterator(), SinkPriority.NORMAL); // over 5000 chars
        assertEquals(1, normal.readyFiles().length);
        // 61 is the first event plus the 60 copies. written counts records in every file in the
        // directory, not only in the ready one.
        assertEquals(61, written(normal));

        Sink prioritized = new Sink(root, SinkPriority.PRIORITIZED);
        new SinkFileWriter(app, config, prioritized).writeEvents(List.of(event(1)).iterator(), SinkPriority.PRIORITIZED);
        // One PRIORITIZED event makes its file ready at once, with no size threshold.
        assertEquals(1, prioritized.readyFiles().length);
    }

    @Test
    public void batchIsBroadcastWhenNoFileCanBeOpened() throws Exception {
        File plainFile = new File(app.getFilesDir(), "plain");
        plainFile.createNewFile();
        // An ordinary file used as the sink root means no sink file can be opened under it, which
        // forces the failure path.
        SinkFileWriter writer = new SinkFileWriter(app, config, new Sink(plainFile, SinkPriority.NORMAL));
        List<String> failed = new ArrayList<>();
        SinkBroadcasts.registerSinkFailure(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed.add(SinkBroadcasts.SinkIntentParser.getFailedEventJson(intent));
            }
        });
        List<Event> batch = List.of(event(1), event(2));
        writer.writeEvents(batch.iterator(), SinkPriority.NORMAL);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver gets exactly one string, the whole batch serialized together, so both
        // unwritten events can still be recovered from it.
        assertEquals(List.of(SinkFileWriter.serialize(batch.iterator())), failed);
    }

    private static Event event(int args) {
        ArrayMap<String, String> map = new ArrayMap<>();
        for (int i = 0; i < args; i++) {
            map.put("k" + i, "v");
        }
        return new Event(EventId.LOGIN, "page", map, Event.NO_INT_VALUE, Event.NO_LONG_VALUE);
    }

    private static void idle(EventSink sink) {
        shadowOf(sink.bufferHandler.getLooper()).idle();
        shadowOf(sink.persistHandler.getLooper()).idle();
    }

    /** Events in the sink's files. */
    private static int written(Sink sink) throws Exception {
        int events = 0;
        File[] files = sink.getDirectory().listFiles();
        for (File file : files != null ? files : new File[0]) {
            // Each record ends with the separator, so the number of pieces minus one is the number
            // of complete records. An empty file gives one piece and counts zero.
            events += new String(Files.readAllBytes(file.toPath())).split("\u001f", -1).length - 1;
        }
        return events;
    }
}
