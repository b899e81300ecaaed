package app.analytics;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

/**
 * @apiNote 事件数据实体类
 */
public class Event {

    /**
     * 空的数值类型值的标识
     */
    public static final int NO_INT_VALUE = -1;

    /**
     * 空的长整型值的标识
     */
    public static final long NO_LONG_VALUE = -1;

    /**
     * 事件类型，参考{@link app.analytics.AnalyticsConstants.EventId}
     */
    public final int type;

    /**
     * 事件的唯一标识
     */
    public final String key;

    /**
     * 事件发生的时间戳
     */
    public final long timestamp;

    /**
     * 事件相关的参数
     */
    public final ArrayMap<String, String> args;

    /**
     * 事件的值
     */
    public final int value;

    /**
     * 事件持续的时长
     */
    public final long duration;

    /**
     * 是否强制上传
     */
    public final boolean forced;

    /**
     * 事件所属的会话ID
     * @see SessionTimer
     */
    public long sessionId;

    /**
     * @param type 事件类型
     * @param key 事件标识
     * @param args 事件参数
     * @param value 事件数值
     * @param duration 事件持续时间
     */
    public Event(int type, @Nullable String key, @Nullable ArrayMap<String, String> args, int value, long duration) {
        // Not forced, so a CUSTOM_EVENT built through this constructor is not uploadable.
        this(type, key, args, value, duration, false);
    }

    /**
     * @param type 事件类型
     * @param key 事件标识
     * @param args 事件参数
     * @param value 事件数值
     * @param duration 事件持续时间
     * @param forced 是否强制上传
     */
    public Event(int type, @Nullable String key, @Nullable ArrayMap<String, String> args, int value, long duration, boolean forced) {
        this.type = type;
        this.key = key;
        // The time at construction, not when the event is uploaded.
        timestamp = System.currentTimeMillis();
        // Always a new map, so the field is never null after construction and later edits to the
        // caller's map do not reach the event.
        this.args = new ArrayMap<>(args);
        this.value = value;
        this.duration = duration;
        this.forced = forced;
    }

    /**
     * 计算参数集合占用的空间大小
     * @return 参数集合大小（字节）
     */
    private long argsSize() {
        if (args != null) {
            // A flat 32 bytes per entry, whatever the real lengths; 3 entries give 96.
            return args.size() * 32L; // 假设每个参数键值对平均占用32字节
        } else {
            return 0;
        }
    }

    /**
     * 估算事件实例占用的总空间大小
     * @return 事件大小（字节）
     */
    public long estimateSize() {
        long bytes = 0;
        // Counts characters, not encoded bytes. Example: key "abc" with 2 args gives 3 + 12 + 64 +
        // 4 + 8 = 91.
        bytes += key != null ? key.length() : 0; // key
        bytes += Integer.BYTES + Long.BYTES; // type, timestamp
        bytes += argsSize(); // args
        bytes += Integer.BYTES; // value
        bytes += Long.BYTES; // duration
        return bytes;
    }

    /**
     * 获取会话ID
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * 设置会话ID
     */
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 检查事件是否可以上传
     * 如果是自定义事件类型且未被标记为强制上传，则不可上传
     */
    public boolean isUploadable() {
        // Every other event type is uploadable even when forced is false.
        return forced || type != AnalyticsConstants.EventId.CUSTOM_EVENT;
    }

    /**
     * 获取事件持续时长
     */
    public long getDuration() {
        return duration;
    }

    /**
     * 获取事件类型
     */
    public int getType() {
        return type;
    }

    /**
     * 获取事件标识
     */
    public String getKey() {
        return key;
    }

    /**
     * 获取事件参数集合
     */
    public ArrayMap<String, String> getArgs() {
        return args;
    }

    /**
     * 获取事件时间戳
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 获取事件数值
     */
    public int getValue() {
        return value;
    }

}
