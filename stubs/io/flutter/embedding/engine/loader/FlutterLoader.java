package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Stand-in for the Flutter engine's loader: it must be started before it is used. */
public final class FlutterLoader {
  private boolean started;
  private boolean initialized;

  public void startInitialization(Context applicationContext) {
    // Loads nothing, unlike Flutter's loader, which loads the engine library here.
    started = true;
  }

  public void ensureInitializationComplete(Context applicationContext, String[] args) {
    if (!started) {
      throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
    }
    initialized = true;
  }

  public boolean initialized() {
    return initialized;
  }

  public String findAppBundlePath() {
    return "flutter_assets";
  }
}
