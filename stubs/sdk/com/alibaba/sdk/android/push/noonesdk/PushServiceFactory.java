// Stand-in for the push SDK: gives the one push service of the process once it is initialised.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

public class PushServiceFactory {
    private static CloudPushService service;

    public static void init(Context context) {
        if (service == null) {
            service = new CloudPushService();
        }
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
