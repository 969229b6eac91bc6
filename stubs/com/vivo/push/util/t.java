package com.vivo.push.util;

import android.util.Log;

/** Replacement of the push client's log, which no registry serves. */
public final class t {
   public static void c(String tag, String message) {
      Log.i(tag, message);
   }
}
