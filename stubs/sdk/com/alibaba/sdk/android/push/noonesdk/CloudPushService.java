// Stand-in for the push SDK: registration with the push server. With no server, registering gives
// the device an id of its own for the life of the process and answers through the callback.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class CloudPushService {
    private int logLevel = Log.INFO;
    private String deviceId;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void register(Context context, CommonCallback callback) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        Log.println(logLevel, "PushSDK", "registered " + context.getPackageName() + " as " + deviceId);
        callback.onSuccess("registered");
    }

    public String getDeviceId() {
        return deviceId;
    }
}
