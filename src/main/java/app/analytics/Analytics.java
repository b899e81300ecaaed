package app.analytics;

import android.app.Application;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import analytics.sink.SinkManager;
import app.analytics.util.ActivityLifecycle;
import app.analytics.util.ConfigProvider;
import app.analytics.util.Log;
import app.location.LocationTracker;
import app.report.ReportScheduler;

/**
 * @apiNote Analytics入口：初始化后各 record 方法把事件存入 {@link SinkManager}；初始化之前的调用不存任何事件
 */
public class Analytics {

    private static final String TAG = "SHWAnalytics";

    private static volatile boolean enabled;
    private static AnalyticsConfig config;
    private static SinkManager sinkManager;
    private static ReportScheduler reportScheduler;

    /**
     * 初始化：存储、上报、会话、进程启动与设备信息事件，然后开始前台上报；同一进程内只做一次。
     * 日志开关每次按 printLog 设置；被动定位每次都重新开始，因为定位权限可能在上次 init 之后才获得
     */
    public static synchronized void init(@NonNull Application application, @NonNull AnalyticsConfig analyticsConfig) {
        Log.setEnabled(analyticsConfig.isPrintLog());
        if (!enabled) {
            config = analyticsConfig;
            ConfigProvider<AnalyticsConfig> configProvider = new ConfigProvider<AnalyticsConfig>() {
                @Override
                public AnalyticsConfig get() {
                    return config;
                }
            };
            Sinks.init(application);
            sinkManager = new SinkManager(application, configProvider);
            reportScheduler = new ReportScheduler(application, configProvider);
            new AnalyticsManager(reportScheduler, sinkManager).register(application);

            SessionTimer.start();
            sinkManager.put(EventFactory.createProcessStart());
            sinkManager.put(EventFactory.createDeviceInfo(application));
            // Set before location updates start, since their events are stored only once enabled.
            enabled = true;
            reportScheduler.startForegroundReporting(config.getRetryIntervalMs());
            Log.info(TAG, "initialized, host=" + getDefaultHost());
        }
        LocationTracker.getInstance().startPassiveUpdates(application);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * 日志服务器地址：withServerHost 给出的，否则 {@link AnalyticsConstants.ServerUrls#DOMAIN}
     */
    public static String getDefaultHost() {
        String host = config != null ? config.getServerHost() : null;
        return host != null ? host : AnalyticsConstants.ServerUrls.DOMAIN;
    }

    /**
     * init 之前为 null
     */
    @Nullable
    public static ReportScheduler getReportScheduler() {
        return reportScheduler;
    }

    /**
     * init 之前为 null
     */
    @Nullable
    public static SinkManager getSinkManager() {
        return sinkManager;
    }

    /**
     * 页面开始
     */
    public static void recordPageStart(@NonNull String pageName, @Nullable ActivityLifecycle.PageStartEvent startEvent) {
        if (enabled) {
            sinkManager.put(EventFactory.createLogin(pageName, startEvent));
        }
    }

    /**
     * 页面结束（含停留时长）
     */
    public static void recordPageEnd(@NonNull String pageName, @Nullable ActivityLifecycle.PageEndInfo endInfo) {
        if (enabled) {
            sinkManager.put(EventFactory.createAccountChange(pageName, endInfo));
        }
    }

    /**
     * 自定义事件；立即上报的事件单独存入优先队列并 flush
     */
    public static void recordEventSyncFull(@NonNull String key, @Nullable ArrayMap<String, String> args, int value,
                                           long duration, boolean immediate) {
        if (!enabled) {
            return;
        }
        Event event = EventFactory.createCustom(key, args, value, duration);
        if (immediate) {
            sinkManager.putPrioritized(event);
            sinkManager.flush(true);
        } else {
            sinkManager.put(event);
        }
    }

    /**
     * 用户签入
     */
    public static void recordProfileSignedIn(@Nullable String provider, @NonNull String uid) {
        if (enabled) {
            sinkManager.put(EventFactory.createSignIn(provider, uid));
        }
    }

    /**
     * 用户登出
     */
    public static void recordProfileSignedOff(@Nullable String provider, @NonNull String uid) {
        if (enabled) {
            sinkManager.put(EventFactory.createSignOut(provider, uid));
        }
    }

    /**
     * 位置事件
     */
    public static void recordLocation(@NonNull Location location) {
        if (enabled) {
            sinkManager.put(EventFactory.createLocation(location));
        }
    }
}
