/*
 * Holds release build constants for the RTC module as static final literals; DEBUG is false, and
 * the deprecated legacy application id repeats the current one.
 */
package app.magic.rtc.config;

/**
 * Build constants of the RTC module (release build).
 */
public final class RtcBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.magic.rtc";
    @Deprecated
    public static final String APPLICATION_ID_LEGACY = "com.example.magic.rtc";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
}
