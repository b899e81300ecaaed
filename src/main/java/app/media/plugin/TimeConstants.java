package app.media.plugin;

public final class TimeConstants {
    /**
     * The minimum music length used by NativeMusicUtil.
     */
    public static final long MILLIS_PER_SECOND = 1000L;

    public static final long getMillisPerSecond() {
        return TimeConstants.MILLIS_PER_SECOND;
    }
}
