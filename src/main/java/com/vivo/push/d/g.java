package com.vivo.push.d;

import android.os.Bundle;

/**
 * Parameters of the notification guide request: the delay before the guide shows (0 for none), the
 * push client's version and whether the activity is full screen.
 */
final class g {
   private final long a;
   private final int b;
   private final boolean c;

   g(long delayMillis, int clientVersion, boolean fullScreen) {
      this.a = delayMillis;
      this.b = clientVersion;
      this.c = fullScreen;
   }

   g(int clientVersion, boolean fullScreen) {
      this(0L, clientVersion, fullScreen);
   }

   final Bundle a() {
      Bundle bundle = new Bundle();
      bundle.putLong("delay_millis", this.a);
      bundle.putInt("client_version", this.b);
      bundle.putBoolean("full_screen", this.c);
      return bundle;
   }
}
