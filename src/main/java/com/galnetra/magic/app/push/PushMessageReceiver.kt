/*
 * Handles push SDK callbacks and passes them to Dart over the push MethodChannel. Ordinary
 * notifications are sent to Dart as JSON. Video-call and video-call-cancel types go through
 * rtcPushProcess, which asks Dart whether the app is in the foreground. For clicks, a background
 * thread waits for the messenger before posting the call to the main thread. Ids of video-call
 * notifications shown while in the background are kept in AppPush.instance.rtcMap by channelId, so
 * a later cancel can remove the matching system notification.
 */
package com.galnetra.magic.app.push

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.google.gson.Gson
import androidx.collection.ArrayMap
import app.analytics2.AnalyticsTracker
import app.device.AppPush
import app.push.PushChannelPlugin
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread

/**
 * Relays push callbacks to Dart on "com.galnetra.magic/flutter_push". Every receive and every click
 * is also tracked as an analytics event.
 */
class PushMessageReceiver : MessageReceiver() {
    /**
     * Lazy, so messenger is read only on first use. Callers check it for null first, because the
     * !! would throw.
     */
    private val methodChannel by lazy {
        MethodChannel(PushChannelPlugin.messenger!!, "com.galnetra.magic/flutter_push")
    }

    override fun onNotification(context: Context, title: String?, summary: String?, extraMap: MutableMap<String, String>?) {
        val eventParams = ArrayMap<String, String>()
        eventParams.put("category", "push")
        eventParams.put("action", "receive")

        if (extraMap != null) {
            // Captured before refactorMap adds title and body, so the tracked info holds only the
            // original extras.
            eventParams.put("info", extraMap.toString())
            if (title != null && summary != null) {
                try {
                    // True for both video-call types, even when Dart is not reached.
                    val videoCallHandled = rtcPushProcess(context, title, summary, extraMap)
                    if (!videoCallHandled) {
                        val data = refactorMap(extraMap, title, summary)
                        if (PushChannelPlugin.messenger != null) {
                            methodChannel.invokeMethod("onReceivePushNotification", data)
                        }
                    }

                } catch (e: Exception) {
                    // Errors here are only printed, and the analytics event below is still
                    // tracked.
                    e.printStackTrace()
                }
            }
        }

        AnalyticsTracker.trackEvent("event", eventParams, context)
    }

    override fun onNotificationOpened(context: Context, title: String?, summary: String?, data: String?) {
        if (data != null) {
            try {
                // Checks for the messenger up to five times, 500 ms apart, and posts to the main
                // handler, since channel calls belong on the main thread. For example, if the
                // messenger appears after 1.2 s, the checks at 0, 0.5 and 1.0 s fail and the check
                // at 1.5 s succeeds with count 3. If it never appears, count reaches 5 and one
                // last posted attempt runs, but it is skipped if the messenger is still null.
                thread {
                    var count = 0
                    while (count < 5) {
                        if (PushChannelPlugin.messenger != null) {
                            mHandler.post {
                                val args = mapOf("data" to data)
                                methodChannel.invokeMethod("onClickedPushNotification", args)
                            }
                            break
                        }
                        count++
                        Thread.sleep(500)
                    }
                    if (count == 5) {
                        mHandler.post {
                            val args = mapOf("data" to data)
                            if (PushChannelPlugin.messenger != null) {
                                methodChannel.invokeMethod("onClickedPushNotification", args)
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val eventParams = ArrayMap<String, String>()
        eventParams.put("category", "push")
        eventParams.put("action", "click")
        if (data != null) {
            eventParams.put("info", data.toString())
        }
        AnalyticsTracker.trackEvent("event", eventParams, context)
    }

    /**
     * These overrides are empty, so those callbacks produce neither a Dart call nor an analytics
     * event.
     */
    override fun onNotificationClickedWithNoAction(context: Context, title: String?, summary: String?, extra: String?) {
    }
    override fun onNotificationReceivedInApp(
            context: Context,
            title: String?,
            summary: String?,
            extraMap: MutableMap<String, String>?,
            openType: Int,
            openActivity: String?,
            openUrl: String?
    ) {
    }

    override fun onMessage(context: Context, message: CPushMessage) {
    }

    override fun onNotificationRemoved(context: Context, messageId: String) {
    }

    private fun rtcPushProcess(context: Context, title: String, summary: String, extraMap: MutableMap<String, String>): Boolean {
        val type = extraMap["type"]
        if (type != "video-call" && type != "video-call-cancel") {
            return false
        } else {
            if (PushChannelPlugin.messenger != null) {
                // The answer arrives asynchronously. error and notImplemented do nothing, so in
                // those cases the notification is neither cancelled nor recorded.
                methodChannel.invokeMethod("isOnForeground", null, object : MethodChannel.Result {
                    override fun success(o: Any?) {
                        // A non-Boolean reply throws ClassCastException here.
                        val isOnForeground = o as Boolean
                        rtcNotificationProcess(context, title, summary, extraMap, isOnForeground)
                    }

                    override fun error(s: String, s1: String?, o: Any?) {

                    }

                    override fun notImplemented() {

                    }

                })
            } else {
                // Without a messenger, the app is treated as being in the background.
                rtcNotificationProcess(context, title, summary, extraMap, false)
            }
            return true
        }
    }

    private fun rtcNotificationProcess(context: Context, title: String, summary: String, extraMap: MutableMap<String, String>, onForeground: Boolean) {
        val channelId = extraMap["channelId"]
        val notificationId = extraMap["_ALIYUN_NOTIFICATION_ID_"]
        val type = extraMap["type"]
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (onForeground) {
            // The id comes from the SDK extra, or 0 if absent. Non-numeric text makes parseInt
            // throw.
            manager.cancel(if (notificationId != null) Integer.parseInt(notificationId) else 0)
        }
        // Cancellations reach Dart whenever it runs, so it can end a call already on screen.
        if ((onForeground || type == "video-call-cancel") && PushChannelPlugin.messenger != null) {
            val data = refactorMap(extraMap, title, summary)
            methodChannel.invokeMethod("onReceivePushNotification", data)
        }
        if (type == "video-call-cancel") {
            // Cancels the notification recorded for this channelId, if any, and removes the entry.
            // An unknown channelId changes nothing.
            val id = AppPush.instance.rtcMap[channelId]
            val id2 = if (id != null) Integer.parseInt(id) else null
            if (id2 != null) {
                println("--------cancel id is $id2")
                manager.cancel(id2)
                AppPush.instance.rtcMap.remove(channelId)
            }
        }
        if (type == "video-call" && !onForeground) {
            // Only background calls are recorded, because foreground ones were cancelled above.
            AppPush.instance.rtcMap[channelId] = notificationId
        }
    }

    private val mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Mutates the caller's map, overwriting any existing title or body keys, and then serializes
     * the whole map. For example, {type: "news"} with "Hi" and "Yo" becomes {data:
     * "{\"type\":\"news\",\"title\":\"Hi\",\"body\":\"Yo\"}"}, with key order following the map's
     * iteration order.
     */
    private fun refactorMap(mutableMap: MutableMap<String, String>, title: String, body: String): Map<String, Any> {
        mutableMap["title"] = title
        mutableMap["body"] = body
        val arguments = mapOf("data" to Gson().toJson(mutableMap))
        return arguments
    }
}
