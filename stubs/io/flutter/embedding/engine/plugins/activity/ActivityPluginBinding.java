package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** Stand-in for the Flutter engine's activity binding. */
public interface ActivityPluginBinding {
  /**
   * Only the activity; Flutter's binding also gives lifecycle and result listeners.
   */
  Activity getActivity();
}
