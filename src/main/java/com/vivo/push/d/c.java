/*
 * Runnable for the undelayed guide-dialog request. A nonzero code from checkGuideState is reported
 * to the listener and the run stops there. Otherwise a request built with the full-screen flag is
 * submitted together with a callback.
 */
package com.vivo.push.d;

import android.app.Activity;

import com.vivo.push.IPushActionListener;
import com.vivo.push.util.v;
import com.vivo.push.util.w;

final class c implements Runnable {
   final b manager;
   final Activity activity;
   final IPushActionListener listener;

   c(b manager, Activity activity, IPushActionListener listener) {
      this.manager = manager;
      this.activity = activity;
      this.listener = listener;
   }

   @Override
   public final void run() {
      int state = b.checkGuideState(this.activity);
      // A nonzero code goes straight to the listener, and no request is sent.
      if (state != 0) {
         this.listener.onStateChanged(state);
      } else {
         boolean fullScreen = w.a(this.activity);
         a request = new a(new g(v.a(), fullScreen));
         d callback = new d(this);
         // The task wraps the request and callback together with 3000L, the same value the delayed
         // variant uses.
         com.vivo.push.restructure.request.b<Integer> task = new com.vivo.push.restructure.request.b<>(request, callback, 3000L);
         com.vivo.push.restructure.request.d.a().a(task);
      }
   }
}
