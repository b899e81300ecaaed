package com.galnetra.magic.app

import android.content.Context
import app.push.PushChannelPlugin
import com.alibaba.sdk.android.push.PopupNotifyActivity
import com.google.gson.Gson
import io.flutter.plugin.common.MethodChannel

/**
 * Opened by the push SDK for notifications tapped on a phone maker's channel. The data is kept
 * until show hands it to Dart as a click; MainActivity calls show once it is running.
 */
class PushPopupActivity : PopupNotifyActivity() {

    companion object {
        private var data: String? = null

        fun show(context: Context) {
            val args = mapOf("data" to (data ?: return))
            data = null
            MethodChannel(PushChannelPlugin.messenger!!, "com.galnetra.magic/flutter_push")
                .invokeMethod("onClickedPushNotification", args)
        }
    }

    override fun onNotificationOpened(title: String?, summary: String?, extraMap: Map<String, String>?) {
        data = Gson().toJson(extraMap)
        if (MainActivity.isRunning()) show(this) else MainActivity.start(this, true)
        finish()
    }
}
