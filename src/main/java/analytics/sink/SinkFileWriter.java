/*
 * Appends serialized event batches to a temporary sink file and rolls that file over when it grows
 * too large, gets too old, or holds prioritized data. To open a writer, the sink settings supply
 * an available temp file, a rotated one or a new one, tried in that order. When none can be
 * opened, the writer stays null and batches are broadcast as failures instead. A new open is then
 * attempted by writeEvents no sooner than 30 seconds after the failure. Each batch is flushed
 * after writing, and each rotation is followed by an update broadcast for the given priority.
 */
package analytics.sink;

import android.content.Context;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsConfig;
import app.analytics.Event;
import app.analytics.EventFactory;
import app.analytics.Sinks;
import app.analytics.Sinks.Sink;
import app.analytics.Sinks.SinkPriority;
import app.analytics.util.ConfigProvider;
import app.analytics.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 本地存储
 */
public class SinkFileWriter {

    public static final String LOG_TAG = "SHWSink";

    public final Context context;
    public ConfigProvider<AnalyticsConfig> configProvider;
    public Sink sinkSettings;

    public File file;
    public BufferedWriter writer;
    /**
     * Counted toward the size limit; seeded from the file length when an available temp file is
     * opened, and reset to zero on rotation.
     */
    public long writtenBytes;

    public SinkFileWriter(@NonNull Context context, @NonNull ConfigProvider<AnalyticsConfig> configProvider,
                          @NonNull Sink sinkSettings) {
        this.context = context;
        this.configProvider = configProvider;
        this.sinkSettings = sinkSettings;
        this.openWriter();//开启
    }

    /**
     * Long.MAX_VALUE while a writer is open, the failure time after every open attempt fails;
     * isRetryDue measures from it.
     */
    public long nextRetryTime = 0;

    /**
     * Tries availableTmpFile, then rotateTmp, then a new file. If all three fail, writer and file
     * are null and the retry clock starts.
     */
    private void openWriter() {
        try {
            // 轮询file
            Log.i(LOG_TAG, "[ensure writer] from available tmp ...");
            this.file = sinkSettings.availableTmpFile();//获取本地的file
            // Starting from the current length counts data the file already holds toward the size
            // limit.
            this.writtenBytes = this.file.length();//文件有多大
            this.writer = new BufferedWriter(new FileWriter(this.file, true));

            this.markWriterOpen();//过期信息
        } catch (Throwable error) {
            Log.e(LOG_TAG, "[ensure writer] failed from available tmp", error);
            try {
                Log.i(LOG_TAG, "[ensure writer] after rotating tmp ...");
                // this.file is whatever the first attempt left: the file it obtained, or its
                // previous value if availableTmpFile itself threw.
                this.file = this.sinkSettings.rotateTmp(this.file);//整理归档
                this.writer = new BufferedWriter(new FileWriter(this.file, true));

                this.markWriterOpen();
            } catch (Throwable error2) {
                Log.e(LOG_TAG, "[ensure writer] failed after rotating", error2);
                try {
                    Log.i(LOG_TAG, "[ensure writer] from new tmp ...");
                    this.file = this.sinkSettings.newTmpFile();
                    this.writer = new BufferedWriter(new FileWriter(this.file, true));

                    this.markWriterOpen();
                } catch (Throwable error3) {
                    Log.e(LOG_TAG, "[ensure writer] still failed from new tmp", error3);
                    this.markWriterFailed();

                    this.writer = null;
                    this.file = null;
                }
            }
        }
    }

    private boolean isRetryDue() {
        // With a writer open, now minus Long.MAX_VALUE is far below zero, so no retry; after a
        // failure at 1000 ms, a retry is due from 31000 ms.
        return System.currentTimeMillis() - this.nextRetryTime >= 30000;
    }

    private void markWriterOpen() {
        this.nextRetryTime = Long.MAX_VALUE;
    }

    private void markWriterFailed() {
        this.nextRetryTime = System.currentTimeMillis();
    }

    public void writeEvents(Iterator<Event> eventIterator, SinkPriority priority) {
        if (this.writer == null) {
            // Reopening only when due keeps a failing location from being retried on every batch.
            if (this.isRetryDue()) {//有异常信息
                this.openWriter();//重启继续
            }
        }

        String eventsJson = serialize(eventIterator);//序列化信息
        // An empty result, such as from a queue whose events all yield no JSON, writes nothing and
        // sends no broadcast.
        if (eventsJson == null || eventsJson.length() <= 0) {
            Log.w(LOG_TAG, "events content is empty, skip sinking to storage");//内容为空则跳过
            return;
        }

        if (this.writer == null) { //检测本地是否有存储

            // While no file is open, the batch is handed off as a failure broadcast.
            SinkBroadcasts.sendSinkFailure(context, eventsJson);//发送广播
            return;
        }

        if (eventsJson != null && eventsJson.length() > 0) {
            // Prioritized sinks rotate after every write; a failed write also sets this flag, so
            // the next batch goes to a different file.
            boolean highPriority = Sinks.isPrioritized(sinkSettings.getLevel());

            try {
                this.writer.write(eventsJson);
                this.writer.flush();
                // Adds the string length in chars as the size estimate.
                this.writtenBytes += eventsJson.length();
            } catch (IOException e) {
                Log.e(LOG_TAG, "writing to tmp sink file failed", e);
                SinkBroadcasts.sendSinkFailure(this.context, eventsJson);
                highPriority = true;
            }

            final long THRESHOLD_BYTES = this.configProvider.get().getMaxFileBytes();
            final long THRESHOLD_MAX_DURATION = 5 * 60 * 1000; //最大缓存时长5分钟

            long tmpFileTime = 0;
            // The last underscore-separated part of the name is read as a timestamp in
            // milliseconds, e.g. "tmp_5000" gives 5000; a name without an underscore leaves it 0,
            // so the age check rotates at once.
            String[] tmpFileName = this.file.getName().split("_");
            if (tmpFileName != null && tmpFileName.length > 1) {
                tmpFileTime = Long.parseLong(tmpFileName[tmpFileName.length - 1]);
            }

            long fileDuration = System.currentTimeMillis() - tmpFileTime;
            // Any one condition suffices; for example, with a 1 MB limit, a file begun 6 minutes
            // ago that holds only 10 KB still rotates by age.
            if (highPriority
                    || this.file.length() >= THRESHOLD_BYTES//超过阈值
                    || this.writtenBytes >= THRESHOLD_BYTES
                    || fileDuration >= THRESHOLD_MAX_DURATION) {
                this.rotate();//创建新文件
                SinkBroadcasts.sendSinkUpdated(this.context, priority);
            }
        }
    }

    // json 序列化
    public static String serialize(Iterator<Event> eventIterator) {
        // Each event becomes one JSON object followed by the U+001F unit separator, so the file is
        // a run of separator-terminated records; null events and events with no JSON are skipped.
        StringBuilder eventsJson = new StringBuilder();
        while (eventIterator.hasNext()) {
            Event e = eventIterator.next();
            if (e != null) {
                JSONObject json = EventFactory.toJson(e);//构造
                if (json != null) {
                    eventsJson.append(json.toString());
                    eventsJson.append("\u001f");
                }
            }
        }
        return eventsJson.toString();
    }

    private void rotate() {

        //分离
        try {
            // A failed close is tried once more, and the writer is discarded either way.
            this.writer.close();
        } catch (IOException e) {
            try {
                this.writer.close();
            } catch (IOException e2) {
                Log.e(LOG_TAG, "[change tmp] closing tmp sink file failed", e);
            }
        }

        // Clearing the writer before reopening means a failed reopen leaves it null, which
        // writeEvents treats as having no storage.
        this.writtenBytes = 0;
        this.writer = null;

    //    刷新
        File tmpFile = null;
        try {
            Log.i(LOG_TAG, "[change tmp] rotating tmp ...");
            // Errors from rotateTmp are logged and fall through to a brand-new temp file.
            tmpFile = this.sinkSettings.rotateTmp(this.file);
        } catch (Throwable error) {
            Log.e(LOG_TAG, "[change tmp] failed to rotate tmp file", error);
        }

        // A null tmpFile means rotateTmp failed, so go straight to a new file.
        if (tmpFile != null) {
            try {
                Log.i(LOG_TAG, "[change tmp] from rotated tmp ...");
                // file is reassigned only after the writer opens, so on failure it still names the
                // old file.
                this.writer = new BufferedWriter(new FileWriter(tmpFile, true));
                this.file = tmpFile;

                this.markWriterOpen();
                return;
            } catch (Throwable error2) {
                Log.e(LOG_TAG, "[change tmp] failed from rotated tmp", error2);
                if (this.writer != null) {
                    try {
                        this.writer.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        // 创建新文件
        try {
            Log.i(LOG_TAG, "[change tmp] from new tmp ...");
            File newTmpFile = this.sinkSettings.newTmpFile();
            this.writer = new BufferedWriter(new FileWriter(newTmpFile, true));
            this.file = newTmpFile;

            this.markWriterOpen();
        } catch (Throwable error3) {
            Log.e(LOG_TAG, "[change tmp] still failed from new tmp", error3);
            // Starts the 30-second retry clock; until a reopen succeeds, writeEvents broadcasts
            // each batch as a failure.
            this.markWriterFailed();
            if (this.writer != null) {
                try {
                    this.writer.close();
                } catch (IOException ignore) {
                }
            }
            this.writer = null;
            this.file = null;
        }
    }
}
