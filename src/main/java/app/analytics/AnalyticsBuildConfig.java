package app.analytics;

/**
 * 分析SDK的构建配置类
 * 包含版本信息、构建类型等配置
 */
public final class AnalyticsBuildConfig {

    // 是否为调试模式
    public final static boolean DEBUG = Boolean.parseBoolean("false");

    // 应用ID
    public final static String APPLICATION_ID = "com.galnetra.analytics";

    // 构建类型
    public final static String BUILD_TYPE = "release";

    // 构建风味
    public final static String FLAVOR = "";

    // 版本号
    public final static int VERSION_CODE = 25;

    // 版本名称
    public final static String VERSION_NAME = "1.2.6";
}
