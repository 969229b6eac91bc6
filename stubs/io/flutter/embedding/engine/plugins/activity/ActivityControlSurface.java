package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** Stand-in for the Flutter engine's link between its plugins and the activity that shows it. */
public interface ActivityControlSurface {
  void attachToActivity(Activity activity);

  void detachFromActivity();
}
