package app.config;

/**
 * 应用构建配置类
 */
public final class BuildConfig {

    // 是否为调试版本
    public final static boolean DEBUG = Boolean.parseBoolean("false");

    // 应用包名
    public final static String APPLICATION_ID = "com.serenegiant.uvccamera";

    // 构建类型
    public final static String BUILD_TYPE = "release";

    // 构建味道
    public final static String FLAVOR = "";

    // 版本号
    public final static int VERSION_CODE = 2;

    // 版本名称
    public final static String VERSION_NAME = "1.1";
}
