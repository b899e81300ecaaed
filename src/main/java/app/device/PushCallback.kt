/*
 * Callback for the cloud push registration started in AppPush.init. Each branch formats a message,
 * and the success branch adds the device id.
 */
package app.device

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory

class PushCallback : CommonCallback {
    override fun onSuccess(response: String?) {
        val message = "register onSuccess: $response" + " deviceId is " + PushServiceFactory.getCloudPushService().deviceId
    }

    override fun onFailed(errCode: String?, errMsg: String?) {
        val message = "register failed: $errCode   $errMsg"
    }
}
