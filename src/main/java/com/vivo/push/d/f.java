/*
 * Keeps the e it was built with and reads that e's listener field at each callback, instead of
 * holding a listener of its own.
 */
package com.vivo.push.d;

/**
 * Callback of the request that e sends: the state goes to e's listener.
 */
final class f implements com.vivo.push.restructure.request.b.c<Integer> {
   final e task;

   f(e task) {
      this.task = task;
   }

   @Override
   public final void a(Integer state) {
      this.task.listener.onStateChanged(state);
   }
}
