package app.push

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

/**
 * Holds the engine's messenger while attached, so push callbacks can reach Dart on
 * "com.galnetra.magic/flutter_push".
 */
class PushChannelPlugin : FlutterPlugin {
    companion object {
        var messenger: BinaryMessenger? = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = binding.binaryMessenger
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = null
    }
}
