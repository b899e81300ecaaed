// Stand-in for the share SDK: the keys the app registered for each platform, handed to that
// platform's app with each share.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {
    public static final Map<SHARE_MEDIA, String> appKeys = new EnumMap<>(SHARE_MEDIA.class);
    public static final Map<SHARE_MEDIA, String> appSecrets = new EnumMap<>(SHARE_MEDIA.class);
    public static String qqFileProvider;

    public static void setWeixin(String appId, String appSecret) {
        appKeys.put(SHARE_MEDIA.WEIXIN, appId);
        appSecrets.put(SHARE_MEDIA.WEIXIN, appSecret);
    }

    public static void setDing(String appKey) {
        appKeys.put(SHARE_MEDIA.DINGTALK, appKey);
    }

    public static void setQQZone(String appId, String appKey) {
        appKeys.put(SHARE_MEDIA.QQ, appId);
        appSecrets.put(SHARE_MEDIA.QQ, appKey);
    }

    public static void setQQFileProvider(String authority) {
        qqFileProvider = authority;
    }
}
