// Stand-in for the push SDK: the activity that a phone maker's push channel opens when its
// notification is tapped. It hands the notification from the intent to onNotificationOpened.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public abstract class PopupNotifyActivity extends Activity {
    /** Extras as for MessageReceiver.ACTION_NOTIFICATION: "title", "summary", "extraMap". */
    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNotificationOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("summary"),
                (Map<String, String>) getIntent().getSerializableExtra("extraMap"));
    }

    protected abstract void onNotificationOpened(String title, String summary, Map<String, String> extraMap);
}
