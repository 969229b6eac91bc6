package com.vivo.push.restructure;

import android.app.Activity;
import android.app.NotificationManager;

/**
 * Replacement of the push client's core, which no registry serves: what the notification guide asks
 * of it.
 */
public final class a_2 {
   private static final a_2 a = new a_2();
   private final b b = new b();

   public static a_2 a() {
      return a;
   }

   /** The system push service, which knows its abilities. */
   public final SystemPushService g() {
      return SystemPushService.a();
   }

   public final b f() {
      return this.b;
   }

   /** The app's notification state. */
   public static final class b {
      /** Whether there is nothing to guide: the app's notifications are already on. */
      public final boolean b(Activity activity) {
         NotificationManager manager = activity.getSystemService(NotificationManager.class);
         return manager == null || manager.areNotificationsEnabled();
      }
   }
}
