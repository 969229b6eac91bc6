/*
 * Drives FfServicePlugin over its channel as Dart would, from the UI engine and, once started,
 * from the background engine, with AndroidHost delivering service intents. Covers the foreground
 * notification and its defaults, background engine lifetime, messages between engines, uptime, the
 * floating bubble and its touch handling, overlay permission, toasts and task removal. Calls go
 * through the call helper, so started services and main-thread posts have run before any
 * assertion.
 */
package com.ixlerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixlerel.ff_service_plugin.FfServicePlugin;
import com.ixlerel.ff_service_plugin.R;
import com.ixlerel.ff_service_plugin.RotatingRingDrawable;
import com.ixlerel.ff_service_plugin.ServiceEngineRegistry;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FfServicePluginTest {
  private static final String CHANNEL = "com.ixlerel.ff_service_plugin/channel";

  private AndroidHost host;
  private Dart ui;
  /**
   * One entry per run of serviceMain, so its size counts how many background engines have started
   * their Dart code.
   */
  private final List<Dart> background = new ArrayList<>();

  @Before
  public void setUp() {
    host = new AndroidHost();
    ui = host.dart(CHANNEL);
    // Must follow host creation, because the AndroidHost constructor clears the serviceMain
    // handler.
    DartExecutor.setDartCode("serviceMain", dart -> background.add(new Dart(dart, CHANNEL)));
  }

  /** Sends a call from the UI engine as Dart would, then lets Android run what it started. */
  private Dart.Reply call(String method, Object... keysAndValues) {
    // With no pairs this sends an empty map rather than null, so call("isRunning") carries {}.
    Dart.Reply reply = ui.call(method, Dart.arguments(keysAndValues));
    host.runStartedServices();
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  private Notification foregroundNotification() {
    return shadowOf(host.service()).getLastForegroundNotification();
  }

  private List<Integer> activeNotificationIds() {
    List<Integer> ids = new ArrayList<>();
    NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (StatusBarNotification active : manager.getActiveNotifications()) {
      ids.add(active.getId());
    }
    return ids;
  }

  /**
   * Finds the bubble as the window-manager view that holds ff_tv_state; null is read as "bubble
   * hidden".
   */
  private View bubble() {
    WindowManager windowManager =
        (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
      if (view.findViewById(R.id.ff_tv_state) != null) {
        return view;
      }
    }
    return null;
  }

  private String bubbleText() {
    return ((TextView) bubble().findViewById(R.id.ff_tv_state)).getText().toString();
  }

  private void advance(long millis) {
    // Moves the paused main looper's clock and runs every task that falls due on the way.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void startShowsTheGivenNotificationAndRunsTheGivenEntryPoint() {
    List<Object> ran = new ArrayList<>();
    // A custom entry point replaces serviceMain, so ran should grow and background should stay
    // empty.
    DartExecutor.setDartCode("ordersMain", ran::add);

    call("start", "entryPoint", "ordersMain", "notificationChannelId", "orders",
        "initialNotificationTitle", "On shift", "initialNotificationContent", "3 orders today",
        "foregroundServiceNotificationId", 7);

    assertEquals(true, call("isRunning").value);
    assertEquals(7, shadowOf(host.service()).getLastForegroundNotificationId());
    Notification notification = foregroundNotification();
    assertEquals("On shift", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("3 orders today", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("orders", notification.getChannelId());
    // The ongoing flag keeps the notification from being swiped away while the service runs.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Tapping the notification must open MainActivity.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals(1, ran.size());
    assertTrue(background.isEmpty());
  }

  @Test
  public void startFallsBackToDefaultsAndANewIdReplacesTheOldNotification() {
    // An id of 0 is not used: the notification falls back to 1001, and the title, text and channel
    // fall back to the defaults.
    call("start", "foregroundServiceNotificationId", 0);
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(1001, shadowOf(host.service()).getLastForegroundNotificationId());
    Notification notification = foregroundNotification();
    assertEquals(context.getString(R.string.ff_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(context.getString(R.string.ff_notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("ff_foreground_service_channel", notification.getChannelId());
    assertEquals(1, background.size());

    call("start", "foregroundServiceNotificationId", 8);
    // Only id 8 is active, so the new id replaced 1001 rather than adding a second notification.
    assertEquals(List.of(8), activeNotificationIds());
    // The engine still runs Dart, so it is kept and serviceMain does not run again.
    assertEquals(1, background.size());
  }

  @Test
  public void anEngineWhoseDartStoppedIsRebuiltOnTheNextStart() throws Exception {
    call("start");
    // The engine field is private, so reflection destroys it to stand in for Dart code that has
    // ended.
    Field engineField = ServiceEngineRegistry.class.getDeclaredField("serviceEngine");
    engineField.setAccessible(true);
    ((FlutterEngine) engineField.get(ServiceEngineRegistry.getInstance(RuntimeEnvironment.getApplication()))).destroy();

    call("start");
    // A second serviceMain run shows that the dead engine was replaced.
    assertEquals(2, background.size());
    assertEquals(true, call("invoke", "method", "ping").value);
    // The message reaches only the new engine's Dart side.
    assertEquals(1, background.get(1).received.size());
  }

  @Test
  public void stopDestroysTheEngineRemovesTheNotificationAndStopsTheService() {
    call("start");
    assertEquals(true, call("invoke", "method", "ping").value);

    call("stop");
    assertEquals(false, call("isRunning").value);
    // Null because the service stopped itself and AndroidHost destroyed it.
    assertNull(host.service());
    assertTrue(activeNotificationIds().isEmpty());
    // With no background engine left, invoke answers false.
    assertEquals(false, call("invoke", "method", "ping").value);
  }

  @Test
  public void uptimeCountsWholeSecondsSinceTheLastStart() {
    // Before any start, uptime is 0, not an error.
    assertEquals(0L, call("uptimeSeconds").value);
    call("start");
    advance(7_999);
    // 7,999 ms counts as 7 whole seconds, rounded down rather than up to 8.
    assertEquals(7L, call("uptimeSeconds").value);
    call("start");
    // A second start resets the count.
    assertEquals(0L, call("uptimeSeconds").value);
  }

  @Test
  public void invokeCarriesMessagesBetweenTheUiAndTheBackgroundEngine() {
    // Before start there is no background engine, so invoke answers false.
    assertEquals(false, call("invoke", "method", "ping", "args", 1).value);
    call("start");

    // UI to background: the call arrives as onMessage with the method and args keys, and args
    // keeps its list form.
    assertEquals(true, call("invoke", "method", "ping", "args", List.of(1, 2)).value);
    MethodCall delivered = background.get(0).received.get(0);
    assertEquals("onMessage", delivered.method);
    assertEquals("ping", delivered.argument("method"));
    assertEquals(List.of(1, 2), delivered.argument("args"));

    // Background to UI: the UI engine's Dart side receives the same onMessage shape.
    assertEquals(true, background.get(0).call("invoke", Dart.arguments("method", "orderTaken", "args", "42")).value);
    MethodCall broadcast = ui.received.get(0);
    assertEquals("onMessage", broadcast.method);
    assertEquals("orderTaken", broadcast.argument("method"));
    assertEquals("42", broadcast.argument("args"));
  }

  @Test
  public void floatingChoiceIsSavedAndTheBubbleFollowsItWhereOverlaysAreAllowed() {
    call("start");
    // The choice is saved without overlay permission, but no bubble is shown.
    call("setFloatingEnabled", "enabled", true);
    assertEquals(true, call("isFloatingEnabled").value);
    assertEquals(false, call("canDrawOverlays").value);
    assertNull(bubble());

    ShadowSettings.setCanDrawOverlays(true);
    // Enabling again after the permission is granted shows the bubble with the idle text.
    call("setFloatingEnabled", "enabled", true);
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ff_floating_idle_text), bubbleText());

    call("stop");
    assertNull(bubble());
    // Start shows the bubble again because the saved choice survived stop.
    call("start");
    assertNotNull(bubble());

    call("setFloatingEnabled", "enabled", false);
    assertNull(bubble());
    assertEquals(false, call("isFloatingEnabled").value);
  }

  @Test
  public void newOrderAlertLastsFiveSecondsAfterTheLatestAlert() {
    // notifyNewOrder before any start or bubble answers without an error.
    assertNull(call("notifyNewOrder").errorCode);
    ShadowSettings.setCanDrawOverlays(true);
    call("start");
    call("setFloatingEnabled", "enabled", true);
    Context context = RuntimeEnvironment.getApplication();
    TextView state = bubble().findViewById(R.id.ff_tv_state);
    RotatingRingDrawable ring = (RotatingRingDrawable) bubble().getBackground();
    // From here frames run only as the clock is advanced, so idling does not play the ring out.
    ShadowChoreographer.setPaused(true);

    // ui.call skips the helper's idling, so time moves only through advance.
    ui.call("notifyNewOrder", null);
    advance(20);
    assertEquals(context.getString(R.string.ff_floating_new_order_text), bubbleText());
    assertEquals(context.getResources().getDimensionPixelSize(R.dimen.ff_floating_text_size_alert), state.getTextSize(), 0f);
    assertTrue(ring.isRotating());

    // The second alert is sent at about 3,020 ms. At 7,920 ms (4,900 ms later) the alert text
    // remains, and at 8,120 ms (5,100 ms later) it is idle. A timer counted from the first alert
    // would have ended near 5,020 ms.
    advance(3_000);
    ui.call("notifyNewOrder", null);
    advance(4_900);
    assertEquals(context.getString(R.string.ff_floating_new_order_text), bubbleText());
    advance(200);
    assertEquals(context.getString(R.string.ff_floating_idle_text), bubbleText());
    assertEquals(context.getResources().getDimensionPixelSize(R.dimen.ff_floating_text_size_idle), state.getTextSize(), 0f);
    assertFalse(ring.isRotating());
  }

  @Test
  public void dragKeepsTheBubbleOnScreenAndItsPlaceAndATapButNotACancelOpensTheApp() {
    ShadowSettings.setCanDrawOverlays(true);
    call("start");
    call("setFloatingEnabled", "enabled", true);
    View view = bubble();
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
    int screenWidth = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
        .getCurrentWindowMetrics().getBounds().width();

    touch(view, MotionEvent.ACTION_DOWN, 50, 500);
    // Moving 100,000 pixels right and 50 up checks that x is clamped to screen width minus view
    // width and that y becomes 350.
    touch(view, MotionEvent.ACTION_MOVE, 50 + 100_000, 450);
    touch(view, MotionEvent.ACTION_UP, 50 + 100_000, 450);
    assertEquals(screenWidth - view.getWidth(), params.x);
    assertEquals(350, params.y);
    // A drag is not a tap, so no activity is started.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

    call("setFloatingEnabled", "enabled", false);
    call("setFloatingEnabled", "enabled", true);
    View shownAgain = bubble();
    // After hiding and showing again, the bubble keeps its dragged x.
    assertEquals(screenWidth - view.getWidth(), ((WindowManager.LayoutParams) shownAgain.getLayoutParams()).x);

    touch(shownAgain, MotionEvent.ACTION_DOWN, 10, 10);
    // A cancelled gesture opens nothing.
    touch(shownAgain, MotionEvent.ACTION_CANCEL, 10, 10);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    touch(shownAgain, MotionEvent.ACTION_DOWN, 10, 10);
    // Moving 1 pixel between down and up still counts as a tap, so MainActivity opens.
    touch(shownAgain, MotionEvent.ACTION_UP, 11, 10);
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
  }

  private static void touch(View view, int action, float x, float y) {
    // Down time and event time are both 0, with no meta state.
    MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
    view.dispatchTouchEvent(event);
    // Returns the event to MotionEvent's pool once it has been dispatched.
    event.recycle();
  }

  @Test
  public void overlayPermissionIsRequestedFromTheAttachedActivityOnly() {
    // With an activity attached, the reply is null and the activity opens overlay settings for
    // this app's package URI.
    assertEquals(null, call("requestOverlayPermission").value);
    Intent settings = shadowOf(host.activity.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    assertEquals("package:com.ixlerel.app", settings.getDataString());

    call("start");
    // The background engine has no activity, so it answers no_activity.
    assertEquals("no_activity", background.get(0).call("requestOverlayPermission", null).errorCode);

    // With automatic registration off, only the manually added plugin is present, and with no
    // activity it also answers no_activity.
    FlutterEngine withoutActivity = new FlutterEngine(RuntimeEnvironment.getApplication(), null, false);
    withoutActivity.getPlugins().add(new FfServicePlugin());
    Dart dart = new Dart(withoutActivity.getDartExecutor().getDartMessenger(), CHANNEL);
    assertEquals("no_activity", dart.call("requestOverlayPermission", null).errorCode);
  }

  @Test
  public void showToastShowsTheMessage() {
    call("showToast", "message", "Order accepted");
    assertEquals("Order accepted", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void removingTheTaskStopsTheServiceAndHidesTheBubble() {
    ShadowSettings.setCanDrawOverlays(true);
    call("start");
    call("setFloatingEnabled", "enabled", true);

    host.removeTask();
    assertNull(bubble());
    assertEquals(false, call("isRunning").value);
    // Task removal ends the background engine too, so invoke answers false.
    assertEquals(false, call("invoke", "method", "ping").value);
  }

  @Test
  public void unknownMethodIsNotImplementedAndACallBeforeAttachAnswersNoContext() {
    // startOrders is not a known method.
    assertTrue(call("startOrders").notImplemented);

    Dart.Reply reply = new Dart.Reply();
    // A plugin never attached to an engine has no context, so it answers no_context instead of
    // failing.
    new FfServicePlugin().onMethodCall(new MethodCall("isRunning", null), reply);
    assertEquals("no_context", reply.errorCode);
  }
}
