/*
 * Hands over the Bundle that its g builds, and returns the state the service answers as a boxed
 * Integer with no mapping, so 2 stays 2.
 */
package com.vivo.push.d;

import android.os.Bundle;

/**
 * Request to the system push service to show its notification guide; its answer is the state the
 * service returns.
 */
final class a implements com.vivo.push.restructure.request.b.a<Integer> {
   private final g params;

   a(g params) {
      this.params = params;
   }

   @Override
   public final Bundle a() {
      return this.params.a();
   }

   @Override
   public final Integer a(int state) {
      return state;
   }
}
