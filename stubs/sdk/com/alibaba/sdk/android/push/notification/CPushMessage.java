// Stand-in for the push SDK: a pass-through message (not a notification); the app reads none of it.
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
}
