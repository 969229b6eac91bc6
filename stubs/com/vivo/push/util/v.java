package com.vivo.push.util;

/** Replacement of the push client's version, which no registry serves: sent with each request. */
public final class v {
   private static final int a = 1;

   public static int a() {
      return a;
   }
}
