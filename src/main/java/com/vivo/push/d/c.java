package com.vivo.push.d;

import android.app.Activity;

import com.vivo.push.IPushActionListener;
import com.vivo.push.util.v;
import com.vivo.push.util.w;

/**
 * Task queued by b.a(Activity, listener): check the activity state, then send a request.
 */
final class c implements Runnable {
   final b c;
   final Activity a;
   final IPushActionListener b_3;

   c(b manager, Activity activity, IPushActionListener listener) {
      this.c = manager;
      this.a = activity;
      this.b_3 = listener;
   }

   @Override
   public final void run() {
      int state = b.access$13300(this.a);
      // A nonzero state goes straight to the listener and no request is sent.
      if (state != 0) {
         this.b_3.onStateChanged(state);
      } else {
         boolean fullScreen = w.a(this.a);
         a request = new a(new g(v.a(), fullScreen));
         d callback = new d(this);
         com.vivo.push.restructure.request.b task = new com.vivo.push.restructure.request.b<>(request, callback, 3000L);
         com.vivo.push.restructure.request.d.a().a(task);
      }
   }
}
