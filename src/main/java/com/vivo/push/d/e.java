package com.vivo.push.d;

import android.app.Activity;

import com.vivo.push.IPushActionListener;
import com.vivo.push.util.v;
import com.vivo.push.util.w;

/**
 * Same as c, but built by the delayed overload.
 */
final class e implements Runnable {
   final b d_3;
   final Activity a;
   final IPushActionListener b_3;
   final long c;

   e(b manager, Activity activity, IPushActionListener listener, long delayMillis) {
      this.d_3 = manager;
      this.a = activity;
      this.b_3 = listener;
      this.c = delayMillis;
   }

   @Override
   public final void run() {
      int state = b.access$13300(this.a);
      if (state != 0) {
         this.b_3.onStateChanged(state);
      } else {
         boolean fullScreen = w.a(this.a);
         // delayMillis is passed as the first argument of g; c builds g without it.
         a request = new a(new g(this.c, v.a(), fullScreen));
         f callback = new f(this);
         com.vivo.push.restructure.request.b task = new com.vivo.push.restructure.request.b<>(request, callback, 3000L);
         com.vivo.push.restructure.request.d.a().a(task);
      }
   }
}
