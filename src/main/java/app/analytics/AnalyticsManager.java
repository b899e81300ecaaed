/*
 * Connects two broadcasts to the event pipeline. A sink-failure broadcast makes the scheduler send
 * the failed event's JSON and a new SYSTEM_EVENT at once through reportEmergency. An IO-error
 * broadcast only stores a new SYSTEM_EVENT in the SinkManager. Both receivers reach the scheduler
 * and sink given to the constructor through the enclosing instance, and nothing is listened for
 * until register runs, which returns the same manager for chaining.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import app.report.ReportIntents;
import app.report.ReportScheduler;
import analytics.sink.SinkBroadcasts;
import analytics.sink.SinkManager;

import org.json.JSONObject;

/**
 * @apiNote Analytics管理器类，负责Analytics的核心功能实现
 */
public class AnalyticsManager {

    /**
     * 事件上报调度器
     */
    public final ReportScheduler sender;

    /**
     * 事件存储管理器
     */
    public final SinkManager storage;

    /**
     * @param sender 事件上报调度器实例
     * @param storage 事件存储管理器实例
     */
    public AnalyticsManager(@NonNull ReportScheduler sender, @NonNull SinkManager storage) {
        this.sender = sender;
        this.storage = storage;
    }

    /**
     * 获取事件上报调度器
     */
    public static ReportScheduler getSender(AnalyticsManager manager) {
        return manager.sender;
    }

    /**
     * 获取事件存储管理器
     */
    public static SinkManager getStorage(AnalyticsManager manager) {
        return manager.storage;
    }

    /**
     * 注册Analytics相关的广播接收器
     * 包括沉槽失败广播和IO错误广播的处理
     * @param context 上下文对象
     * @return 当前Analytics实例，支持链式调用
     */
    public AnalyticsManager register(Context context) {
        // 注册沉槽失败广播接收器
        SinkBroadcasts.registerSinkFailure(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 获取失败的事件JSON数据并进行紧急上报
                String failedEventJson = SinkBroadcasts.SinkIntentParser.getFailedEventJson(intent);
                // The failed payload is forwarded only when the intent carries one; the system
                // event below is sent either way.
                if (failedEventJson != null) {
                    // The application context is passed, which outlives this single onReceive
                    // call.
                    getSender(AnalyticsManager.this).reportEmergency(context.getApplicationContext(), failedEventJson);
                }
                // 创建系统事件并进行紧急上报
                final JSONObject json = EventFactory.toJson(EventFactory.createSimple(AnalyticsConstants.EventId.SYSTEM_EVENT));
                // If toJson returns null, nothing is sent.
                if (json != null) {
                    getSender(AnalyticsManager.this).reportEmergency(context.getApplicationContext(), json.toString());
                }
            }
        });
        // 注册IO错误广播接收器
        ReportIntents.registerIoErrorReceiver(context, new BroadcastReceiver() {
            // Unlike the sink-failure path, this only puts the event into storage; nothing is sent
            // here.
            @Override
            public void onReceive(Context context, Intent intent) {
                // 创建系统事件并存储到存储管理器
                getStorage(AnalyticsManager.this).put(EventFactory.createSimple(AnalyticsConstants.EventId.SYSTEM_EVENT));
            }
        });
        return this;
    }

}
