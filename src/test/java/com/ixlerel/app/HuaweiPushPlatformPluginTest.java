/*
 * Drives the huawei_push_platform channel as Dart would. Each init answers "success" at once, then
 * an onRegister call arrives later on the main thread, and the init helper waits for it. The tests
 * check the token before and after init, that appId takes priority over appKey, and the error path
 * that leaves the last token in place.
 */
package com.ixlerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPushPlatformPluginTest {
  private Dart dart;

  @Before
  public void setUp() {
    // A new host per test resets the static token to "".
    dart = new AndroidHost().dart("huawei_push_platform");
  }

  /** Sends init as Dart would and waits for the onRegister that the worker thread posts. */
  private MethodCall init(Object... keysAndValues) throws InterruptedException {
    // Counting first means only an onRegister from this init is matched, not earlier arrivals.
    int before = dart.received.size();
    assertEquals("success", dart.call("init", Dart.arguments(keysAndValues)).value);
    // Polls for up to 5,000 ms, idling the main looper each time so the posted call is delivered.
    for (long deadline = System.currentTimeMillis() + 5_000;
        dart.received.size() == before && System.currentTimeMillis() < deadline; ) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(before + 1, dart.received.size());
    // The call must reach Dart on the main thread, even though it starts on another one.
    assertEquals(Looper.getMainLooper().getThread(), dart.receivedOn.get(before));
    MethodCall onRegister = dart.received.get(before);
    assertEquals("onRegister", onRegister.method);
    return onRegister;
  }

  @Test
  public void initRegistersAndGetRegIdThenGivesTheToken() throws InterruptedException {
    // Before any init, the token is "".
    assertEquals("", dart.call("getRegID", null).value);

    MethodCall onRegister = init("appId", "10086");
    // Code "0" marks success; the token from onRegister then matches getRegID.
    assertEquals("0", onRegister.argument("code"));
    String token = onRegister.argument("token");
    assertNotNull(token);
    assertEquals(token, dart.call("getRegID", null).value);
  }

  @Test
  public void appIdIsUsedBeforeAppKey() throws InterruptedException {
    // An appKey alone and an appId alone give different tokens; when both are sent, the token
    // equals the appId token.
    String byKey = init("appKey", "key-1").argument("token");
    String byId = init("appId", "10086").argument("token");
    assertNotEquals(byKey, byId);
    assertEquals(byId, init("appId", "10086", "appKey", "key-1").argument("token"));
  }

  @Test
  public void initWithoutAnIdReportsTheErrorAndKeepsTheLastToken() throws InterruptedException {
    String token = init("appId", "10086").argument("token");

    // With neither key, onRegister reports code "1" and an error text containing ApiException, and
    // getRegID keeps the previous token.
    MethodCall onRegister = init();
    assertEquals("1", onRegister.argument("code"));
    assertTrue(onRegister.<String>argument("error").contains("ApiException"));
    assertEquals(token, dart.call("getRegID", null).value);
  }
}
