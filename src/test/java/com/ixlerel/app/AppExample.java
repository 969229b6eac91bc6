/*
 * Runs the whole app flow as one printed script. It checks the service and starts it, sends
 * messages both ways between the UI and background engines, initialises push and waits for its
 * token, then stops the service. Every reply is printed, and the calls that arrived are listed and
 * cleared after each step.
 */
package com.ixlerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run by the README's start command: launches MainActivity under Robolectric,
 * then plays the Dart side and Android's part, and prints each reply and what arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
  /**
   * The UI and background engines share this channel name, each on its own messenger.
   */
  private static final String SERVICE_CHANNEL = "com.ixlerel.ff_service_plugin/channel";

  @Test
  public void run() throws InterruptedException {
    AndroidHost host = new AndroidHost();
    List<Dart> background = new ArrayList<>();
    // Set after the host is built, because AndroidHost clears serviceMain; every run of the
    // background entry point adds one Dart here.
    DartExecutor.setDartCode("serviceMain", dart -> background.add(new Dart(dart, SERVICE_CHANNEL)));
    Dart ui = host.dart(SERVICE_CHANNEL);
    Dart push = host.dart("huawei_push_platform");

    print("isRunning", ui.call("isRunning", null));
    print("start", ui.call("start", Map.of("initialNotificationTitle", "Taking orders")));
    // start only queues the service intent; until this runs, the service and its background engine
    // do not exist, so background.get(0) would fail.
    host.runStartedServices();
    print("isRunning", ui.call("isRunning", null));
    print("invoke", ui.call("invoke", Map.of("method", "ping", "args", "hello")));
    System.out.println("  background engine got: " + describe(background.get(0)));
    print("invoke from the background engine",
        background.get(0).call("invoke", Map.of("method", "orderTaken", "args", 42)));
    System.out.println("  UI engine got: " + describe(ui));
    print("uptimeSeconds", ui.call("uptimeSeconds", null));
    // Answers "" here, because AndroidHost reset the token.
    print("getRegID", push.call("getRegID", null));
    print("init", push.call("init", Map.of("appId", "10086")));
    // onRegister comes later, so the loop sleeps and idles the main looper until the call is
    // delivered; unlike the test helper, it has no deadline.
    while (push.received.isEmpty()) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("  push channel got: " + describe(push));
    print("getRegID", push.call("getRegID", null));
    // startOrders has no handler on the service channel, so it prints "not implemented".
    print("startOrders", ui.call("startOrders", null));
    print("stop", ui.call("stop", null));
    // Runs what stop started, so the service can stop itself and be destroyed before isRunning is
    // asked again.
    host.runStartedServices();
    print("isRunning", ui.call("isRunning", null));
  }

  private static void print(String method, Dart.Reply reply) {
    System.out.println(method + " -> " + reply);
  }

  private static String describe(Dart dart) {
    StringBuilder text = new StringBuilder();
    dart.received.forEach(call -> text.append(call.method).append(' ').append(call.arguments).append("; "));
    // Clearing after reading makes each printout show only the calls that arrived since the
    // previous one.
    dart.received.clear();
    return text.toString();
  }
}
