/*
 * Buffers events on one background thread and writes finished batches to a file on a second
 * thread, so put only posts a message and returns. The buffer thread appends each event to the
 * current EventQueue. When a batch limit is hit, the sink is prioritized, or a rotation is
 * requested, that queue is swapped for a fresh one. The old queue is then handed to the persist
 * thread, which passes it to the SinkFileWriter. Each thread works on its own state: the buffer
 * thread on the live queue, the persist thread on the file writer.
 */
package analytics.sink;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsConfig;
import app.analytics.Event;
import app.analytics.EventFactory;
import app.analytics.Sinks.Sink;
import app.analytics.Sinks.SinkPriority;
import app.analytics.util.ConfigProvider;
import app.analytics.util.Log;

public class EventSink {

    public static final String LOG_TAG = "SHWSink";
    public static final int MSG_ROTATE = 1001;
    public static final int MSG_PUT_NORMAL = 1002;
    public static final int MSG_PUT_PRIORITIZED = 1003;

    public final SinkFileWriter fileWriter;

    public final BufferHandler bufferHandler; //存入缓存
    public final PersistHandler persistHandler; //存入本地

    public final Context context;
    public final SinkPriority level;//分为两类
    public final ConfigProvider<AnalyticsConfig> configProvider;


    public EventSink(Context context, SinkPriority level, ConfigProvider<AnalyticsConfig> configProvider,
              Sink sinkSettings) {
        this.level = level;
        this.context = context;
        this.configProvider = configProvider;

        // Each sink gets its own pair of threads named after its level; getLooper waits until the
        // started thread has its looper, so the handlers can bind to it immediately.
        HandlerThread bufferThread = new HandlerThread("Sink-" + level + "-Buffer", Process.THREAD_PRIORITY_BACKGROUND);
        bufferThread.start();//开启线程
        this.bufferHandler = new BufferHandler(bufferThread.getLooper());//BufferHandler extends Handler

        HandlerThread persistThread = new HandlerThread("Sink-" + level + "-Persist", Process.THREAD_PRIORITY_BACKGROUND);
        persistThread.start();//开启线程
        this.persistHandler = new PersistHandler(persistThread.getLooper());//PersistHandler extends Handler

        // The writer is built on the calling thread and opens its file here; later batches reach
        // it through persist-thread messages.
        this.fileWriter = new SinkFileWriter(this.context, this.configProvider, sinkSettings);//输出的文件local
    }

    //插入
    public void put(@NonNull Event event) {
        // The message type follows the sink's level, not the event, so every event sent to a
        // prioritized sink triggers an immediate rotation once it is buffered.
        if (this.level == SinkPriority.PRIORITIZED) {
            this.bufferHandler.sendMessage(bufferHandler.obtainMessage(MSG_PUT_PRIORITIZED, event));
        } else {
            this.bufferHandler.sendMessage(bufferHandler.obtainMessage(MSG_PUT_NORMAL, event));
        }
    }

    //请求轮换缓存（优先插到队首）
    public void requestRotate() {
        // Jumping the queue makes the rotation run before events still waiting in the buffer
        // thread's message queue; if the front insert is refused, a normal send at the back is the
        // fallback.
        if (!bufferHandler.sendMessageAtFrontOfQueue(bufferHandler.obtainMessage(MSG_ROTATE))) {
            bufferHandler.sendEmptyMessage(MSG_ROTATE);
        }
    }

    // -------------------------------------------------------------------------------

    public class BufferHandler extends Handler {
        /**
         * Replaced rather than cleared on each rotation, so the persist thread can iterate the old
         * queue while new events go into a fresh one.
         */
        public EventQueue buffer = new EventQueue();

        public BufferHandler(Looper looper) {
            super(looper);
        }

        public EventQueue getBuffer() {
            return buffer;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PUT_NORMAL: {
                    // 此处开始缓存
                    Event event = (Event) msg.obj;
                    Log.i(LOG_TAG, "put " + EventFactory.toJson(event));
                    this.buffer.enqueue(event);
                    this.checkThreshold();
                }
                break;

                case MSG_PUT_PRIORITIZED: {
                    //专用优先处理
                    Event event = (Event) msg.obj;
                    Log.i(LOG_TAG, "put " + EventFactory.toJson(event));
                    this.buffer.enqueue(event);
                    this.rotateAndPersist();
                }
                break;

                case MSG_ROTATE:
                    this.rotateAndPersist();
                    break;
            }
        }

        private void checkThreshold() {
            // 检查阈值
            if (configProvider.get().getMaxEventsPerBatch() <= this.buffer.size()) {//最大数量
                this.rotateAndPersist();
            } else if (configProvider.get().getMaxBatchBytes() <= this.buffer.getByteSize()) {//最大字节
                this.rotateAndPersist();
            }
        }

        //换新缓存，旧缓存交给持久化线程
        private void rotateAndPersist() {
            Log.i(LOG_TAG, "rotateBufferAndPersist ...");
            // Swapping the reference hands the old queue to the persist thread as it stands;
            // rotating an empty buffer still sends a message, which the persist side ignores.
            EventQueue oldBuffer = this.buffer;
            this.buffer = new EventQueue();

            //在这发送持久化信息
            persistHandler.sendMessage(persistHandler.obtainMessage(MSG_ROTATE, oldBuffer));
        }
    }

    // -------------------------------------------------------------------------------

    public class PersistHandler extends Handler {

        public PersistHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ROTATE: {
                    // 回转处理
                    EventQueue eventQueue = (EventQueue) msg.obj;
                    // Empty queues, such as one from a rotation requested with nothing buffered,
                    // are dropped without touching the file writer.
                    if (eventQueue.size() > 0) {
                        Log.i(LOG_TAG, "start persistence in Handler ... " + eventQueue.size());
                        // Passes this sink's level through so the writer's update broadcast names
                        // the right priority.
                        fileWriter.writeEvents(eventQueue.iterator(), level);
                        Log.i(LOG_TAG, "end of persistence in Handler");
                    }
                }
                break;
            }
        }
    }
    // region getters

    public EventQueue getBuffer() {
        // Returns whichever queue is current at the moment of the call; a later rotation replaces
        // the field without affecting the returned reference.
        return this.bufferHandler.getBuffer();
    }

    // endregion
}
