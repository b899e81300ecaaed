package app.analytics.util;

import androidx.annotation.Nullable;

/**
 * 页面生命周期信息
 */
public class ActivityLifecycle {

    /**
     * 页面开始：来源页面与用户标识，均可为空
     */
    public static class PageStartEvent {
        public final String referer;
        public final String uid;

        public PageStartEvent(@Nullable String referer, @Nullable String uid) {
            this.referer = referer;
            this.uid = uid;
        }
    }

    /**
     * 页面结束：停留时长（毫秒）与用户标识
     */
    public static class PageEndInfo {
        public final long duration;
        public final String uid;

        public PageEndInfo(long duration, @Nullable String uid) {
            this.duration = duration;
            this.uid = uid;
        }
    }
}
