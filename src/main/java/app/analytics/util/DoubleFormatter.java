package app.analytics.util;

import java.util.Locale;

/**
 * 数值格式化
 */
public class DoubleFormatter {

    /**
     * 保留 6 位小数，小数点固定为 '.'，例如 120.5 得到 "120.500000"
     */
    public static String format(double value) {
        return String.format(Locale.US, "%.6f", value);
    }
}
