package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Stand-in for the Flutter engine's activity: creates an engine that registers the app's plugins,
 * attaches them to this activity, runs the Dart entry point "main", and destroys the engine with
 * the activity. It draws nothing.
 */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this, null, /* automaticallyRegisterPlugins= */ true);
    flutterEngine.getActivityControlSurface().attachToActivity(this);
    // Dart starts here in onCreate, while Flutter's own activity starts its entry point from
    // onStart.
    flutterEngine
        .getDartExecutor()
        .executeDartEntrypoint(
            new DartExecutor.DartEntrypoint(
                FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main"));
  }

  @Override
  protected void onDestroy() {
    flutterEngine.destroy();
    super.onDestroy();
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
