/*
 * Three settings are fixed at construction, and each a() call packs them into a new Bundle under
 * delay_millis, client_version and full_screen.
 */
package com.vivo.push.d;

import android.os.Bundle;

/**
 * Parameters of the notification guide request: the delay before the guide shows (0 for none), the
 * push client's version and whether the activity is full screen.
 */
final class g {
   private final long delayMillis;
   private final int clientVersion;
   private final boolean fullScreen;

   g(long delayMillis, int clientVersion, boolean fullScreen) {
      this.delayMillis = delayMillis;
      this.clientVersion = clientVersion;
      this.fullScreen = fullScreen;
   }

   /**
    * Two-argument form for an undelayed guide: g(3, true) packs delay_millis 0, client_version 3
    * and full_screen true.
    */
   g(int clientVersion, boolean fullScreen) {
      this(0L, clientVersion, fullScreen);
   }

   final Bundle a() {
      // A fresh Bundle per call, so a receiver that changes it does not affect later calls.
      Bundle bundle = new Bundle();
      bundle.putLong("delay_millis", this.delayMillis);
      bundle.putInt("client_version", this.clientVersion);
      bundle.putBoolean("full_screen", this.fullScreen);
      return bundle;
   }
}
