package com.vivo.push.util;

import android.app.Activity;
import android.view.WindowManager;

/** Replacement of the push client's window check, which no registry serves. */
public final class w {
   /** Whether the activity's window is full screen. */
   public static boolean a(Activity activity) {
      return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
   }
}
