/*
 * Bridges a Flutter method channel to two analytics libraries. onMethodCall dispatches each call
 * by name, checks the required arguments, and forwards the call to Analytics and, for page and
 * event calls, to MobclickAgent as well. Each recognised method replies once: "ok" on success,
 * ERROR_EMPTY_ARGUMENT when a required argument is null or empty, or ERROR_EXCEPTION with the
 * exception message when anything throws. The "init" branch is the only one that initialises
 * Analytics and UMConfigure, so the Dart side calls it first.
 */
package analytics.flutter

import android.app.Application
import android.content.Context
import androidx.annotation.NonNull
import androidx.collection.ArrayMap
import app.analytics.Analytics
import app.analytics.AnalyticsConfig
import app.analytics.util.ActivityLifecycle
import app.analytics.util.DeviceUtils
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import f.l.a.a.i
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

/** FlutterPlugin */
class AnalyticsPlugin : FlutterPlugin, MethodCallHandler {
  /**
   * Set right after construction in both registration paths. The init branch casts it to
   * Application, and reading it before it is assigned throws UninitializedPropertyAccessException.
   */
  lateinit var context: Context

  /**
   * Attaches a newly created plugin instance that holds the application context, so that instance,
   * not the receiver, answers the channel's calls.
   */
  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL)
    AnalyticsPlugin().also {
      it.context = flutterPluginBinding.applicationContext
      channel.setMethodCallHandler(it)
    }
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when (call.method) {
      "init" -> {
        try {
          // A missing key gives false. A key that is present with a null value fails the !!, and
          // the catch reports ERROR_EXCEPTION.
          val printLog = if (call.hasArgument("printLog")) call.argument<Boolean>("printLog")!! else false
          // Analytics is initialised first, with the "logServer" argument passed through even when
          // it is null.
          Analytics.init(
                  context as Application,
                  AnalyticsConfig.Builder()
                          .withServerHost(call.argument("logServer"))
                          .withPrintLog(printLog)
                          .build()
          )

          // Prefer the channel packed into the APK, fall back to the one passed from Dart
          val channel = i.b(context)
          UMConfigure.init(context as Application,
                  call.argument("umAppKey"),
                  if (channel.isNullOrEmpty()) call.argument("channel") else channel,
                  UMConfigure.DEVICE_TYPE_PHONE, null
          )

          // These settings run only if both init calls above returned without throwing.
          MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
          UMConfigure.setLogEnabled(false);
          UMConfigure.setProcessEvent(true);

          result.success("ok")
        } catch (e: Exception) {
          e.printStackTrace()

          result.error(ERROR_EXCEPTION, e.message, null)
        }
      }
      "getUUID" -> {
        try {
          // Any exception becomes ERROR_EXCEPTION, without a printed stack trace.
          result.success(DeviceUtils.getUuid(context))
        } catch (e: Exception) {
          result.error(ERROR_EXCEPTION, e.message, null)
        }
      }
      "recordPageStart" -> {
        try {
          // isNullOrEmpty rejects both an absent key and an empty string. The early return stops
          // result from being answered twice.
          if (call.argument<String>("pageName").isNullOrEmpty()) {
            result.error(ERROR_EMPTY_ARGUMENT, "pageName must not empty", null)
            return
          }
          // The !! cannot fail after the check above. prePageName and uid are optional and are
          // passed as null when absent.
          Analytics.recordPageStart(call.argument("pageName")!!,
                  ActivityLifecycle.PageStartEvent(
                          call.argument("prePageName"),
                          call.argument("uid")
                  )
          )

          MobclickAgent.onPageStart(call.argument("pageName"));

          result.success("ok")
        } catch (e: Exception) {
          e.printStackTrace()

          result.error(ERROR_EXCEPTION, e.message, null)
        }
      }
      "recordPageStop" -> {
        try {
          if (call.argument<String>("pageName").isNullOrEmpty()) {
            result.error(ERROR_EMPTY_ARGUMENT, "pageName must not empty", null)
            return
          }

          // This is checked separately so the error message names the missing argument.
          if (call.argument<Any>("duration") == null) {
            result.error(ERROR_EMPTY_ARGUMENT, "duration must not null", null)
            return
          }

          // Duration is read as Number because Dart numbers can arrive as Integer, Long or Double.
          // toLong truncates, so 1500.9 becomes 1500.
          Analytics.recordPageEnd(call.argument("pageName")!!,
                  ActivityLifecycle.PageEndInfo(
                          (call.argument<Number>("duration")!!).toLong(),
                          call.argument("uid")
                  )
          )
          MobclickAgent.onPageEnd(call.argument("pageName"));

          result.success("ok")
        } catch (e: Exception) {
          e.printStackTrace()

          result.error(ERROR_EXCEPTION, e.message, null)
        }
      }
      "recordEvent" -> {
        try {

          if (call.argument<String>("key").isNullOrEmpty()) {
            result.error(ERROR_EMPTY_ARGUMENT, "key must not empty", null)
            return
          }

          // There are two copies of the properties: map keeps every entry for Analytics, and data
          // later drops category and action for MobclickAgent.
          val map = ArrayMap<String, String>()
          val data = ArrayMap<String, Any>()
          if (call.hasArgument("properties")) {
            val properties = call.argument<Map<String, String>>("properties")!!
            for (property in properties.entries) {
              map[property.key] = property.value
              data[property.key] = property.value
            }
          }

          // A missing value or duration becomes -1. A present one is narrowed, so 3.7 gives a
          // value of 3.
          val value: Int = if (call.hasArgument("value")) (call.argument<Number>("value")!!).toInt() else -1
          val duration: Long = if (call.hasArgument("duration")) (call.argument<Number>("duration")!!).toLong() else -1
          val isImmediateReport = if (call.hasArgument("isImmediateReport")) call.argument<Boolean>("isImmediateReport")!! else false

          Analytics.recordEventSyncFull(call.argument<String>("key")!!, map, value, duration, isImmediateReport)
          data.remove("category")
          data.remove("action")

          // The event id joins category and action with an underscore. Properties {category:
          // "video", action: "play", id: "7"} give the id "video_play" with data {id: "7"}. A
          // missing category or action is concatenated as the text "null".
          MobclickAgent.onEventObject(
                  context,
                  map["category"] + "_" + map["action"],
                  data
          );
          result.success("ok")
        } catch (e: Exception) {
          e.printStackTrace()

          result.error(ERROR_EXCEPTION, e.message, null)
        }
      }
      "recordProfileSignedIn" -> {
        try {
          if (call.argument<String>("uid").isNullOrEmpty()) {
            result.error(ERROR_EMPTY_ARGUMENT, "uid must not empty", null)
            return
          }
          // provider may be null; only uid is required.
          Analytics.recordProfileSignedIn(call.argument<String>("provider"), call.argument("uid")!!)

          result.success("ok")
        } catch (e: Exception) {
          e.printStackTrace()

          result.error(ERROR_EXCEPTION, e.message, null)
        }
      }
      "recordProfileSignedOff" -> {
        try {
          if (call.argument<String>("uid").isNullOrEmpty()) {
            result.error(ERROR_EMPTY_ARGUMENT, "uid must not empty", null)
            return
          }
          Analytics.recordProfileSignedOff(call.argument<String>("provider"), call.argument("uid")!!)

          result.success("ok")
        } catch (e: Exception) {
          e.printStackTrace()

          result.error(ERROR_EXCEPTION, e.message, null)
        }
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
  }

  companion object {

    /**
     * Dart receives these as the PlatformException code: "-1" for a missing or empty required
     * argument, "-2" for any caught exception.
     */
    const val ERROR_EMPTY_ARGUMENT = "-1"
    const val ERROR_EXCEPTION = "-2"
    const val CHANNEL = "mix.galnetra.com/analytics"

    /** Plugin registration. */
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      // Entry point for the legacy embedding. It works like onAttachedToEngine but takes the
      // application context from the registrar.
      val channel = MethodChannel(registrar.messenger(), CHANNEL)
      AnalyticsPlugin().also {
        it.context = registrar.context().applicationContext
        channel.setMethodCallHandler(it)
      }
    }
  }

}
