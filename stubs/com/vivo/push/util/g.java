package com.vivo.push.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Replacement of the push client's executor, which no registry serves: one worker thread. */
public final class g {
   private static final ExecutorService a = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, "push-worker");
      thread.setDaemon(true);
      return thread;
   });

   public static ExecutorService a() {
      return a;
   }
}
