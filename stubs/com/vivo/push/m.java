package com.vivo.push;

import android.os.SystemClock;

/**
 * Replacement of the push client's call-rate rule, which no registry serves: a call is too quick
 * within 5 s of the last accepted one.
 */
public final class m {
   private static final long a = 5000L;

   private m() {
   }

   /** Whether a call may go ahead, given the elapsedRealtime of the last accepted one (0 for none). */
   public static boolean a(long lastAccepted) {
      return lastAccepted == 0L || SystemClock.elapsedRealtime() - lastAccepted >= a;
   }
}
