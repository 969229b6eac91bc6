/*
 * Adds the ff_service_plugin plugin and then the huawei_push_platform plugin to the engine's
 * registry. Each add has its own try, so a failure is logged under the tag and the other plugin is
 * still added.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/** Adds the app's plugins to an engine; an engine made to register plugins calls it by name. */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.ixlerel.ff_service_plugin.FfServicePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin ff_service_plugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.ixlerel.huawei_push_platform.HuaweiPushPlatformPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin huawei_push_platform", e);
    }
  }
}
