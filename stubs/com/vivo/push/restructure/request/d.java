package com.vivo.push.restructure.request;

import android.os.Handler;
import android.os.Looper;

import com.vivo.push.restructure.SystemPushService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replacement of the push client's request sender, which no registry serves: sends a request to the
 * system push service and gives its callback, on the main thread, the answer for the service's
 * state, or for the timeout state when none comes in time.
 */
public final class d {
   /** The state of a request that the system push service did not answer in time. */
   public static final int a = 1003;
   private static final d b = new d();

   public static d a() {
      return b;
   }

   public final <T> void a(b<T> task) {
      Handler main = new Handler(Looper.getMainLooper());
      AtomicBoolean done = new AtomicBoolean();
      Runnable timeout = () -> {
         if (done.compareAndSet(false, true)) {
            task.b.a(task.a.a(a));
         }
      };
      main.postDelayed(timeout, task.c);
      SystemPushService.a().a(task.a.a(), state -> main.post(() -> {
         if (done.compareAndSet(false, true)) {
            main.removeCallbacks(timeout);
            task.b.a(task.a.a(state));
         }
      }));
   }
}
