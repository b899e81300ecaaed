package app.analytics2;

import android.content.Context;

import androidx.collection.ArrayMap;

import app.analytics.Analytics;
import app.analytics.Event;

/**
 * 供应用其他部分（如推送）记录自定义事件
 */
public class AnalyticsTracker {

    /**
     * 与插件的 recordEvent 相同：无数值、无时长、不立即上报。Analytics 未初始化时不记录
     */
    public static void trackEvent(String key, ArrayMap<String, String> properties, Context context) {
        Analytics.recordEventSyncFull(key, properties, Event.NO_INT_VALUE, Event.NO_LONG_VALUE, false);
    }
}
