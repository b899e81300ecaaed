package app.analytics.util;

/**
 * 日志工具，转发到 android.util.Log；只在 init 的 printLog 打开时输出
 */
public class Log {

    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        Log.enabled = enabled;
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable error) {
        if (enabled) {
            android.util.Log.e(tag, msg, error);
        }
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable error) {
        e(tag, msg, error);
    }
}
