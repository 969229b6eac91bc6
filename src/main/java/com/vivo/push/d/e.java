/*
 * Runnable for the delayed guide-dialog request, queued by the throttled entry point. It runs the
 * same state check as the undelayed one and reports any nonzero code to the listener. Otherwise it
 * passes delayMillis, ahead of the other values, into the request it submits, and uses its own
 * callback.
 */
package com.vivo.push.d;

import android.app.Activity;

import com.vivo.push.IPushActionListener;
import com.vivo.push.util.v;
import com.vivo.push.util.w;

final class e implements Runnable {
   final b manager;
   final Activity activity;
   final IPushActionListener listener;
   final long delayMillis;

   e(b manager, Activity activity, IPushActionListener listener, long delayMillis) {
      this.manager = manager;
      this.activity = activity;
      this.listener = listener;
      this.delayMillis = delayMillis;
   }

   @Override
   public final void run() {
      int state = b.checkGuideState(this.activity);
      // A failed check ends the run here, but lastAcceptedTime was already updated by the caller.
      if (state != 0) {
         this.listener.onStateChanged(state);
      } else {
         boolean fullScreen = w.a(this.activity);
         // delayMillis is passed through unchanged from the caller; it is not checked here.
         a request = new a(new g(this.delayMillis, v.a(), fullScreen));
         f callback = new f(this);
         com.vivo.push.restructure.request.b<Integer> task = new com.vivo.push.restructure.request.b<>(request, callback, 3000L);
         com.vivo.push.restructure.request.d.a().a(task);
      }
   }
}
