/*
 * Routes events into a normal sink and a prioritized sink, each with its own buffering threads and
 * file, and flushes both on request. Oversized non-uploadable events are replaced by an
 * acknowledgement sent down the prioritized path. A flush can also ask SinkService to upload, once
 * immediately and again five seconds later from the main thread.
 */
package analytics.sink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnetra.analytics.sink.SinkService;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsConfig;
import app.analytics.Event;
import app.analytics.EventFactory;
import app.analytics.Sinks;
import app.analytics.Sinks.SinkPriority;
import app.analytics.util.ConfigProvider;
import app.analytics.util.Log;

public class SinkManager {
    public static final int MSG_FLUSH = 11;
    /**
     * Removing pending MSG_FLUSH messages before triggering means several flushes within five
     * seconds lead to one delayed upload trigger.
     */
    public final Handler flushHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FLUSH) {
                this.removeMessages(MSG_FLUSH);
                SinkService.triggerUpload(context);
            }
        }
    };
    public static final String LOG_TAG = "SHWSink";

    public final Context context;
    public final EventSink normalSink;
    public final EventSink prioritizedSink;

    public SinkManager(Context context, ConfigProvider<AnalyticsConfig> configProvider) {
        this.context = context;
        this.normalSink = new EventSink(context, SinkPriority.NORMAL, configProvider,//初始化等级
                Sinks.getSink(SinkPriority.NORMAL));
        this.prioritizedSink = new EventSink(context, SinkPriority.PRIORITIZED, configProvider,
                Sinks.getSink(SinkPriority.PRIORITIZED));
    }

    //定级
    public void putPrioritized(@NonNull Event event) {
        if (event != null) {
            this.prioritizedSink.put(event);//优先存入
        }
    }

    //定级
    public void put(@NonNull Event event) {
        if (this.isWithinSizeLimit(event)) {
            this.normalSink.put(event);//普通存入
        }
    }

    // 判断数值是否超出限制
    private boolean isWithinSizeLimit(Event event) {//获取大小并判断
        if (event == null) {
            return false; // never accept nulls
        } else if (!event.isUploadable()) {
            // Only non-uploadable events are size-checked, so an uploadable event passes at any
            // size; an estimate of 1200 exceeds 1000, so the event is kept out of the normal sink
            // and its ack goes to the prioritized one.
            if (event.estimateSize() > 1000) {
                Log.w(LOG_TAG, String.format("event size too large, id=%d, key=%s", event.getType(), event.getKey()));
                this.putPrioritized(EventFactory.createEventAck(event));//改为优先存入
                return false;
            }
        }
        return true;
    }

    //flush
    public void flush(boolean asyncUpload) {//根据是否进行服务
        if (asyncUpload) {
            com.galnetra.analytics.sink.SinkService.requestUpload(context);
            // Each flush queues another delayed trigger; the handler fires once and clears the
            // rest.
            flushHandler.sendEmptyMessageDelayed(MSG_FLUSH, 5000);
        }
        // Rotations are requested whether or not an upload is asked for, so each sink's buffered
        // events move on toward its file.
        prioritizedSink.requestRotate();
        normalSink.requestRotate();
    }
}
