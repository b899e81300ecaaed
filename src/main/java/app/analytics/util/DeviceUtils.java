package app.analytics.util;

import static android.Manifest.permission.READ_PHONE_STATE;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import app.analytics.AnalyticsConstants.FileNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息读取；读不到的值返回 null
 */
public class DeviceUtils {

    private static final String TAG = "SHWDevice";

    /**
     * 设备唯一标识：首次生成后保存在 files 目录的 {@link FileNames#UNIQUE_ID_FILE} 中，重启后不变
     */
    public static synchronized String getUuid(Context context) throws IOException {
        File file = new File(context.getFilesDir(), FileNames.UNIQUE_ID_FILE);
        if (file.length() > 0) {
            byte[] bytes = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int read = in.read(bytes);
                return new String(bytes, 0, read, StandardCharsets.UTF_8);
            }
        }
        String uuid = UUID.randomUUID().toString();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(uuid.getBytes(StandardCharsets.UTF_8));
        }
        return uuid;
    }

    public static String androidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String brand() {
        return Build.BRAND;
    }

    public static String manufacturer() {
        return Build.MANUFACTURER;
    }

    public static String model() {
        return Build.MODEL;
    }

    public static String deviceName() {
        return Build.DEVICE;
    }

    /**
     * Build.SERIAL reads "unknown" from API 26 on, which EventFactory leaves out.
     */
    @SuppressWarnings("deprecation")
    public static String serial() {
        return Build.SERIAL;
    }

    public static String systemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String systemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 宽x高（像素）
     */
    public static String screen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String packageName(Context context) {
        return context.getPackageName();
    }

    @Nullable
    public static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 当前 WebView 的包名/版本，API 26 以下为 null
     */
    @Nullable
    public static String webViewInfo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo webView = WebView.getCurrentWebViewPackage();
            if (webView != null) {
                return webView.packageName + "/" + webView.versionName;
            }
        }
        return null;
    }

    // region telephony: IMEI, IMSI and the phone number need READ_PHONE_STATE, and from API 29 on
    // they throw SecurityException for apps that are not privileged.

    @SuppressWarnings("deprecation")
    @Nullable
    public static String imei(Context context) {
        try {
            return PermissionChecker.check(context, READ_PHONE_STATE) ? telephony(context).getDeviceId() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    @Nullable
    public static String imsi(Context context) {
        try {
            return PermissionChecker.check(context, READ_PHONE_STATE) ? telephony(context).getSubscriberId() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    @Nullable
    public static String phoneNumber(Context context) {
        try {
            return PermissionChecker.check(context, READ_PHONE_STATE) ? telephony(context).getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    // endregion

    /**
     * SIM 卡运营商名称与 MNC（MCC+MNC 中 MCC 之后的部分）
     */
    public static OperatorInfo mobileOperator(Context context) {
        TelephonyManager telephony = telephony(context);
        String numeric = telephony.getSimOperator();
        return new OperatorInfo(telephony.getSimOperatorName(),
                numeric != null && numeric.length() > 3 ? numeric.substring(3) : null);
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 移动运营商信息
     */
    public static class OperatorInfo {
        public final String operator;
        public final String mnc;

        public OperatorInfo(@Nullable String operator, @Nullable String mnc) {
            this.operator = operator;
            this.mnc = mnc;
        }
    }
}
