package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's plugins on an engine, in the way Flutter's tool writes it.
 */
@Keep
public final class GeneratedPluginRegistrant {
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new analytics.flutter.AnalyticsPlugin());
    flutterEngine.getPlugins().add(new app.media.plugin.FlutterMgcUtilPlugin());
    flutterEngine.getPlugins().add(new app.lordaren.LordarenPlugin());
    flutterEngine.getPlugins().add(new oss.flutter.OssFlutterPlugin());
    flutterEngine.getPlugins().add(new app.magic.rtc.config.RtcPlugin());
  }
}
