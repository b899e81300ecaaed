/*
 * Sets up cloud push for the app. init starts the push service and registers the device, with
 * PushCallback receiving the result. On Android 8.0 and later it also creates two high-importance
 * notification channels. Last, it registers the vendor push channels. The object is a singleton,
 * and instance returns the object itself.
 */
package app.device

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.collection.ArrayMap
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister

object AppPush {
    val instance get() = this

    val rtcMap = ArrayMap<String, String>()

    /**
     * Registers the vendor channels through MiPushRegister, HuaWeiRegister and OppoRegister.
     * HuaWeiRegister takes an Application, so the application context is cast.
     */
    private fun registerOemChannels(context: Context) {
        // 注册小米推送通道
        MiPushRegister.register(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")
        // 注册华为推送通道
        HuaWeiRegister.register(context.applicationContext as Application)
        // 注册OPPO推送通道
        OppoRegister.register(
            context,
            "YOUR_OPPO_APP_KEY",
            "YOUR_OPPO_APP_SECRET"
        )
    }

    fun init(context: Context) {
        // The factory is initialised before getCloudPushService is called. The log level is set
        // before registration starts.
        PushServiceFactory.init(context.applicationContext)
        PushServiceFactory.getCloudPushService().setLogLevel(Log.VERBOSE)
        PushServiceFactory.getCloudPushService()
            .register(context.applicationContext, PushCallback())

        // NotificationChannel exists only from API 26, so older devices skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 通知推送通道
            val channel = NotificationChannel(
                "com.galnetra.rongmei.notification", "消息推送",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "一般消息推送"
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            // A vibration pattern alternates wait and vibrate durations in milliseconds, starting
            // with a wait: wait 100, buzz 200, wait 300, buzz 400, and so on.
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            // Creating a channel with an existing id keeps settings the user has changed, such as
            // vibration and importance, so edits here reach fresh installs only.
            notificationManager.createNotificationChannel(channel)

            // 视频连线推送通道
            val videoChannel = NotificationChannel(
                "com.galnetra.rongmei.rtc", "电话通知",
                NotificationManager.IMPORTANCE_HIGH
            )
            videoChannel.description = "视频连线消息推送"
            videoChannel.enableLights(true)
            videoChannel.lightColor = Color.RED
            videoChannel.enableVibration(true)
            // Every entry is 500, so half-second pauses and half-second buzzes alternate in a
            // long, steady pattern.
            videoChannel.vibrationPattern = longArrayOf(
                500, 500, 500, 500, 500, 500,
                500, 500, 500, 500, 500, 500,
                500, 500, 500, 500,
                500, 500, 500, 500,
                500, 500, 500, 500,
                500, 500, 500, 500,
                500, 500, 500, 500,
                500, 500, 500, 500,
                500, 500, 500, 500,
                500, 500, 500, 500,
                500, 500, 500, 500,
                500, 500, 500, 500,
            )
            val builder = AudioAttributes.Builder()
            // 设置音频使用情境为铃声。
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            videoChannel.setSound(
                Uri.parse("android.resource://" + context.packageName + "/raw/" + R.raw.rtc_call),
                builder.build()
            )
            notificationManager.createNotificationChannel(videoChannel)
        }
        // Vendor channels are registered last, after any notification channels exist.
        registerOemChannels(context)
    }
}
