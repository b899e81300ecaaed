package app.analytics;

import androidx.annotation.Nullable;

import app.analytics.AnalyticsConstants.Intervals;
import app.analytics.AnalyticsConstants.RetryPolicy;

/**
 * @apiNote Analytics配置，由 {@link Builder} 创建
 */
public class AnalyticsConfig {

    /**
     * 日志服务器地址（host[:port]），为空时使用 {@link AnalyticsConstants.ServerUrls#DOMAIN}
     */
    private final String serverHost;

    private final boolean autoPageTracking;

    private AnalyticsConfig(Builder builder) {
        this.serverHost = builder.serverHost;
        this.autoPageTracking = builder.autoPageTracking;
    }

    @Nullable
    public String getServerHost() {
        return serverHost;
    }

    /**
     * 每批缓存的最大事件数
     */
    public int getMaxEventsPerBatch() {
        return RetryPolicy.BATCH_SIZE;
    }

    /**
     * Read by EventSink as the buffer's byte limit: 5,000.
     */
    public long getRequestTimeoutMs() {
        return AnalyticsConstants.ServiceConfig.TIMEOUT;
    }

    /**
     * Read by SinkFileWriter as a tmp file's byte limit: 5,000.
     */
    public long getConnectTimeoutMs() {
        return RetryPolicy.CONNECT_TIMEOUT;
    }

    /**
     * 前台上报间隔
     */
    public long getRetryIntervalMs() {
        return RetryPolicy.FLUSH_PERIOD;
    }

    /**
     * 后台任务上报间隔
     */
    public long getSessionTimeoutMs() {
        return Intervals.SESSION_TIMEOUT;
    }

    public static class Builder {
        private String serverHost;
        private boolean autoPageTracking;

        public Builder withServerHost(@Nullable String serverHost) {
            this.serverHost = serverHost;
            return this;
        }

        public Builder withAutoPageTracking(boolean autoPageTracking) {
            this.autoPageTracking = autoPageTracking;
            return this;
        }

        public AnalyticsConfig build() {
            return new AnalyticsConfig(this);
        }
    }
}
