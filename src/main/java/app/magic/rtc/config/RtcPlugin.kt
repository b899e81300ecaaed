/*
 * Bridges a Flutter Dart side to an AliRtcEngine video-call engine on Android. Dart calls arrive
 * on one method channel and are dispatched by name in onMethodCall to engine operations. Engine
 * and telephony events go back to Dart as named calls with small maps on a second channel. All
 * handlers share one nullable engine: every call uses rtcEngine?., so anything sent before
 * createEngine, or after a release, does nothing and still replies with success. Engine callbacks
 * are posted to the main looper before they touch the channel, and video views are looked up in
 * SophonViewRegistry.
 */
package app.magic.rtc.config

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.annotation.NonNull
import app.magic.rtc.view.SophonViewFactory
import app.magic.rtc.view.SophonViewRegistry
import com.alivc.rtc.AliRtcAuthInfo
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngineEventListener
import com.alivc.rtc.AliRtcEngineNotify
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread

class RtcPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Receives calls from Dart. recallChannel below never gets a handler; it is only used to push
     * events to Dart.
     */
    private lateinit var channel : MethodChannel
    private lateinit var recallChannel : MethodChannel


    /**
     * Null until createEngine runs, and again after releaseEngine or detach.
     */
    private var rtcEngine : AliRtcEngine? = null
    /**
     * Holds the most recent release thread so createEngine can join it before building a new
     * engine.
     */
    private var releasing : Thread? = null
    private var context : Context? = null
    private lateinit var binding : FlutterPlugin.FlutterPluginBinding
    private lateinit var phoneStateListener : PhoneStateListener


    /**
     * Bound to the main looper, so every runnable posted through runOnUiThread runs on the Android
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Maps a user id to true after that user's online notification, until the first
     * track-available notification for them sets it back to false. This lets the first track
     * report after joining go out as remoteUserOnline and later ones as remoteUserTrackChange.
     */
    private var remoteUserOnlineMap = mutableMapOf<String, Boolean>()

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.galnetra.magic/rtc")
        recallChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.galnetra.magic/rtc_recall")

        channel.setMethodCallHandler(this)


        binding = flutterPluginBinding
        context = flutterPluginBinding.applicationContext

        // Dart creates native views under this view type. The factory's views are then looked up
        // through SophonViewRegistry when local and remote canvases are built.
        flutterPluginBinding.platformViewRegistry.registerViewFactory("rtc_surface_view", SophonViewFactory())


        // Forwards phone call state to Dart as a number: ringing is 1, off-hook is 2, idle is 3.
        // Other states send nothing.
        phoneStateListener = object : PhoneStateListener(){
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                when (state) {
                    TelephonyManager.CALL_STATE_RINGING -> recallChannel.invokeMethod("telephoneCall", mapOf(
                        "callState" to 1
                    ))
                    TelephonyManager.CALL_STATE_OFFHOOK -> recallChannel.invokeMethod("telephoneCall", mapOf(
                        "callState" to 2
                    ))
                    TelephonyManager.CALL_STATE_IDLE -> recallChannel.invokeMethod("telephoneCall", mapOf(
                        "callState" to 3
                    ))
                }
                super.onCallStateChanged(state, phoneNumber)
            }
        }

        // Uses the application context stored just above. The same listener object must be kept so
        // that onDetachedFromEngine can unregister it.
        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Passing LISTEN_NONE with the same listener instance stops call-state callbacks.
        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)

        channel.setMethodCallHandler(null)
        rtcEngine?.destroy()
        rtcEngine = null
        context = null
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        when {
            call.method == "createEngine" -> {
                // Set on the engine class before the instance is obtained in createEngine.
                AliRtcEngine.setH5CompatibleMode(1)
                createEngine()
                result.success(null)
            }

            call.method == "releaseEngine" -> {
                // destroy runs on a worker thread and the result is sent without waiting, so the
                // engine may still exist when Dart gets the reply; createEngine waits for it.
                releasing = thread{
                    rtcEngine?.destroy()
                    rtcEngine = null
                    remoteUserOnlineMap.clear()
                }
                result.success(null)
                return
            }

            call.method == "joinChannel" -> {
                val appid = call.argument<String>("appid")
                val nonce = call.argument<String>("nonce")
                val gslb = call.argument<String>("gslb")
                // A missing timestamp becomes 0. The other auth fields are passed through as
                // given, including null.
                val timestamp = call.argument<Int>("timestamp") ?: 0
                val token = call.argument<String>("token")
                val channelID = call.argument<String>("conferenceId")
                val userID = call.argument<String>("userId")
                val userName = call.argument<String>("userName")
                val authInfo = AliRtcAuthInfo()
                authInfo.appId =  appid //应用ID
                authInfo.nonce = nonce//随机字符串
                // The single server address is wrapped in a one-element array.
                authInfo.gslb = arrayOf(gslb)//RTC服务端地址
                authInfo.timestamp = timestamp//时间戳
                authInfo.token = token//鉴权token
                authInfo.channelId = channelID //频道id
                authInfo.userId = userID //用户id
                // Dart learns the outcome later through onJoinChannelResult, which sends
                // joinChannelSuccess or joinChannelFailed. The success below only means the
                // request was handed to the engine.
                rtcEngine?.joinChannel(authInfo, userName)
                result.success(null)
            }

            call.method == "leaveChannel" ->{
                rtcEngine?.leaveChannel()
                result.success(null)
            }

            call.method == "publishLocalVideoStream" -> {
                // A missing flag defaults to publishing, while the other boolean arguments in this
                // handler default to false.
                val enable = call.argument<Boolean>("enable") ?: true
                rtcEngine?.publishLocalVideoStream(enable)
                result.success(null)
            }

            call.method == "muteLocalMic" -> {
                val mute = call.argument<Boolean>("mute") ?: false
                rtcEngine?.muteLocalMic(mute, AliRtcEngine.AliRtcMuteLocalAudioMode.AliRtcMuteAudioModeDefault)
                result.success(null)
            }


            call.method == "setBeautyEffect" -> {
                val effectEnable = call.argument<Boolean>("effectEnable") ?: false
                val whiteningLevel = call.argument<Double>("whiteningLevel")
                val smoothnessLevel = call.argument<Double>("smoothnessLevel")
                // Both level arguments must be present whenever an engine exists. Dart's Double
                // values are narrowed to Float for the config.
                rtcEngine?.let {
                    val beautyConfig = AliRtcEngine.AliRtcBeautyConfig()
                    beautyConfig.smoothnessLevel = smoothnessLevel!!.toFloat()
                    beautyConfig.whiteningLevel = whiteningLevel!!.toFloat()
                    it.setBeautyEffect(effectEnable, beautyConfig)
                }
                result.success(null)
            }

            call.method == "setCameraAutoFocusFaceModeEnabled" -> {
                val enable = call.argument<Boolean>("enable") ?: false
                rtcEngine?.setCameraAutoFocusFaceModeEnabled(enable)
                result.success(null)
            }

            call.method == "isInCall" -> {
                // Replies with null rather than false when no engine exists.
                val isInCall = rtcEngine?.isInCall
                result.success(isInCall)
                return
            }

            call.method == "switchCamera" -> {
                rtcEngine?.switchCamera()
                result.success(null)
            }

            call.method == "startLocalPreview" -> { //预览
                rtcEngine?.let {
                    val videoEncoderConfiguration = AliRtcEngine.AliRtcVideoEncoderConfiguration().apply {
                        // The encoder size is reset to a fixed 1024x768 every time preview starts,
                        // before the local view is attached.
                        dimensions = AliRtcEngine.AliRtcVideoDimensions(1024, 768)
                    }
                    it.setVideoEncoderConfiguration(videoEncoderConfiguration) //视频编码参数
                }

                val aliRtcVideoCanvas = AliRtcEngine.AliRtcVideoCanvas()
                // Takes whichever view the registry reports as current at this moment, so the Dart
                // platform view must already exist when this call is made.
                aliRtcVideoCanvas.view = SophonViewRegistry.INSTANCE.getCurrentView()
                aliRtcVideoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
                rtcEngine?.setLocalViewConfig(aliRtcVideoCanvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera)
                
                // Preview failures are printed and swallowed, and Dart still receives success.
                try {
                    rtcEngine?.startPreview()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                result.success(null)
            }

            call.method == "stopLocalPreview" -> {
                try {
                    rtcEngine?.stopPreview()
                } catch (e: Exception ) {
                    e.printStackTrace()
                }
                result.success(null)
            }

            call.method == "subscribeRemoteUser" -> {
                // A missing user id becomes an empty string and is passed to the engine as is.
                val userId = call.argument<String>("userId") ?: ""
                // Turns off automatic pulling of all remote streams first, so that only the user
                // named here gets audio and camera video.
                rtcEngine?.setDefaultSubscribeAllRemoteAudioStreams(false)//所有订阅的音频不会主动拉流
                rtcEngine?.setDefaultSubscribeAllRemoteVideoStreams(false)//所有订阅到的视频不会主动拉流
                rtcEngine?.subscribeRemoteAudioStream(userId, true)//订阅指定音频流
                rtcEngine?.subscribeRemoteVideoStream(userId,
                    AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera,
                    true)//订阅指定视频流
                result.success(null)
            }

            call.method == "startRemotePreview" -> { //远端预览
                val userId = call.argument<String>("userId") ?: ""
                // Both track numbers default to 0. The video number is converted by the engine's
                // own lookup, and the audio number by audioTrackFromValue.
                val videoTrack = call.argument<Int>("videoTrack") ?: 0
                val audioTrack = call.argument<Int>("audioTrack") ?: 0
                renderRemoteView(
                    userId,
                    audioTrackFromValue(audioTrack),
                    AliRtcEngine.AliRtcVideoTrack.getAliRtcVideoTrack(videoTrack)
                )
                result.success(null)
            }

            call.method == "onlineRemoteUsers" -> {
                // Replies with null when no engine exists; otherwise it sends a list of the online
                // remote user ids.
                val usersIds = rtcEngine?.onlineRemoteUsers?.toList()
                result.success(usersIds)
            }

            else -> result.notImplemented()
        }

    }

    /**
     * Method channel calls must be made on the platform thread, so every engine callback below
     * routes its channel call through this.
     */
    fun runOnUiThread(action: Runnable) {
        mainHandler.post(action)
    }

    /**
     * Uses the stored application context, which is null after detach.
     */
    fun showToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    /**
     * The order matters. Joining the release thread first stops that thread's destroy and null
     * assignment from running after the new engine is stored. Any engine still held is destroyed
     * before a new one is fetched, and the online map is cleared so state from an earlier session
     * cannot decide online-versus-change events.
     */
    private fun createEngine() {
        releasing?.join()
        rtcEngine?.destroy()
        remoteUserOnlineMap.clear()

        rtcEngine = AliRtcEngine.getInstance(context)

        rtcEngine?.setRtcEngineEventListener(object : AliRtcEngineEventListener(){

            // Quality enums are sent as their integer values; a null enum becomes null in the map.
            override fun onNetworkQualityChanged(userId: String?, upQuality: AliRtcEngine.AliRtcNetworkQuality?, downQuality: AliRtcEngine.AliRtcNetworkQuality?) {
                runOnUiThread(Runnable { notifyNetworkQuality(this@RtcPlugin, userId, upQuality, downQuality) })
            }

            // Connection status changes are not forwarded to Dart.
            override fun onConnectionStatusChange(status: AliRtcEngine.AliRtcConnectionStatus?, reason: AliRtcEngine.AliRtcConnectionStatusChangeReason?) {
                super.onConnectionStatusChange(status, reason)
            }

            override fun onJoinChannelResult(result: Int, channel: String, elapsed: Int) {
                runOnUiThread {
                    notifyJoinResult(result, this@RtcPlugin, channel)
                }
            }

            override fun onConnectionLost() {
                runOnUiThread { notifyConnectionLost(this@RtcPlugin) }
                super.onConnectionLost()
            }

            override fun onConnectionRecovery() {
                runOnUiThread { notifyConnectionRecovery(this@RtcPlugin) }
                super.onConnectionRecovery()
            }

            // A result of 0 is reported as success, and any other code as failure. Only the
            // channel name is sent, not the code itself.
            private fun notifyJoinResult(result: Int, rtcPlugin: RtcPlugin, channel: String) {
                if (result == 0) {
                    rtcPlugin.recallChannel.invokeMethod("joinChannelSuccess", mapOf("channel" to channel))//加入成功
                } else {
                    rtcPlugin.recallChannel.invokeMethod("joinChannelFailed", mapOf("channel" to channel))//失败
                }
            }

            private fun notifyNetworkQuality(rtcPlugin: RtcPlugin, userId: String?, upQuality: AliRtcEngine.AliRtcNetworkQuality?, downQuality: AliRtcEngine.AliRtcNetworkQuality?) {
                rtcPlugin.recallChannel.invokeMethod("networkQualityChange", mapOf(
                    "userId" to userId,
                    "upQuality" to upQuality?.value,
                    "downQuality" to downQuality?.value
                ))
            }

            private fun notifyConnectionLost(rtcPlugin: RtcPlugin) {
                rtcPlugin.recallChannel.invokeMethod("onConnectionLost", null)
            }

            private fun notifyConnectionRecovery(rtcPlugin: RtcPlugin) {
                rtcPlugin.recallChannel.invokeMethod("onConnectionRecovery", null)
            }

        })

        rtcEngine?.setRtcEngineNotify(object : AliRtcEngineNotify(){ //回调


            // The engine's reason code is forwarded unchanged as an integer.
            override fun onBye(reason: Int) {
                runOnUiThread { notifyBye(this@RtcPlugin, reason) }
            }

            // This only records the user; no event goes to Dart until a track-available
            // notification follows.
            override fun onRemoteUserOnLineNotify(userId: String?, elapsed: Int) {
                remoteUserOnlineMap[userId!!] = true
            }

            // Only the user id is forwarded; the track, size and elapsed time are dropped.
            override fun onFirstRemoteVideoFrameDrawn(userId: String?, track: AliRtcEngine.AliRtcVideoTrack?, width: Int, height: Int, elapsed: Int) {
                runOnUiThread { notifyFirstRemoteFrame(this@RtcPlugin, userId) }
            }


            override fun onRemoteUserOffLineNotify(userId: String?, offLineReason: AliRtcEngine.AliRtcUserOfflineReason) {
                runOnUiThread { notifyRemoteUserOffline(this@RtcPlugin, userId, offLineReason) }
            }

            // Example: user "a" comes online, so the map holds a=true. The first track report sees
            // true and sends remoteUserOnline. The line below then sets a=false, so later reports
            // for "a" send remoteUserTrackChange. A user with no online notice goes straight to
            // remoteUserTrackChange.
            override fun onRemoteTrackAvailableNotify( userId: String?, audioTrack: AliRtcEngine.AliRtcAudioTrack?, videoTrack: AliRtcEngine.AliRtcVideoTrack?) {
                val isTrackOnline = remoteUserOnlineMap[userId!!] ?: false
                if (isTrackOnline) { //是否在线
                    runOnUiThread { notifyRemoteUserOnline(this@RtcPlugin, userId, videoTrack, audioTrack) }
                } else {
                    runOnUiThread { notifyRemoteTrackChange(this@RtcPlugin, userId, videoTrack, audioTrack) }
                }
                // Reset after every report, so only one remoteUserOnline follows each online
                // notification.
                remoteUserOnlineMap[userId] = false
            }

            // The engine's integer reason is sent under the key reason.
            private fun notifyBye(rtcPlugin: RtcPlugin, offLineReason: Int) {
                rtcPlugin.recallChannel.invokeMethod("bye", mapOf(
                    "reason" to offLineReason
                ))
            }

            private fun notifyRemoteTrackChange(rtcPlugin: RtcPlugin, userId: String?, videoTrack: AliRtcEngine.AliRtcVideoTrack?, audioTrack: AliRtcEngine.AliRtcAudioTrack?) {
                rtcPlugin.recallChannel.invokeMethod("remoteUserTrackChange", mapOf(
                    "userId" to userId,
                    "videoTrack" to videoTrack?.value,
                    "audioTrack" to audioTrack?.value
                ))
            }

            private fun notifyFirstRemoteFrame(rtcPlugin: RtcPlugin, userId: String?) {
                rtcPlugin.recallChannel.invokeMethod("onFirstRemoteFrameDrawn", mapOf(
                    "userId" to userId
                ))
            }

            // The offline reason is sent as its integer value.
            private fun notifyRemoteUserOffline(rtcPlugin: RtcPlugin, userId: String?, offLineReason: AliRtcEngine.AliRtcUserOfflineReason) {
                rtcPlugin.recallChannel.invokeMethod("remoteUserOffline", mapOf(
                    "userId" to userId,
                    "offLineReason" to offLineReason.value
                ))
            }

            private fun notifyRemoteUserOnline(rtcPlugin: RtcPlugin, userId: String?, videoTrack: AliRtcEngine.AliRtcVideoTrack?, audioTrack: AliRtcEngine.AliRtcAudioTrack?) {
                rtcPlugin.recallChannel.invokeMethod("remoteUserOnline", mapOf(
                    "userId" to userId,
                    "videoTrack" to videoTrack?.value,
                    "audioTrack" to audioTrack?.value
                ))
            }


        })
    }

    /**
     * Defers the view setup to the main thread, where the native views are used.
     */
    private fun renderRemoteView(
        userId: String,
        audioTrack: AliRtcEngine.AliRtcAudioTrack?,
        videoTrack: AliRtcEngine.AliRtcVideoTrack
    ) {
        runOnUiThread {
            updateRemoteDisplay(this, userId, videoTrack)
        }
    }

    /**
     * Does nothing if the engine has no info for this user. Both sets up the camera and screen
     * canvases, a single track sets up only its own canvas, and any other value renders nothing.
     */
    private fun updateRemoteDisplay(rtcPlugin: RtcPlugin, uid: String, vt: AliRtcEngine.AliRtcVideoTrack) {
        val info = rtcPlugin.rtcEngine?.getUserInfo(uid) ?: return

        val cameraCanvas = info.cameraCanvas
        val screenCanvas = info.screenCanvas

        when (vt) {
            AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth -> {
                val cam = createCanvasIfNull(cameraCanvas, uid)
                rtcPlugin.rtcEngine?.setRemoteViewConfig(cam, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera)
                val screen = createCanvasIfNull(screenCanvas, uid)
                rtcPlugin.rtcEngine?.setRemoteViewConfig(screen, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen)
            }
            AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera -> {
                val cam = createCanvasIfNull(cameraCanvas, uid)
                rtcPlugin.rtcEngine?.setRemoteViewConfig(cam, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera)
            }
            AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen -> {
                val screen = createCanvasIfNull(screenCanvas, uid)
                rtcPlugin.rtcEngine?.setRemoteViewConfig(screen, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen)
            }
            else -> {
                //啥也不渲染
            }
        }
    }

    /**
     * Returns the engine's existing canvas when it already has a view. Otherwise it builds a new
     * auto-mode canvas whose view is the registered view for this user. That view is null if the
     * registry has no entry for the user.
     */
    private fun createCanvasIfNull(
        canvas: AliRtcEngine.AliRtcVideoCanvas?,
        userId: String
    ): AliRtcEngine.AliRtcVideoCanvas? {
        return if (canvas?.view == null) {
            val videoCanvas = AliRtcEngine.AliRtcVideoCanvas()
            val surfaceView = SophonViewRegistry.INSTANCE.getViewMap()?.get(userId)
            // Places the surface above the window and above other media surfaces so the remote
            // video is not covered.
            surfaceView?.setZOrderOnTop(true)
            surfaceView?.setZOrderMediaOverlay(true)
            videoCanvas.view = surfaceView
            videoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
            videoCanvas
        } else {
            canvas
        }
    }

    /**
     * Only the microphone track's value maps to AliRtcAudioTrackMic; any other number becomes
     * AliRtcAudioTrackNo.
     */
    private fun audioTrackFromValue(value: Int): AliRtcEngine.AliRtcAudioTrack {
        return if (AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic.value == value) {
            AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic
        } else {
            AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo
        }
    }
}
