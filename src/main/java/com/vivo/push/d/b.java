/*
 * Process-wide singleton that screens requests to show a guide dialog and hands each accepted one
 * to a background executor as a Runnable. Calls without a listener are ignored. The delayed
 * variant also rejects calls that come too soon after lastAcceptedTime. Both runnables call
 * checkGuideState first.
 */
package com.vivo.push.d;

import android.app.Activity;
import android.os.SystemClock;

import com.vivo.push.IPushActionListener;
import com.vivo.push.m;
import com.vivo.push.restructure.a_2;
import com.vivo.push.util.t;

public final class b {
   /**
    * Holds the elapsedRealtime of the last accepted delayed request; it is 0 until one is
    * accepted.
    */
   private long lastAcceptedTime;

   private b() {
      this.lastAcceptedTime = 0L;
   }

   public static b a() {
      // The holder class creates the instance lazily, on the first call here.
      return b.a.INSTANCE;
   }

   public final void a(Activity activity, IPushActionListener listener) {
      if (listener != null) {
         // Unlike the delayed variant, this path has no throttle check and does not touch
         // lastAcceptedTime.
         com.vivo.push.util.g.a().execute(new c(this, activity, listener));
      }
   }

   public final void a(Activity activity, IPushActionListener listener, long delayMillis) {
      if (listener != null) {
         // rejects calls that follow the last accepted one too closely
         if (m.a(this.lastAcceptedTime)) {
            // The timestamp is stored before the task runs, so it throttles later calls even if
            // the dialog never shows.
            this.lastAcceptedTime = SystemClock.elapsedRealtime();
            com.vivo.push.util.g.a().execute(new e(this, activity, listener, delayMillis));
         } else {
            t.c("NotifyGuideDialogManage", "tryShowGuideDialog: isCallingTooQuick, return");
            // A rejected call reports 1002 on the caller's thread, with no executor involved.
            listener.onStateChanged(1002);
         }
      }
   }

   // Returns 0 when the guide dialog may be shown, else the state code to report.
   static int checkGuideState(Activity activity) {
      // Any null activity, finishing activity, missing window or decor view, or decor view that is
      // not VISIBLE (0) gives 8105. The 8106 check runs before 8107, so the first failing check
      // decides the code.
      if (activity != null && !activity.isFinishing() && activity.getWindow() != null && activity.getWindow().getDecorView() != null && activity.getWindow().getDecorView().getVisibility() == 0) {
         if (!a_2.a().g().a(16384)) {
            return 8106;
         }
         if (a_2.a().f().b(activity)) {
            return 8107;
         }
         return 0;
      }
      return 8105;
   }

   private static final class a {
      private static final b INSTANCE = new b();
   }
}
