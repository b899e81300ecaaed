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

    /**
     * 是否输出日志，见 {@link app.analytics.util.Log}
     */
    private final boolean printLog;

    private AnalyticsConfig(Builder builder) {
        this.serverHost = builder.serverHost;
        this.printLog = builder.printLog;
    }

    @Nullable
    public String getServerHost() {
        return serverHost;
    }

    public boolean isPrintLog() {
        return printLog;
    }

    /**
     * 每批缓存的最大事件数
     */
    public int getMaxEventsPerBatch() {
        return RetryPolicy.BATCH_SIZE;
    }

    /**
     * 每批缓存的最大字节数
     */
    public long getMaxBatchBytes() {
        return RetryPolicy.BATCH_BYTES;
    }

    /**
     * 缓存文件的最大字节数
     */
    public long getMaxFileBytes() {
        return RetryPolicy.FILE_BYTES;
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
        private boolean printLog;

        public Builder withServerHost(@Nullable String serverHost) {
            this.serverHost = serverHost;
            return this;
        }

        public Builder withPrintLog(boolean printLog) {
            this.printLog = printLog;
            return this;
        }

        public AnalyticsConfig build() {
            return new AnalyticsConfig(this);
        }
    }
}
