package app.media.plugin;

public final class TimeConstants {
    /**
     * This is 1000 milliseconds. It is the minimum music length used by NativeMusicUtil.
     */
    public static final long MILLIS_PER_SECOND = 0x3e8L;

    public static final long getMillisPerSecond() {
        return TimeConstants.MILLIS_PER_SECOND;
    }
}
