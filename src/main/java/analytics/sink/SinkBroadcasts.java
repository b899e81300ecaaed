/*
 * Defines the two sink notifications and helpers to send, receive and decode them. A failure
 * notice carries the serialized batch that could not be stored, so a receiver can keep it
 * elsewhere. An update notice carries the priority name of the sink whose file was rotated. Both
 * are sent and registered through BroadcastHelper, each receiver filtering on a single action.
 */
package analytics.sink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.Sinks.SinkPriority;
import app.analytics.util.BroadcastHelper;
import app.analytics.util.Log;

/**
 * 广播
 */
public class SinkBroadcasts {

    public static final String LOG_TAG = "SinkNotifies";

    public static final String ACTION_SINK_FAILURE = "com.zhiyun.analytics.SINK_FAILURE";
    public static final String ACTION_SINK_UPDATED = "com.zhiyun.analytics.SINK_UPDATED";

    public static final String EXTRA_EVENT_JSON = "eventJson";
    public static final String EXTRA_PRIORITY = "priority";

    public static void sendSinkFailure(@NonNull Context context, @NonNull String eventJson) {
        Intent intent = new Intent(ACTION_SINK_FAILURE).putExtra(EXTRA_EVENT_JSON, eventJson);
        //本地广播
        BroadcastHelper.send(context, intent);
    }

    public static void sendSinkUpdated(@NonNull Context context, SinkPriority priority) {
        Log.i(LOG_TAG, "notifySinkRefreshed(), level=" + priority.name());

        // The priority travels as its enum name so the parser can turn it back with valueOf.
        Intent intent = new Intent(ACTION_SINK_UPDATED).putExtra(EXTRA_PRIORITY, priority.name());
        //本地广播
        BroadcastHelper.send(context, intent);
    }

    // region sink notifies

    public static class SinkIntentParser {

        @Nullable
        public static SinkPriority getPriority(Intent intent) {
            String levelStr = intent.getStringExtra(EXTRA_PRIORITY);
            if (levelStr != null && levelStr.length() > 0) {
                // valueOf throws IllegalArgumentException for a name that is not a SinkPriority
                // constant; a missing or empty extra returns null instead.
                return SinkPriority.valueOf(levelStr);
            }
            return null;
        }

        @Nullable
        public static String getFailedEventJson(Intent intent) {
            // Returns null for any intent other than a failure notice, even if it happens to carry
            // the event extra.
            return ACTION_SINK_FAILURE.equals(intent.getAction()) ? intent.getStringExtra(EXTRA_EVENT_JSON) : null;
        }
    }

    // endregion

    public static void registerSinkFailure(@NonNull Context context, @NonNull BroadcastReceiver receiver) {
        BroadcastHelper.register(context, receiver, new IntentFilter(ACTION_SINK_FAILURE));
    }

    public static void registerSinkUpdated(@NonNull Context context, @NonNull BroadcastReceiver receiver) {
        BroadcastHelper.register(context, receiver, new IntentFilter(ACTION_SINK_UPDATED));
    }
}
