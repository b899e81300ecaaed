package app.lordaren

import android.app.Activity
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import io.flutter.plugin.common.MethodChannel

/**
 * Answers the Dart result of one share, on the main thread: "success", "cancel", or an error.
 */
class ShareListener(private val activity: Activity, private val platform: SHARE_MEDIA, private val result: MethodChannel.Result) : UMShareListener {

    override fun onResult(media: SHARE_MEDIA) {
        activity.runOnUiThread { result.success("success") }
    }

    override fun onError(media: SHARE_MEDIA, t: Throwable?) {
        activity.runOnUiThread { result.error("shareError", t?.message, platform.name) }
    }

    override fun onCancel(media: SHARE_MEDIA) {
        activity.runOnUiThread { result.success("cancel") }
    }
}
