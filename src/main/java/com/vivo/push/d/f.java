package com.vivo.push.d;

/**
 * Callback of the request that e sends: the state goes to e's listener.
 */
final class f implements com.vivo.push.restructure.request.b.c<Integer> {
   final e a;

   f(e task) {
      this.a = task;
   }

   @Override
   public final void a(Integer state) {
      this.a.b_3.onStateChanged(state);
   }
}
