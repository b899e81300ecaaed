package app.analytics;

/**
 * SessionTimer会话计时器类，用于记录用户会话时间
 * 提供静态方法来开始和管理会话计时，支持会话状态的查询和验证
 */
public class SessionTimer {

    /**
     * Zero means no session has started; a start time counts only when strictly greater than this.
     */
    public static final long NONE = 0L;

    public static long startTime;

    /**
     * 获取会话开始时间
     * @return 返回会话开始时间的毫秒数
     */
    public static long getStartTime() {
        return startTime;
    }

    /**
     * 检查会话是否已开始
     * @return 如果会话已开始返回true，否则返回false
     */
    public static boolean isStarted() {
        return isValidTime(startTime);
    }

    /**
     * 开始新的会话
     * 记录当前时间作为会话开始时间
     */
    public static void start() {
        // Overwrites any earlier start, so events created after this get the new session id.
        startTime = System.currentTimeMillis();
    }

    /**
     * 验证时间是否有效
     * @param time 待验证的时间戳
     * @return 如果时间有效返回true，否则返回false
     */
    public static boolean isValidTime(long time) {
        return time > NONE;
    }

}
