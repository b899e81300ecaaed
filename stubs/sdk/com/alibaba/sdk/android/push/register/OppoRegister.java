// Stand-in for the push SDK: registration with the phone maker's own push channel, which only
// exists on that maker's phones; here it only lets the app's set-up run.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class OppoRegister {
    public static void register(Context context, String appKey, String appSecret) {
    }
}
