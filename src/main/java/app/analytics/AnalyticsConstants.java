/*
 * Groups the SDK's fixed settings as nested holder classes: upload timing and delay, storage and
 * file names, manifest metadata keys, numeric event ids, JSON argument and response keys, server
 * status codes, query-string prefixes, retry and timeout limits, time spans and server endpoints.
 * Nothing here holds state except the values themselves. Primitive and string-literal values are
 * compile-time constants that Java copies into every class using them, so changing one means
 * rebuilding those classes. The endpoint strings in ServerUrls call Analytics.getDefaultHost(), so
 * they are fixed once, when ServerUrls is first initialized, and later host changes are not
 * reflected in them.
 */
package app.analytics;

/**
 * @apiNote Analytics常量定义类
 */
public class AnalyticsConstants {

    /**
     * @apiNote service上报相关配置
     */
    public static final class ServiceConfig {

        /**
         * service上报数据的间隔
         */
        public static final long FLUSH_INTERVAL = 30 * 1000L;

        /**
         * 上报超时
         */
        public static final long TIMEOUT = 5 * 1000L;

        /**
         * 分隔符
         */
        public static final String SEPARATOR = "\u001f";
    }

    /**
     * @apiNote 事件的延迟上报配置，当某些事件需要延迟发送时使用
     */
    public static class DelayConfig {
        /**
         * The value is in milliseconds; the underscore is only a digit separator, so this is 2000
         * ms.
         */
        public static final long DELAY_MS = 2_000L;  // 2秒延迟
    }

    /**
     * @apiNote 数据库名称配置
     */
    public static final class DatabaseNames {
        public static final String DB_NAME = "shw_analytics";  // 分析数据库名
    }

    /**
     * @apiNote 文件命名配置
     */
    public static final class FileNames {
        public static final String DIRECTORY_NAME = "zyanalytics";  // 分析数据存储目录
        public static final String UNIQUE_ID_FILE = "zy_unique_id.bin";  // 唯一ID文件名
    }

    /**
     * @apiNote 存储空间名称配置
     */
    public static final class StorageNames {
        public static final String PREF_NAME = "zyanalytics";  // 偏好设置名
        public static final String FAILS_PREF_NAME = "zyanalytics_fails";  // 失败记录
    }

    /**
     * @apiNote 元数据键名配置
     */
    public static class MetaDataKeys {
        /**
         * EventFactory.createDeviceInfo reads CHANNEL through MetaDataReader and sends it as
         * appChannel, leaving the key out when the result is null or the literal unknown.
         */
        public static final String APP_KEY = "SHWANALYTICS_APPKEY";  // 应用密钥
        public static final String CHANNEL = "SHWANALYTICS_CHANNEL";  // 渠道标识
    }

    /**
     * @apiNote 事件ID常量定义
     */
    public static class EventId {

        // 进程启动
        public static final int PROCESS_START = 1601;

        // 进程结束
        public static final int PROCESS_STOP = 1602;

        // 应用进入前台
        public static final int FOREGROUND = 1001;

        // 应用进入后台
        public static final int BACKGROUND = 1002;

        // 用户登录
        public static final int LOGIN = 1101;

        // 用户账号变更
        public static final int ACCOUNT_CHANGE = 1102;

        // 用户签入
        public static final int SIGN_IN = 1201;

        // 用户登出
        public static final int SIGN_OUT = 1202;

        // 位置事件
        public static final int LOCATION = 1301;

        // 设备信息
        public static final int DEVICE_INFO = 1401;

        // H5事件
        public static final int H5_EVENT = 1501;

        // 内部自定义事件
        public static final int CUSTOM_EVENT = 65536;

        // 异常事件
        public static final int EXCEPTION = 500;

        // 事件上报确认
        public static final int EVENT_ACK = 501;

        // 系统相关的数据
        public static final int SYSTEM_EVENT = 502;

        // 服务端返回错误
        public static final int SERVER_ERROR = 503;
    }

    /**
     * @apiNote 参数键名常量定义
     */
    public static class ParamKeys {

        // 设备信息相关
        public static final String DEV_SERIAL = "devSerial";
        /**
         * These keys name entries of the DEVICE_INFO event's args, filled in
         * EventFactory.createDeviceInfo; each entry is present only when its lookup returned a
         * non-null value other than unknown.
         */
        public static final String DEV_MANUFACTURER = "devManuf";
        public static final String DEV_NAME = "devName";
        public static final String DEV_ANDROID_ID = "devAndroidId";
        public static final String DEV_PHONE_NUM = "devPhoneNum";
        public static final String DEV_IMEI = "devIMEI";
        public static final String DEV_IMSI = "devIMSI";
        public static final String DEV_SCREEN = "devScreen";
        public static final String DEV_MOBILE_OPERATOR = "devMobOp";
        public static final String DEV_MOBILE_OPERATOR_MNC = "devMobOpMNC";
        public static final String DEV_MOBILE_CONN = "devMobConn";
        public static final String DEV_WEBVIEW_INFO = "devWebViewInfo";
        public static final String DEV_MODEL = "devModel";
        public static final String DEV_BRAND = "devBrand";
        public static final String DEV_SYS_LANG = "devSysLang";
        public static final String DEV_SYS_VER = "devSysVer";

        // 应用信息相关
        public static final String APP_NAME = "appName";
        /**
         * appVer and appVerCode are filled only when DeviceUtils.packageInfo returns a
         * PackageInfo; appName, appPkg and appChannel are filtered one by one like the device
         * keys.
         */
        public static final String APP_PACKAGE = "appPkg";
        public static final String APP_VERSION = "appVer";
        public static final String APP_VERSION_CODE = "appVerCode";
        public static final String APP_CHANNEL = "appChannel";

        // SDK信息相关
        public static final String SDK_VERSION = "sdkVer";
        /**
         * Filled from AnalyticsBuildConfig, with VERSION_CODE turned into a string, so sdkVerCode
         * is sent as text, not as a number.
         */
        public static final String SDK_VERSION_CODE = "sdkVerCode";

        // IP信息
        public static final String DEV_IP = "devIp";

        // H5相关
        public static final String H5_DATA = "h5";

        // 事件信息
        public static final String EVENT_ID = "eid";
        /**
         * Field names of the JSON built by EventFactory.toJson: eid and etime are always written,
         * ekey is dropped for a null key, eval and edur are written only when the value differs
         * from -1, and eargs holds the filtered args.
         */
        public static final String EVENT_KEY = "ekey";
        public static final String EVAL = "eval";
        public static final String EVENT_DURATION = "edur";
        public static final String EVENT_TIME = "etime";
        public static final String EVENT_ARGS = "eargs";

        // 会话信息
        public static final String SESSION_ID = "sid";
        /**
         * sid is written by EventDecorator.putSessionId only when the stored session start time is
         * above 0; the pid entry is filled with Process.myPid(), the current process id.
         */
        public static final String PAGE_ID = "pid";
        /**
         * Filled from the uid of ActivityLifecycle's page start or end info in createLogin and
         * createAccountChange, separate from the user id used as the event key.
         */
        public static final String USER_ID = "uid";

        // 来源信息
        public static final String REFERER = "referer";
        public static final String CURRENT_PAGE = "curPage";

        // 签名相关
        public static final String SIGN_ID = "signId";
        /**
         * signProvider is left out when the provider is null, while signId is always put.
         */
        public static final String SIGN_PROVIDER = "signProvider";

        // 异常相关
        public static final String EXCEPTION_TYPE = "exceptionType";
        /**
         * exceptionType is the simple class name, exceptionStacks the printed stack trace, and
         * exceptionMsg is added only when the throwable has a message.
         */
        public static final String EXCEPTION_STACKS = "exceptionStacks";
        public static final String EXCEPTION_MSG = "exceptionMsg";
        /**
         * Both limits count chars, not bytes: a 12000-char trace keeps its first 10000 chars and a
         * 600-char message its first 500, through substring in createException.
         */
        public static final int MAX_STACK_LENGTH = 10000;
        public static final int MAX_MESSAGE_LENGTH = 500;

        // 位置相关
        public static final String LOC_LATITUDE = "locLatitude";
        /**
         * Values are produced by DoubleFormatter from the Location getters; locProvider is added
         * only when the provider is non-null.
         */
        public static final String LOC_ALTITUDE = "locAltitude";
        public static final String LOC_LONGITUDE = "locLongitude";
        public static final String LOC_PROVIDER = "locProvider";
        public static final String LOC_ACCURACY = "locAccuracy";
    }

    /**
     * @apiNote 响应参数常量定义
     */
    public static class ResponseKeys {
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String RATE_REMAIN = "ubd-ratelimit-remain";
        public static final String RATE_RESET = "ubd-ratelimit-reset";
        public static final String DATA = "data";
        public static final String KEY = "key";
    }

    /**
     * @apiNote 服务器状态码定义
     */
    public static class StatusCode {

        // 请求成功
        public static final int SUCCESS = 1;

        // key无效
        public static final int KEY_INVALID = 102;

        // 服务器内部错误，已接受日志信息但未完全处理
        public static final int SERVER_PARTIAL = 202;

        // 请求参数验证失败，丢弃所有日志
        public static final int REQUEST_INVALID = 101;

        // key过期
        public static final int KEY_EXPIRED = 103;

        // 频率限制触发，暂时不接受日志
        public static final int RATE_LIMITED = 151;

        // 频率限制周期重置
        public static final int RATE_RESET = 152;

        // 服务器已接受日志信息
        public static final int SERVER_ACCEPTED = 201;

        // 无法处理的服务器错误
        public static final int SERVER_FAILED = 301;
    }

    /**
     * @apiNote HTTP请求参数前缀定义
     */
    public static class RequestParams {
        /**
         * Each prefix already ends with '=', so only the value follows, e.g. APP_KEY_PARAM + "abc"
         * gives appkeyx=abc; any separator between parameters is added elsewhere.
         */
        public static final String APP_KEY_PARAM = "appkeyx=";
        public static final String PKG_PARAM = "pkg=";
        public static final String UID_PARAM = "uid=";
        public static final String TYPE_PARAM = "type=";
        public static final String DATA_PARAM = "data=";
    }

    /**
     * @apiNote 重试策略配置
     */
    public static final class RetryPolicy {
        /**
         * 1000 * 60 * 3 = 180000 ms.
         */
        public static final long FLUSH_PERIOD = 1000L * 60 * 3;  // 刷新周期：3分钟
        public static final int BATCH_SIZE = 10;  // 批处理大小：10
        /**
         * For scale, Event.estimateSize gives 124 for an event with a 4-char key and 3 args (4 +
         * 12 + 96 + 4 + 8), so about 40 such events fit in 5000.
         */
        public static final long BATCH_BYTES = 5000L;  // 每批缓存的最大字节数
        public static final long FILE_BYTES = 5000L;  // 缓存文件的最大字节数
        /**
         * 1000 * 60 * 60 = 3600000 ms, the same span as MAX_AGE_SECONDS in seconds; change both
         * together to keep them equal.
         */
        public static final long MAX_AGE_MS = 1000L * 60 * 60;  // 最大保存时间：1小时
        public static final int MAX_AGE_SECONDS = 3600;  // 最大保存时间（秒）
        /**
         * The retry count range is 1 to 3 inclusive.
         */
        public static final int MIN_RETRIES = 1;  // 最小重试次数
        public static final int MAX_RETRIES = 3;  // 最大重试次数
        /**
         * These are HTTP status lines, a separate scale from StatusCode, where success is 1;
         * EventId.SERVER_ERROR also happens to be 503 but is an event id.
         */
        public static final int HTTP_OK = 200;  // HTTP成功状态码
        public static final int HTTP_UNAVAILABLE = 503;  // HTTP服务不可用状态码
        /**
         * All three timeouts are in milliseconds: 5 s to connect, 10 s each to read and write.
         */
        public static final long CONNECT_TIMEOUT = 5000L; // 连接5秒超时
        public static final long READ_TIMEOUT = 10000L; // 读取10秒超时
        public static final long WRITE_TIMEOUT = 10000L; // 写入10秒超时
    }

    /**
     * @apiNote 时间常量配置
     */
    public static class Intervals {
        /**
         * 30 * 60 * 1000 = 1800000 ms.
         */
        public static final long SESSION_TIMEOUT = 30 * 60 * 1000L;  // 会话超时：30分钟
        /**
         * As a float, dividing a long millisecond count by it gives fractional seconds, e.g. 1500
         * / 1000.0f = 1.5; PERCENT works the same way for ratios.
         */
        public static final float MS_PER_SECOND = 1000.0f;  // 毫秒转秒
        public static final long MINUTE_MS = 60 * 1000L;  // 一分钟的毫秒数
        public static final float PERCENT = 100.0f;  // 百分比基数
    }

    /**
     * @apiNote 系统超时时间配置
     */
    public static class Timeouts {
        /**
         * 15 * 1000 is computed as int, 15000, and then widened to long.
         */
        public static final long RETRY_DELAY = 15 * 1000;  // 重试延迟：15秒
        public static final long FIVE_MINUTES = 300_000L;  // 五分钟的毫秒数
        /**
         * A bare count, not milliseconds; only multiplying by ONE_SECOND turns it into 15000 ms in
         * TIMEOUT_MEDIUM.
         */
        public static final long FIFTEEN = 15;  // 15秒
        public static final long ONE_SECOND = 1_000;  // 一秒的毫秒数
        /**
         * ONE_SECOND must stay declared above these lines, since Java rejects a forward reference
         * by simple name in a static initializer; 15 * 1000 * 60 = 900000 ms.
         */
        public static final long TIMEOUT_LONG = 15 * ONE_SECOND * 60;  // 长超时：15分钟
        public static final long TIMEOUT_MEDIUM = FIFTEEN * ONE_SECOND;  // 中等超时：15秒
        /**
         * 5 * 1000 = 5000 ms.
         */
        public static final long TIMEOUT_SHORT = 5 * ONE_SECOND;  // 短超时：5秒
        /**
         * 3000 ms, shorter than RETRY_DELAY's 15000 ms.
         */
        public static final long RETRY_SHORT = 3_000L;  // 短重试间隔：3秒
    }

    /**
     * @apiNote 服务器相关配置
     */
    public static class ServerUrls {
        // API版本
        public static final String API_VERSION = "1";
        // 域名
        public static final String DOMAIN = "logs.analytics.example";
        // 密钥地址
        public static final String KEY_URL = "https://" + Analytics.getDefaultHost() + "/logserver/key?";
        // 日志上报地址
        public static final String SUBMIT_URL = "https://" + Analytics.getDefaultHost() + "/logserver/submit?";

    }

}
