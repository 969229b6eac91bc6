package com.vivo.push.restructure;

import android.os.Bundle;

/**
 * Plain stand-in for the phone's system push service, which runs outside the app. It has the
 * abilities it is given (all by default) and answers each request with the state it is given (0 by
 * default), or not at all when that is null; it keeps the last request's parameters.
 */
public final class SystemPushService {
   private static final SystemPushService a = new SystemPushService();

   private volatile int abilities = -1;
   private volatile Integer answer = 0;
   private volatile Bundle lastRequest;

   /** Gets the service's answer. */
   public interface Reply {
      void a(int state);
   }

   public static SystemPushService a() {
      return a;
   }

   /** Whether the service has the ability. */
   public final boolean a(int ability) {
      return (abilities & ability) == ability;
   }

   /** Takes a request; answers it, unless the service is set not to. */
   public final void a(Bundle params, Reply reply) {
      lastRequest = params;
      Integer state = answer;
      if (state != null) {
         reply.a(state);
      }
   }

   public void setAbilities(int abilities) {
      this.abilities = abilities;
   }

   public void setAnswer(Integer state) {
      this.answer = state;
   }

   public Bundle getLastRequest() {
      return lastRequest;
   }
}
