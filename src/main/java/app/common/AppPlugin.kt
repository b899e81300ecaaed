package app.common

import app.device.AppPush
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Runs the app's own set-up (push) once the engine is attached.
 */
class AppPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        AppPush.init(binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
