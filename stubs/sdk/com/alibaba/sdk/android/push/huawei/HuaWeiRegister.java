// Stand-in for the push SDK: registration with the phone maker's own push channel, which only
// exists on that maker's phones; here it only lets the app's set-up run.
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;

public class HuaWeiRegister {
    public static void register(Application application) {
    }
}
