/*
 * Keeps the c it was built with and reads that c's listener field at each callback, instead of
 * holding a listener of its own.
 */
package com.vivo.push.d;

/**
 * Callback of the request that c sends: the state goes to c's listener.
 */
final class d implements com.vivo.push.restructure.request.b.c<Integer> {
   final c task;

   d(c task) {
      this.task = task;
   }

   @Override
   public final void a(Integer state) {
      this.task.listener.onStateChanged(state);
   }
}
