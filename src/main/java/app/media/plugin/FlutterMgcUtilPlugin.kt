/*
 * Bridges a Flutter app to Android services over one method channel and one event channel: soft
 * keyboard control, log forwarding, native page launching, calendar reminders, APK installs, media
 * metadata lookup and saving files into the shared media store. onAttachedToEngine stores the
 * application context in the static appContext and registers this object as the method handler,
 * and the activity callbacks keep activityBinding current for the keyboard and install calls.
 * getMusicList replies at once and later delivers its JSON on the event channel, through the sink
 * saved in onListen, so Dart has to listen before it asks. Saves branch on fileType, and on newer
 * SDK levels they insert a MediaStore row, stream the file's bytes into it and then set IS_PENDING
 * to 0.
 */
package app.media.plugin

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import androidx.annotation.RequiresApi
import com.google.gson.Gson
import com.galnetra.flutter_mgc_util.model.MusicInfo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/** FlutterMgcUtilPlugin */
@Suppress("PrivateApi")
class FlutterMgcUtilPlugin : FlutterPlugin, MethodCallHandler,
    ActivityAware {

    /**
     * Tag passed to every Logger call made by writeLog.
     */
    val TAG = "MAGIC_APP"

    /**
     * Non-null only while an activity is attached; keyboard and install calls read the activity
     * through it, so between detach and reattach they receive a null activity or view.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Besides installing, this object holds the file and appId that the activity result listener
     * reads back when retrying an install.
     */
    private lateinit var installApk: InstallApk
    private var mChannel: MethodChannel? = null
    /**
     * Stays null until Dart listens on the event channel; music list results sent before that go
     * through eventSink?.success and are dropped.
     */
    private var eventSink: EventSink? = null


    /**
     * Only the application context is kept, so the channels work before any activity attaches.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        val context = flutterPluginBinding.applicationContext
        val binaryMessenger = flutterPluginBinding.binaryMessenger
        setupChannels(context, binaryMessenger)
    }

    /**
     * After this, appContext is null, and any handler path that reads it with !! throws.
     */
    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPluginBinding) {
        appContext = null
        mChannel?.setMethodCallHandler(null)
        mChannel = null
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @Throws(IOException::class)
    override fun onMethodCall(
        call: MethodCall,
        result: Result
    ) {
        // Each branch replies through result exactly once; method names not listed fall to
        // notImplemented.
        when (call.method) {
            "showKeyboard" -> {
                // peekDecorView returns null when the window's decor has not been created yet, and
                // that null view is passed on to showSoftInput as is.
                val imm =
                    appContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                val view = activityBinding?.activity?.window?.peekDecorView()
                imm.showSoftInput(view, 0)
                result.success(null)
            }

            "hideKeyboard" -> {
                // Unlike showKeyboard, this path checks the view first, because
                // hideSoftInputFromWindow needs its window token.
                val imm =
                    appContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                val view = activityBinding?.activity?.window?.peekDecorView()
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
                result.success(null)
            }

            "notifyHostChanged" -> {
            }
            "notifyCookieChanged" -> {
            }
            "flutterLog" -> {
                // The key is spelled "levle" here, so the Dart side must send that exact key for
                // the level to arrive.
                val level = call.argument<String>("levle")
                val msg = call.argument<String>("msg")
                // The log is written only when both msg and level are present, while the reply is
                // true either way.
                msg?.let {
                    level?.let {
                        // writeLog ignores any level string it does not match, so such messages
                        // are dropped even though the reply is still true.
                        writeLog(level, msg)
                    }
                }
                result.success(true)
            }
            "pushToNativePage" -> {
                // A missing key and an empty value produce the same error code and message.
                if (call.hasArgument("pageUrl")) {
                    val pageUrl = call.argument<String>("pageUrl")
                    if (!TextUtils.isEmpty(pageUrl)) {
                        // When no factory is registered for pageUrl, nothing opens and the reply
                        // is still "success"; when one is, "args" must be present because of the
                        // !! on it.
                        val registry = NativePage.pageRegistry;
                        val factory = registry[pageUrl]
                        factory?.invoke(appContext!!, call.argument<HashMap<String, Any>>("args")!!)
                        result.success("success")
                    } else result.error("pageUrl", "pageUrl must not empty", null)
                } else result.error("pageUrl", "pageUrl must not empty", null)
            }
            "saveToPhotoAlbumWithPath" -> {
                saveToPhotoAlbumWithPath(call, result)
            }
            "subscribeLive" -> {
                handlerSubscribeLive(call, result)
            }
            "deleteSubscribeLive" -> {
                handlerDeleteSubscribeLive(call, result)
            }
            "installApk" -> {
                // Both arguments are passed on unchecked and may be null; the activity is null
                // when none is attached.
                val filePath = call.argument<String>("filePath")
                val appId = call.argument<String>("appId")
                try {
                    installApk.install(activityBinding?.activity, filePath, appId)
                    result.success("Success")
                } catch (e: Throwable) {
                    // The error code is the exception's simple class name, for example
                    // UninitializedPropertyAccessException when installApk has not been set yet.
                    result.error(e.javaClass.getSimpleName(), e.message, null)
                    return
                }
            }
            "getMusicList" -> {
                handlerGetMusicList(call, result)
            }
            "getMediaInfo" -> {
                // mediaPath is required; a missing isVideo flag defaults to true, so the video
                // branch runs.
                val mediaPath = call.argument<String>("mediaPath")!!
                val isVideo = call.argument<Boolean>("isVideo") ?: true

                if (!isVideo){
                    var rotation = 0

                    // Only the three pure rotations map to degrees; normal, mirrored or transposed
                    // orientations leave rotation at 0.
                    val exif = ExifInterface(mediaPath)

                    when (exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
                        ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
                        ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
                    }

                    // inJustDecodeBounds makes decodeFile read only the header: it returns no
                    // bitmap and fills outWidth and outHeight.
                    val imgOptions = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                    }

                    BitmapFactory.decodeFile(mediaPath, imgOptions)

                    // Width and height are the stored pixel sizes, not swapped for rotation; the
                    // caller applies "rotation" itself.
                    result.success(
                        hashMapOf(
                            "height" to imgOptions.outHeight,
                            "width" to imgOptions.outWidth,
                            "rotation" to rotation
                        )
                    )
                } else {
                    // These defaults are returned unchanged when the file has no track whose MIME
                    // type starts with "video/".
                    var duration = 0.0
                    var width = 0
                    var height = 0
                    var fps = 0
                    var rotation = 0
                    val media = MediaExtractor()
                    try {
                        media.setDataSource(mediaPath)
                        val trackCount = media.trackCount
                        // Each video track overwrites the values, so with several video tracks the
                        // last one wins.
                        for (index in 0 until trackCount) {
                            val mediaFormat = media.getTrackFormat(index)
                            if (mediaFormat.getString(MediaFormat.KEY_MIME)
                                    ?.startsWith("video/") == true
                            ) {
                                // KEY_DURATION is in microseconds, so dividing by 1000.0 gives
                                // milliseconds: 5,000,000 becomes 5000.0, sent as 5000 after
                                // toInt().
                                duration = mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000.0
                                width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH)
                                height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT)
                                // Rotation and frame rate are optional in a track format, so they
                                // are read only when present and otherwise stay 0.
                                if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                                    rotation = mediaFormat.getInteger(MediaFormat.KEY_ROTATION)
                                }
                                if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                    fps = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
                                }
                            }
                        }
                    } finally {
                        // The native extractor is released even if setDataSource or a format read
                        // throws; that exception then leaves onMethodCall without a reply.
                        media.release()
                    }

                    result.success(
                        hashMapOf(
                            "height" to height,
                            "width" to width,
                            "rotation" to rotation,
                            "duration" to duration.toInt(),
                            "fps" to fps
                        )
                    )
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // installApk is lateinit and is set only here, on the first attach, so that an install
        // waiting on the settings screen survives a re-attach. An "installApk" call made before an
        // activity attaches throws, and the catch below turns that into result.error.
        if (!::installApk.isInitialized) installApk = InstallApk()
        // A new listener is added to each binding this method receives. It acts only on RESULT_OK
        // with request code 1234, retrying the install with the file and appId saved in
        // installApk, and returns true to mark the result as handled; any other result is passed
        // on.
        binding.addActivityResultListener { requestCode, resultCode, intent ->
            if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
                installApk.installFile(binding.activity, installApk.file, installApk.appId)
                return@addActivityResultListener true
            }
            false
        }
    }

    /**
     * A configuration change is handled as a full detach, and the reattach below runs the attach
     * path again, so the new binding also gets the listener.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    private fun handlerDeleteSubscribeLive(
        call: MethodCall,
        result: Result
    ) {
        // eventId arrives as a string and is parsed to Long; a non-numeric value throws
        // NumberFormatException, while a missing value replies false.
        val eventID = call.argument<String>("eventId")?.toLong()
        if (eventID != null) {
            CalendarUtil.deleteCalendar(appContext, eventID)
            result.success(true)
        } else {
            result.success(false)
        }
    }

    fun handlerSubscribeLive(
        call: MethodCall,
        result: Result
    ) {
        // Only a positive liveStartTime adds an event, and then liveEndTime and previousMinutes
        // must both be present because of the !!. The reply is the returned event id as a string,
        // or false.
        val liveStartTime = call.argument<Long?>("liveStartTime")
        val liveEndTime = call.argument<Long?>("liveEndTime")
        val liveTitle = call.argument<String?>("liveTitle")
        val liveDescription = call.argument<String?>("liveDescription")
        val previousMinutes = call.argument<Int?>("previousMinutes")
        if (liveStartTime != null && liveStartTime > 0) {
            val calendarEventID = CalendarUtil.addEvent(
                appContext,
                liveTitle,
                liveDescription,
                liveStartTime,
                liveEndTime!!,
                previousMinutes!!
            )
            result.success(calendarEventID.toString())
        } else {
            result.success(false)
        }
    }

    private fun writeLog(
        level: String,
        msg: String
    ) {
        // Levels are matched exactly and case-sensitively; for example "Info" matches nothing and
        // logs nothing.
        when (level) {
            "info" -> Logger.info(TAG, msg)
            "debug" -> Logger.debug(TAG, msg)
            "error" -> Logger.error(TAG, msg)
            "warn" -> Logger.warn(TAG, msg)
            "verbose" -> Logger.verbose(TAG, msg)
        }
    }

    private fun handlerGetMusicList(
        call: MethodCall,
        result: Result
    ) {
        // The method reply is true before any work starts; the list itself arrives later as an
        // event.
        result.success(true)
        // The query runs on a plain background thread, and the result is posted to the main looper
        // because the event sink is called from the platform thread.
        Thread {
            val list: List<MusicInfo>? =
                NativeMusicUtil.Companion().getMusicList(appContext!!)

            // A null list is sent as an empty string, not "[]", so the Dart side has to handle
            // both forms.
            var musicListStr = ""
            if (list != null) {
                musicListStr = Gson().toJson(list)
            }

            Handler(Looper.getMainLooper())
                .post { eventSink?.success(musicListStr) }
        }.start()
    }

    /**
     * One path is scanned with no MIME type. The callback's uri is null when the scan did not
     * produce an entry; a scan-file broadcast is then sent with the file URI, and otherwise with
     * the returned content URI.
     */
    private fun notifyMediaScan(targetFile: File) {
        MediaScannerConnection.scanFile(
            appContext, arrayOf(
                targetFile.absolutePath
            ), null
        ) { _, uri ->
            if (uri == null) {
                appContext?.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(targetFile)
                    )
                )
            } else {
                appContext?.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        uri
                    )
                )
            }
        }
    }

    private fun setupChannels(
        context: Context,
        binaryMessenger: BinaryMessenger
    ) {
        // appContext is set before the handler is registered, so calls arriving on the channel can
        // already use it; expired logs are purged on every engine attach.
        appContext = context
        Logger.deleteExpiredLogs()
        mChannel = MethodChannel(binaryMessenger, "com.galnetra.magic/flutter_mgc_util")
        mChannel?.setMethodCallHandler(this)
        // Only getMusicList sends events on this channel.
        val channel = EventChannel(binaryMessenger, "com.galnetra.magic/flutter_mgc_util/eventChannel")
        channel.setStreamHandler(object : StreamHandler {
            override fun onListen(o: Any?, eventSink: EventSink?) {
                this@FlutterMgcUtilPlugin.eventSink = eventSink
            }

            override fun onCancel(o: Any?) {}
        })
    }

    private fun saveAudioToAlbumWithPath(call: MethodCall, result: Result) {
        val filePath = call.argument<String>("filePath")!!

        val audioFile = File(filePath)

        if (audioFile.exists()) {
            val values = ContentValues()
            // DATE_MODIFIED and DATE_ADDED are stored in seconds, so 1,700,000,000,123 ms becomes
            // 1,700,000,000.
            val current = System.currentTimeMillis()
            values.put(MediaStore.MediaColumns.TITLE, audioFile.name)
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, audioFile.name)
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, current / 1000)
            values.put(MediaStore.MediaColumns.DATE_ADDED, current / 1000)
            values.put(MediaStore.MediaColumns.DATA, audioFile.absolutePath)
            values.put(MediaStore.MediaColumns.SIZE, audioFile.length())
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")

            // Dart may send the duration as either an Int or a Long, hence Number. A missing or 0
            // value makes MediaPlayer probe the file; an IOException there leaves 0, and then no
            // DURATION column is written.
            var durationMs = call.argument<Number?>("duration")?.toLong() ?: 0L

            if (durationMs == 0L) {
                val player = MediaPlayer()
                try {
                    player.setDataSource(filePath)
                    player.prepare()
                    durationMs = player.duration.toLong()
                } catch (ignored: IOException) {
                } finally {
                    player.release()
                }
            }

            if (durationMs > 0L) {
                values.put(MediaStore.MediaColumns.DURATION, durationMs)
            }

            // The row is inserted first; on SDK R and above the file's bytes are then streamed
            // into that row.
            val uri =
                appContext?.contentResolver?.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                try {
                    // The copy goes in 8 KB chunks and ends when read returns -1; any exception in
                    // it is answered with an error and the method returns before the scan.
                    val pfd =
                        appContext?.contentResolver?.openFileDescriptor(uri!!, "w")
                    val output = FileOutputStream(pfd!!.fileDescriptor)
                    val imageInput = FileInputStream(audioFile)
                    val buf = ByteArray(8192)
                    var len: Int
                    while ((imageInput.read(buf).also { len = it }) > 0) {
                        output.write(buf, 0, len)
                    }
                    output.close()
                    imageInput.close()
                    pfd.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(e.javaClass.getSimpleName(), e.message, null)
                    return
                }
                // values is cleared first, so the update sends only IS_PENDING = 0.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                appContext?.contentResolver?.update(uri!!, values, null, null)
            }
        }
        // The scan and success(1) run whether or not the file existed, unless the copy threw.
        notifyMediaScan(audioFile)
        result.success(1)
    }

    private fun saveImageToAlbumWithPath(call: MethodCall, result: Result) {
        val filePath = call.argument<String>("filePath")!!

        val imageFile = File(filePath)

        if (imageFile.exists()) {
            // Strictly greater than R here, while the audio and video paths use >= R; on R itself
            // the image goes through insertImage.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFile.name)
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*")
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                values.put(
                    MediaStore.MediaColumns.DATE_MODIFIED,
                    System.currentTimeMillis() / 1000
                )
                // A row is inserted first and its URI is opened as an output stream for the copy.
                val uri = appContext?.contentResolver?.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                )
                // The copy uses the same 8 KB loop as the other saves; any exception is answered
                // with the class name as the error code.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                try {
                    val output = appContext?.contentResolver?.openOutputStream(uri!!)!!
                    val imageInput =
                        FileInputStream(imageFile)
                    val buf = ByteArray(8192)
                    var len: Int
                    while ((imageInput.read(buf).also { len = it }) > 0) {
                        output.write(buf, 0, len)
                    }
                    output.close()
                    imageInput.close()

                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(e.javaClass.getSimpleName(), e.message, null)
                    return
                }
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                appContext?.contentResolver?.update(uri!!, values, null, null)
            } else {
                try {
                    // insertImage copies the file into the Images collection itself; a
                    // FileNotFoundException is only printed, and the reply is still 1.
                    MediaStore.Images.Media.insertImage(
                        appContext?.contentResolver,
                        imageFile.absolutePath,
                        imageFile.name,
                        null
                    )
                } catch (exception: FileNotFoundException) {
                    exception.printStackTrace()
                }
            }
        }
        // The reply is 1 even when the file is missing; a copy that throws is answered with an error.
        result.success(1)
    }

    private fun saveToPhotoAlbumWithPath(call: MethodCall, result: Result) {
        // The audio and video handlers run their copy on the calling thread, so large files block
        // it until the copy ends.
        val fileType = call.argument<String>("fileType")
        fileType?.let {
            // A null or unrecognised fileType is answered with an error.
            when (fileType) {
                "image" -> saveImageToAlbumWithPath(call, result)
                "audio" -> saveAudioToAlbumWithPath(call, result)
                "video" -> saveVideoToAlbumWithPath(call, result)
                else -> result.error("fileType", "unsupported fileType: $fileType", null)
            }
        } ?: result.error("fileType", "fileType must not empty", null)
    }

    private fun saveVideoToAlbumWithPath(call: MethodCall, result: Result) {
        val filePath = call.argument<String>("filePath")!!
        // Width and height default to 0. They are replaced by the MediaPlayer values only when no
        // duration was given, since the probe runs only then.
        var videoWidth = call.argument<Int?>("videoWidth") ?: 0
        var videoHeight = call.argument<Int?>("videoHeight") ?: 0
        var durationMs = call.argument<Number?>("duration")?.toLong() ?: 0L

        val videoFile = File(filePath)

        if (videoFile.exists()) {
            val values = ContentValues()
            val current = System.currentTimeMillis()
            values.put(MediaStore.MediaColumns.TITLE, videoFile.name)
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.name)
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, current / 1000)
            values.put(MediaStore.MediaColumns.DATE_ADDED, current / 1000)
            values.put(MediaStore.MediaColumns.DATA, videoFile.absolutePath)
            values.put(MediaStore.MediaColumns.SIZE, videoFile.length())
            values.put(MediaStore.MediaColumns.DATE_TAKEN, current)

            // One probe fills duration, width and height together; an IOException leaves all three
            // at their argument values.
            if (durationMs == 0L) {
                val player = MediaPlayer()
                try {
                    player.setDataSource(filePath)
                    player.prepare()
                    durationMs = player.duration.toLong()
                    videoWidth = player.videoWidth
                    videoHeight = player.videoHeight
                } catch (ignored: IOException) {
                } finally {
                    player.release()
                }
            }

            if (durationMs > 0L) {
                values.put(MediaStore.MediaColumns.DURATION, durationMs)
            }

            // Width and height are written even when they are 0, unlike DURATION, which needs a
            // positive value.
            values.put(MediaStore.MediaColumns.WIDTH, videoWidth)
            values.put(MediaStore.MediaColumns.HEIGHT, videoHeight)

            // On SDK R and above the target becomes the primary external volume and the file is
            // placed under Movies/Folder.
            var EXTERNAL_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies" + File.separator + "Folder")
                EXTERNAL_CONTENT_URI = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            // The MIME type is fixed to video/mp4 whatever the file's actual format.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            val uri = appContext?.contentResolver?.insert(EXTERNAL_CONTENT_URI, values)

            // Same pending copy as the audio path: open the row for writing, stream 8 KB chunks,
            // then an update that sends only IS_PENDING = 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                try {
                    val pfd =
                        appContext?.contentResolver?.openFileDescriptor(uri!!, "w")
                    val output = FileOutputStream(pfd?.fileDescriptor!!)
                    val imageInput = FileInputStream(videoFile)
                    val buf = ByteArray(8192)
                    var len: Int
                    while ((imageInput.read(buf).also { len = it }) > 0) {
                        output.write(buf, 0, len)
                    }
                    output.close()
                    imageInput.close()
                    pfd.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error(e.javaClass.getSimpleName(), e.message, null)
                    return
                }
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                appContext?.contentResolver?.update(uri!!, values, null, null)
            }
        }
        // The reply is 1 also when the file does not exist; this path sends no media scan, unlike
        // the audio one.
        result.success(1)
    }

    companion object {
        /**
         * Shared by every plugin instance in the process: each engine attach overwrites it and
         * each detach clears it, so with several engines the most recent call decides its value.
         */
        var appContext: Context? = null
    }
}
