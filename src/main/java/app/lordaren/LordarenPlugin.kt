/*
 * Bridges a Flutter method channel to the Umeng social-sharing SDK on Android. onMethodCall
 * handles three methods: "shareInit" configures Umeng and per-platform credentials,
 * "shareToPlatform" either launches a web-card share through shareAction or copies a URL to the
 * clipboard, and "isInstall" reports whether a target app is present. setupChannel stores the
 * application context, and the attach callbacks store the activity. Sharing and install checks
 * read the lateinit activity, so an activity must be attached before those calls. Activity results
 * are forwarded to Umeng.
 */
package app.lordaren

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/** LordarenPlugin */
class LordarenPlugin  : FlutterPlugin, PluginRegistry.ActivityResultListener, MethodChannel.MethodCallHandler, ActivityAware {
    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val instance = LordarenPlugin()
            instance.activity =registrar.activity()!!
            instance.setupChannel(registrar.context().applicationContext, registrar.messenger())
        }
    }

    /**
     * Every result is passed to UMShareAPI for the current activity, and true is returned whatever
     * the request code is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data)
        return true
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Only onRequestPermissionsResult compares against this value.
     */
    private val REQUEST_CODE = 1000

    var channel: MethodChannel? = null
    var mContext: Context? = null
    /**
     * Reading this before onAttachedToActivity or registerWith assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
            setupChannel(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)


    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareInit" -> {
                val appkey = call.argument<String>("umengAppkey")
                val wxAppKey = call.argument<String>("wxAppKey")
                val wxAppSecret = call.argument<String>("wxAppSecret")
                val dingAppKey = call.argument<String>("dingAppKey")
                val qqAppKey = call.argument<String>("qqAppKey")
                val qqAppSecret = call.argument<String>("qqAppSecret")
                // mContext holds the application context from setupChannel, so the cast to
                // Application holds there; if mContext is null, the cast throws.
                UMConfigure.init(mContext as Application, appkey, "channel.example/share", UMConfigure.DEVICE_TYPE_PHONE, null)
                PlatformConfig.setWeixin(wxAppKey, wxAppSecret)
                PlatformConfig.setDing(dingAppKey)
                PlatformConfig.setQQZone(qqAppKey, qqAppSecret);
                PlatformConfig.setQQFileProvider("app.lordaren.fileprovider");
                UMConfigure.setLogEnabled(false)
                UMConfigure.setProcessEvent(true) //支持多进程打点
                result.success("shareInitSuccess")
            }
            "shareToPlatform" -> {
                val platform = call.argument<String>("platform")
                val title = call.argument<String>("title")
                val content = call.argument<String>("content")
                val reqUrl = call.argument<String>("url")
                val imgByte = call.argument<ByteArray>("image")
                // The three share platforms take the same path, and shareAction maps the string to
                // a SHARE_MEDIA value. Any other value is answered with an error whose details
                // carry the platform string.
                when (call.argument<String>("platform")) {
                    "SharePlatformWeChat" -> {
                        shareAction(activity,platform,result, call, reqUrl, title, content, imgByte)
                    }
                    "SharePlatformDingDing" -> {
                        shareAction(activity,platform,result, call, reqUrl, title, content, imgByte)
                    }
                    "SharePlatformQQ" -> {
                        shareAction(activity,platform,result, call, reqUrl, title, content, imgByte)
                    }

                    "SharePlatformCopyUrl" -> {
                        // Only the url argument is copied, and success is reported at once without
                        // waiting for a share callback.
                        copyContent(call.argument<String>("url"))
                        result.success("success")
                    }
                    else -> result.error("shareError", "unknown platform", platform)
                }
            }
            "isInstall" -> {
                val platform = call.argument<String>("platform")
                // An unknown platform string yields false rather than an error.
                val isInstall = when (platform) {
                    "SharePlatformWeChat" -> {
                        UMShareAPI.get(mContext).isInstall(activity, SHARE_MEDIA.WEIXIN)
                    }
                    "SharePlatformDingDing" -> {
                        UMShareAPI.get(mContext).isInstall(activity, SHARE_MEDIA.DINGTALK)
                    }
                    "SharePlatformQQ" -> {
                        UMShareAPI.get(mContext).isInstall(activity, SHARE_MEDIA.QQ)
                    }
                    else -> {
                        false
                    }
                }
                result.success(isInstall)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromActivity() {

    }

    /**
     * messenger!! throws if no messenger is supplied. The channel name must match the one the Dart
     * side opens for its calls to arrive here.
     */
    private fun setupChannel(context: Context?, messenger: BinaryMessenger?) {
        mContext = context
        channel = MethodChannel(messenger!!, "channel.example/share")
        channel!!.setMethodCallHandler(this)
    }
    /**
     * Detaching the handler and clearing channel and mContext stops calls from reaching a plugin
     * whose context has been released.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        UMShareAPI.get(mContext).release()
        mContext=null
        if (channel!=null) {
            channel!!.setMethodCallHandler(null)
        }
        channel=null
    }
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Without this registration, onActivityResult is never called, so Umeng would not receive
        // results from the target app.
        binding.addActivityResultListener(this)
    }


    private fun copyContent(url: String?) {
        // If mContext is null, the safe call yields null and the cast to ClipboardManager throws.
        val cmb = mContext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        //数据
        val clipData = ClipData.newPlainText("", url)
        //把数据集设置（复制）到剪贴板
        cmb.setPrimaryClip(clipData)
    }
    private fun shareAction(activity: Activity?,p: String?,result: MethodChannel.Result, call: MethodCall, reqUrl: String?, title: String?, content: String?, imgByte: ByteArray?) {
        var platform: SHARE_MEDIA? = null
        // Unknown names map to null; onMethodCall passes only the three mapped names, so from
        // there platform is never null.
        platform = when (p) {
            "SharePlatformWeChat" -> {
                SHARE_MEDIA.WEIXIN
            }
            "SharePlatformDingDing" -> {
                SHARE_MEDIA.DINGTALK
            }
            "SharePlatformQQ" -> {
                SHARE_MEDIA.QQ
            }
            else -> {
                null
            }
        }

        val web = UMWeb(reqUrl)
        // The thumbnail uses the supplied image bytes when present and otherwise falls back to the
        // bundled R.drawable.ic_magic resource.
        var umimage = if(imgByte!=null){
            UMImage(mContext, imgByte)
        }else{
            UMImage(mContext, R.drawable.ic_magic)
        }
        web.title = title
        web.description = content
        web.setThumb(umimage)
        ShareAction(activity).withMedia(web)
                .setPlatform(platform)
                .setCallback(
                        if(activity!=null && platform!=null) {
                            // The Dart result is handed to ShareListener only here; shareAction
                            // itself never answers it. From onMethodCall both activity and
                            // platform are non-null, so this branch is the one taken.
                            ShareListener(activity, platform!!, result)
                        }else{
                            null
                        }).share()
    }

    /**
     * This is not an override; it only acts when requestCode equals REQUEST_CODE.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray?) {
        if (requestCode == REQUEST_CODE) {
            // The size check guards against an empty array before index 0 is read; grantResults!!
            // throws if grantResults is null.
            if (grantResults!!.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
        }
    }
}
