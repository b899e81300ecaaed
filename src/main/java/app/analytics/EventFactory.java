/*
 * Builds an Event for each kind of event id and turns events into JSON for upload. Most creators
 * fill an args map and pass the event through EventDecorator.withSessionTime, which copies
 * SessionTimer's current start time into it. createEventAck, createLocation and createDeviceInfo
 * skip that step, so their session id stays 0 and toJson writes no sid for them. toJson writes the
 * fixed fields, leaves out the -1 markers and empty args, and adds sid last through putSessionId.
 * putIfValid is the shared filter that drops null values and the literal unknown.
 */
package app.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import app.analytics.AnalyticsConstants.MetaDataKeys;
import app.analytics.AnalyticsConstants.ParamKeys;
import app.analytics.util.ActivityLifecycle;
import app.analytics.util.DeviceUtils;
import app.analytics.util.DoubleFormatter;
import app.analytics.util.MetaDataReader;
import app.analytics.util.NetworkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static app.analytics.AnalyticsBuildConfig.VERSION_CODE;
import static app.analytics.AnalyticsBuildConfig.VERSION_NAME;
import static app.analytics.AnalyticsConstants.EventId.ACCOUNT_CHANGE;
import static app.analytics.AnalyticsConstants.EventId.BACKGROUND;
import static app.analytics.AnalyticsConstants.EventId.CUSTOM_EVENT;
import static app.analytics.AnalyticsConstants.EventId.DEVICE_INFO;
import static app.analytics.AnalyticsConstants.EventId.EVENT_ACK;
import static app.analytics.AnalyticsConstants.EventId.EXCEPTION;
import static app.analytics.AnalyticsConstants.EventId.FOREGROUND;
import static app.analytics.AnalyticsConstants.EventId.H5_EVENT;
import static app.analytics.AnalyticsConstants.EventId.LOCATION;
import static app.analytics.AnalyticsConstants.EventId.LOGIN;
import static app.analytics.AnalyticsConstants.EventId.PROCESS_START;
import static app.analytics.AnalyticsConstants.EventId.PROCESS_STOP;
import static app.analytics.AnalyticsConstants.EventId.SIGN_IN;
import static app.analytics.AnalyticsConstants.EventId.SIGN_OUT;
import static app.analytics.Event.NO_INT_VALUE;
import static app.analytics.Event.NO_LONG_VALUE;

/**
 * @apiNote 事件工厂类
 */
public class EventFactory {

    /**
     * @apiNote 创建简单的事件
     * @param eventId 事件ID
     * @return 创建的事件实例
     */
    public static Event createSimple(int eventId) {
        // Both -1 markers make toJson leave out eval and edur, and the null key leaves out ekey.
        return EventDecorator.withSessionTime(new Event(eventId, null, null, NO_INT_VALUE, NO_LONG_VALUE));
    }

    /**
     * @apiNote 创建自定义事件
     * @param key 自定义事件的唯一标识（不能为空）
     * @param args 事件参数
     * @param value 事件数值
     * @param duration 事件持续时间（毫秒）
     * @return 创建的事件实例，如果参数无效则返回null
     */
    @Nullable
    public static Event createCustom(@NonNull String key, @Nullable ArrayMap<String, String> args, int value, long duration) {
        // A null or empty key is rejected here and the caller gets null instead of an event.
        if (key == null || key.length() <= 0) {
            return null;
        }

        // Built without forced, so Event.isUploadable returns false for it, because the type is
        // CUSTOM_EVENT.
        Event event = new Event(CUSTOM_EVENT, key, args, value, duration);
        return EventDecorator.withSessionTime(event);
    }

    /**
     * @apiNote 创建异常事件
     * @param throwable 异常对象（不能为空）
     * @return 创建的异常事件实例
     */
    public static Event createException(@NonNull Throwable throwable) {
        // printStackTrace writes the whole trace, causes included, into the StringWriter.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        String exceptionStacks = sw.toString();

        // A 12000-char trace keeps its first 10000 chars; shorter ones stay whole.
        if (exceptionStacks.length() > ParamKeys.MAX_STACK_LENGTH) {
            exceptionStacks = exceptionStacks.substring(0, ParamKeys.MAX_STACK_LENGTH);
        }

        // The simple class name, e.g. IllegalStateException, is used both as the event key and as
        // the exceptionType arg.
        final String exceptionKey = throwable.getClass().getSimpleName();
        String exceptionMsg = throwable.getMessage();
        // getMessage may return null; a null message skips both this truncation and the
        // exceptionMsg arg below.
        if (exceptionMsg != null && exceptionMsg.length() > ParamKeys.MAX_MESSAGE_LENGTH) {
            exceptionMsg = exceptionMsg.substring(0, ParamKeys.MAX_MESSAGE_LENGTH);
        }

        // Capacity 2 is only a starting size; the map grows to 3 entries when a message is
        // present.
        ArrayMap<String, String> args = new ArrayMap<>(2);
        args.put(ParamKeys.EXCEPTION_STACKS, exceptionStacks);

        if (exceptionMsg != null) {
            args.put(ParamKeys.EXCEPTION_MSG, exceptionMsg);
        }

        args.put(ParamKeys.EXCEPTION_TYPE, exceptionKey);

        Event event = new Event(EXCEPTION, exceptionKey, args, NO_INT_VALUE, NO_LONG_VALUE);
        return EventDecorator.withSessionTime(event);
    }

    /**
     * @apiNote 创建事件确认
     * @param event 原始事件
     * @return 确认事件实例
     */
    public static Event createEventAck(@NonNull Event event) {
        // The ack carries the original event's type and key as args and gets no session stamp, so
        // its JSON has no sid; a null key, or one whose text is unknown, is left out.
        ArrayMap<String, String> args = new ArrayMap<>();
        putIfValid(args, ParamKeys.EVENT_ID, String.valueOf(event.getType()));
        putIfValid(args, ParamKeys.EVENT_KEY, event.getKey());
        return new Event(EVENT_ACK, null, args, NO_INT_VALUE, NO_LONG_VALUE);
    }

    /**
     * @apiNote 创建进程开始事件
     * @return 进程开始事件实例
     */
    public static Event createProcessStart() {
        ArrayMap<String, String> args = new ArrayMap<>(1);
        // The pid entry holds the current process id, so the start and stop events of one process
        // carry the same value.
        args.put(ParamKeys.PAGE_ID, String.valueOf(Process.myPid()));
        return EventDecorator.withSessionTime(new Event(PROCESS_START, null, args, NO_INT_VALUE, NO_LONG_VALUE));
    }

    /**
     * @apiNote 创建进程结束事件
     * @return 进程结束事件实例
     */
    public static Event createProcessStop() {
        ArrayMap<String, String> args = new ArrayMap<>(1);
        // Same shape as createProcessStart; only the event id differs.
        args.put(ParamKeys.PAGE_ID, String.valueOf(Process.myPid()));
        return EventDecorator.withSessionTime(new Event(PROCESS_STOP, null, args, NO_INT_VALUE, NO_LONG_VALUE));
    }

    /**
     * @apiNote 创建应用进入前台事件
     * @return 前台事件实例
     */
    public static Event createForeground() {
        ArrayMap<String, String> args = new ArrayMap<>(1);
        // Same args as the process events; only the FOREGROUND id differs.
        args.put(ParamKeys.PAGE_ID, String.valueOf(Process.myPid()));
        return EventDecorator.withSessionTime(new Event(FOREGROUND, null, args, NO_INT_VALUE, NO_LONG_VALUE));
    }

    /**
     * @apiNote 创建应用进入后台事件
     * @return 后台事件实例
     */
    public static Event createBackground() {
        ArrayMap<String, String> args = new ArrayMap<>(1);
        // Same args as the process events; only the BACKGROUND id differs.
        args.put(ParamKeys.PAGE_ID, String.valueOf(Process.myPid()));
        return EventDecorator.withSessionTime(new Event(BACKGROUND, null, args, NO_INT_VALUE, NO_LONG_VALUE));
    }

    /**
     * @apiNote 创建用户签入事件
     * @param provider 签入提供商（可为空）
     * @param id 用户标识（不能为空）
     * @return 签入事件实例
     */
    public static Event createSignIn(@Nullable String provider, @NonNull String id) {
        ArrayMap<String, String> args = new ArrayMap<>(2);
        if (provider != null) {
            args.put(ParamKeys.SIGN_PROVIDER, provider);
        }
        // The id is put without a check, so a null id becomes a null value that toJson later
        // leaves out.
        args.put(ParamKeys.SIGN_ID, id);
        return EventDecorator.withSessionTime(new Event(SIGN_IN, null, args, NO_INT_VALUE, NO_LONG_VALUE));
    }

    /**
     * @apiNote 创建用户登出事件
     * @param provider 登出提供商（可为空）
     * @param id 用户标识（不能为空）
     * @return 登出事件实例
     */
    public static Event createSignOut(@Nullable String provider, @NonNull String id) {
        ArrayMap<String, String> args = new ArrayMap<>(2);
        if (provider != null) {
            args.put(ParamKeys.SIGN_PROVIDER, provider);
        }
        args.put(ParamKeys.SIGN_ID, id);
        // Mirrors createSignIn with the SIGN_OUT id.
        return EventDecorator.withSessionTime(new Event(SIGN_OUT, null, args, NO_INT_VALUE, NO_LONG_VALUE));
    }

    /**
     * @apiNote 创建位置事件
     * @param location 位置信息（不能为空）
     * @return 位置事件实例
     */
    public static Event createLocation(@NonNull Location location) {
        ArrayMap<String, String> args = new ArrayMap<>(3);
        args.put(ParamKeys.LOC_LATITUDE, DoubleFormatter.format(location.getLatitude()));
        args.put(ParamKeys.LOC_ALTITUDE, DoubleFormatter.format(location.getAltitude()));
        args.put(ParamKeys.LOC_LONGITUDE, DoubleFormatter.format(location.getLongitude()));
        if (location.getProvider() != null) {
            args.put(ParamKeys.LOC_PROVIDER, location.getProvider());
        }
        args.put(ParamKeys.LOC_ACCURACY, DoubleFormatter.format(location.getAccuracy()));
        // Not passed through withSessionTime, so the session id stays 0 and toJson writes no sid.
        return new Event(LOCATION, null, args, NO_INT_VALUE, NO_LONG_VALUE);
    }

    /**
     * @apiNote 创建用户登录事件
     * @param uid 用户标识（不能为空）
     * @param delayInfo 延迟的页面启动事件信息（可为空）
     * @return 登录事件实例
     */
    public static Event createLogin(@NonNull String uid, @Nullable ActivityLifecycle.PageStartEvent delayInfo) {
        // The uid becomes the event key, while delayInfo, when given, adds referer and its own uid
        // through putIfValid.
        ArrayMap<String, String> args = new ArrayMap<>(1);
        args.put(ParamKeys.PAGE_ID, String.valueOf(Process.myPid()));
        if (delayInfo != null) {
            putIfValid(args, ParamKeys.REFERER, delayInfo.referer);
            putIfValid(args, ParamKeys.USER_ID, delayInfo.uid);
        }
        return EventDecorator.withSessionTime(new Event(LOGIN, uid, args, NO_INT_VALUE, NO_LONG_VALUE));
    }

    /**
     * @apiNote 创建账号变更事件
     * @param uid 用户标识（不能为空）
     * @param endInfo 页面结束事件信息（可为空）
     * @return 账号变更事件实例
     */
    public static Event createAccountChange(@NonNull String uid, @Nullable ActivityLifecycle.PageEndInfo endInfo) {
        ArrayMap<String, String> args = new ArrayMap<>(1);
        args.put(ParamKeys.PAGE_ID, String.valueOf(Process.myPid()));
        if (endInfo != null) {
            putIfValid(args, ParamKeys.USER_ID, endInfo.uid);
        }
        // The duration comes from endInfo when present; without it the -1 marker makes toJson
        // leave out edur.
        Event event = new Event(ACCOUNT_CHANGE, uid, args, NO_INT_VALUE, endInfo != null ? endInfo.duration : NO_LONG_VALUE);
        return EventDecorator.withSessionTime(event);
    }

    /**
     * @apiNote 创建设备信息事件
     * @param context 上下文（不能为空）
     * @return 设备信息事件实例
     */
    public static Event createDeviceInfo(@NonNull Context context) {
        // Every lookup goes through putIfValid, so a null or unknown result just leaves that key
        // out instead of sending a placeholder.
        ArrayMap<String, String> args = new ArrayMap<>();
        putIfValid(args, ParamKeys.DEV_ANDROID_ID, DeviceUtils.androidId(context));
        putIfValid(args, ParamKeys.DEV_BRAND, DeviceUtils.brand());
        putIfValid(args, ParamKeys.DEV_IMEI, DeviceUtils.imei(context));
        putIfValid(args, ParamKeys.DEV_IMSI, DeviceUtils.imsi(context));
        putIfValid(args, ParamKeys.DEV_MANUFACTURER, DeviceUtils.manufacturer());
        putIfValid(args, ParamKeys.DEV_MODEL, DeviceUtils.model());
        putIfValid(args, ParamKeys.DEV_NAME, DeviceUtils.deviceName());
        putIfValid(args, ParamKeys.DEV_PHONE_NUM, DeviceUtils.phoneNumber(context));
        putIfValid(args, ParamKeys.DEV_SCREEN, DeviceUtils.screen(context));
        putIfValid(args, ParamKeys.DEV_SERIAL, DeviceUtils.serial());
        putIfValid(args, ParamKeys.DEV_SYS_LANG, DeviceUtils.systemLanguage());
        putIfValid(args, ParamKeys.DEV_SYS_VER, DeviceUtils.systemVersion());
        putIfValid(args, ParamKeys.APP_NAME, DeviceUtils.appName(context));
        putIfValid(args, ParamKeys.APP_PACKAGE, DeviceUtils.packageName(context));
        putIfValid(args, ParamKeys.APP_CHANNEL, MetaDataReader.read(context, MetaDataKeys.CHANNEL));
        putIfValid(args, ParamKeys.SDK_VERSION, VERSION_NAME);
        putIfValid(args, ParamKeys.SDK_VERSION_CODE, String.valueOf(VERSION_CODE));
        putIfValid(args, ParamKeys.DEV_IP, NetworkUtils.ipAddress());

        // 移动运营商信息
        final DeviceUtils.OperatorInfo mobileOperator = DeviceUtils.mobileOperator(context);
        // Operator name and MNC are added separately, each filtered on its own.
        putIfValid(args, ParamKeys.DEV_MOBILE_OPERATOR, mobileOperator.operator);
        putIfValid(args, ParamKeys.DEV_MOBILE_OPERATOR_MNC, mobileOperator.mnc);

        // 应用版本信息
        final PackageInfo packageInfo = DeviceUtils.packageInfo(context);
        // Without a PackageInfo both app version keys are absent; with one, versionCode is an int,
        // so its string is never null.
        if (packageInfo != null) {
            putIfValid(args, ParamKeys.APP_VERSION, packageInfo.versionName);
            putIfValid(args, ParamKeys.APP_VERSION_CODE, String.valueOf(packageInfo.versionCode));
        }

        // WebView信息
        putIfValid(args, ParamKeys.DEV_WEBVIEW_INFO, DeviceUtils.webViewInfo(context));
        // The only creator here that passes forced as true, so this event passes
        // Event.isUploadable; it is also not stamped with a session.
        return new Event(DEVICE_INFO, null, args, NO_INT_VALUE, NO_LONG_VALUE, true);
    }

    /**
     * @apiNote 创建H5事件
     * @param data H5事件数据（不能为空）
     * @return H5事件实例
     */
    public static Event createH5Event(@NonNull JSONObject data) {
        ArrayMap<String, String> args = new ArrayMap<>(1);
        // The whole H5 object is stored as one string, so in eargs it appears as text, not as a
        // nested object.
        args.put(ParamKeys.H5_DATA, data.toString());
        return EventDecorator.withSessionTime(new Event(H5_EVENT, null, args, NO_INT_VALUE, NO_LONG_VALUE));
    }

    /**
     * @apiNote 将事件转换为JSON格式
     * @param event 待转换的事件
     * @return 转换后的JSON对象，如果转换失败则返回null
     */
    @Nullable
    public static JSONObject toJson(Event event) {
        JSONObject json = new JSONObject();
        try {
            // eid and etime are always written; ekey is put as well, but JSONObject.put removes
            // the mapping when the key is null.
            json.put(ParamKeys.EVENT_ID, event.getType())
                    .put(ParamKeys.EVENT_KEY, event.getKey())
                    .put(ParamKeys.EVENT_TIME, event.getTimestamp());

            // A value equal to NO_INT_VALUE (-1) is treated as absent and not written.
            if (event.getValue() != NO_INT_VALUE) {
                json.put(ParamKeys.EVAL, event.getValue());
            }

            if (event.getDuration() != NO_LONG_VALUE) {
                json.put(ParamKeys.EVENT_DURATION, event.getDuration());
            }

            // Args go into a nested object, skipping any entry whose key or value is null or
            // empty; eargs is still added, possibly as {}.
            if (event.getArgs() != null) {
                JSONObject jsonArgs = new JSONObject();
                for (Map.Entry<String, String> e : event.getArgs().entrySet()) {
                    String key = e.getKey();
                    String value = e.getValue();
                    if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                        jsonArgs.put(key, value);
                    }
                }
                json.put(ParamKeys.EVENT_ARGS, jsonArgs);
            }
            // sid is added last, only when the session id is above 0.
            return EventDecorator.putSessionId(event, json);
        } catch (JSONException e) {
            // ignored
        }
        // Reached only after a JSONException; callers such as AnalyticsManager then send nothing.
        return null;
    }

    /**
     * @apiNote 条件性地将参数添加到Map中
     * @param destination 目标Map
     * @param key 参数键名
     * @param value 参数值
     */
    public static void putIfValid(ArrayMap<String, String> destination, String key, String value) {
        // 检查key和value是否有效
        if (key == null || value == null) {
            // Null keys or values are dropped without notice.
            return;
        }
        // 检查value是否为未知值
        if ("unknown".equals(value)) {
            // The literal unknown counts as missing; equals is case-sensitive, so Unknown is kept.
            return;
        }
        // 将有效的键值对添加到目标Map中
        destination.put(key, value);
    }


    /**
     * 事件装饰类，用于添加会话相关信息
     */
    public static class EventDecorator {
        /**
         * 为事件添加会话时间信息
         */
        public static Event withSessionTime(Event event) {
            // Reads SessionTimer's shared static start time, which stays 0 (its default) until
            // start sets it; putSessionId treats 0 as no session.
            event.setSessionId(SessionTimer.getStartTime());
            return event;
        }

        /**
         * 将会话ID添加到事件的JSON对象
         */
        public static JSONObject putSessionId(Event event, JSONObject jsonObject) throws JSONException {
            // The stored session id is the session start time in ms, written as sid only when
            // above 0.
            if (SessionTimer.isValidTime(event.getSessionId())) {
                jsonObject.put(ParamKeys.SESSION_ID, event.getSessionId());
            }
            return jsonObject;
        }
    }
}
