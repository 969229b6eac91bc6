package com.ixlerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixlerel.ff_service_plugin.FfForegroundService;
import com.ixlerel.ff_service_plugin.ServiceEngineRegistry;
import com.ixlerel.huawei_push_platform.HuaweiPushPlatformPlugin;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

/**
 * Plays Android's part for the tests and the example: launches MainActivity, and hands the service
 * the intents that the plugin starts, destroying it once it stops itself.
 */
public final class AndroidHost {
  /**
   * Public so tests can reach the launched activity and its FlutterEngine.
   */
  public final ActivityController<MainActivity> activity;
  /**
   * Null until the first started intent arrives, and null again after the service stops itself.
   */
  private ServiceController<FfForegroundService> service;
  /**
   * Incremented before each startCommand, so the service sees start ids 1, 2, 3 across the host's
   * lifetime.
   */
  private int startId;

  public AndroidHost() {
    // Process-wide state outlives a Robolectric test: start each host as a new process would.
    setStatic(ServiceEngineRegistry.class, "instance", null);
    // Also clears the service's static instance reference, so a service left from an earlier test
    // is not seen.
    setStatic(FfForegroundService.class, "instanceRef", null);
    // Empty token, so getRegID answers "" until init delivers a new one.
    HuaweiPushPlatformPlugin.token = "";
    // Drops any serviceMain handler from a previous test; tests set their own only after
    // constructing the host.
    DartExecutor.setDartCode("serviceMain", null);
    // setup() drives the activity through create, start and resume, so its engine and plugins
    // exist when the constructor returns.
    activity = Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The Dart side of a channel of MainActivity's engine. */
  public Dart dart(String channelName) {
    return new Dart(activity.get().getFlutterEngine().getDartExecutor().getDartMessenger(), channelName);
  }

  /** Delivers every service intent started so far, as Android would. */
  public void runStartedServices() {
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    // Drains the queue: each getNextStartedService call removes one intent, so an intent is never
    // delivered twice.
    for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
      if (service == null) {
        // The first intent creates the service; later intents reach the same instance until it
        // stops itself.
        service = Robolectric.buildService(FfForegroundService.class, intent).create();
      }
      service.withIntent(intent).startCommand(0, ++startId);
      // Checked after every start, so a stop request handled in that start destroys the service
      // before the next intent.
      stopIfStoppedBySelf();
    }
  }

  /** The user swipes the app away from recent tasks. */
  public void removeTask() {
    // Works only on a live service; it calls onTaskRemoved and then applies the same stop check.
    service.get().onTaskRemoved(new Intent());
    stopIfStoppedBySelf();
  }

  public FfForegroundService service() {
    return service != null ? service.get() : null;
  }

  private void stopIfStoppedBySelf() {
    if (shadowOf(service.get()).isStoppedBySelf()) {
      // Destroying it and dropping the controller makes service() return null and lets the next
      // intent build a new instance.
      service.destroy();
      service = null;
    }
  }

  private static void setStatic(Class<?> type, String name, Object value) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    } catch (ReflectiveOperationException e) {
      // A renamed or missing field fails the run at once instead of leaving stale state in place.
      throw new AssertionError(e);
    }
  }
}
