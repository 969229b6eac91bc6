package com.vivo.push.restructure.request;

import android.os.Bundle;

/**
 * Replacement of the push client's request task, which no registry serves: a request to the system
 * push service, who gets its answer, and how long to wait for it.
 */
public final class b<T> {
   final a<T> a;
   final c<T> b;
   final long c;

   public b(a<T> request, c<T> callback, long timeoutMillis) {
      this.a = request;
      this.b = callback;
      this.c = timeoutMillis;
   }

   /** A request: the parameters it sends, and its answer for a state. */
   public interface a<T> {
      Bundle a();

      T a(int state);
   }

   /** Gets a request's answer. */
   public interface c<T> {
      void a(T answer);
   }
}
