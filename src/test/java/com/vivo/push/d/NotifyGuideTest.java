/*
 * Sends guide requests through the object that b.a() returns to SystemPushService's singleton,
 * whose abilities and canned answer each test sets. Every state the listener receives is recorded
 * in states. settle waits for the executor from com.vivo.push.util.g.a() and then for the main
 * looper before states are read. The tests cover the service answer, the delay and the too-soon
 * refusal, states from the activity, abilities and notification setting, the timeout, and a
 * missing listener.
 */
package com.vivo.push.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.vivo.push.IPushActionListener;
import com.vivo.push.restructure.SystemPushService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyGuideTest {
  /**
   * A CopyOnWriteArrayList, so appends from any thread are safe while the test reads it.
   */
  private final List<Integer> states = new CopyOnWriteArrayList<>();
  private final IPushActionListener listener = states::add;
  private final SystemPushService service = SystemPushService.a();
  private Activity activity;

  @Before
  public void setUp() throws ReflectiveOperationException {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Notifications start disabled; the state test turns them on to reach another state.
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    // Baseline: abilities -1 and answer 0. The state test changes abilities to 0 and 16384 to get
    // other states.
    service.setAbilities(-1);
    service.setAnswer(0);
    // The manager is process-wide: start each test with no accepted call yet.
    Field lastAccepted = b.class.getDeclaredField("lastAcceptedTime");
    lastAccepted.setAccessible(true);
    // Without this, a call accepted by an earlier test could make this test's first call refused
    // with 1002.
    lastAccepted.setLong(b.a(), 0L);
  }

  /** Waits until the queued guide task has run, then lets the main thread deliver what it posted. */
  private List<Integer> settle() throws Exception {
    // get() blocks the test thread until the empty task has completed.
    com.vivo.push.util.g.a().submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
    return states;
  }

  @Test
  public void guideRequestGetsTheServiceAnswer() throws Exception {
    // Answer 2 reaches the listener unchanged, and the two-argument call sends delay_millis 0.
    service.setAnswer(2);
    b.a().a(activity, listener);
    assertEquals(List.of(2), settle());
    assertEquals(0L, service.getLastRequest().getLong("delay_millis"));
  }

  @Test
  public void delayedGuideRequestCarriesItsDelayAndACallTooSoonAfterIsRefused() throws Exception {
    // The first delayed call is answered 0, and its Bundle carries delay_millis 1,500.
    b.a().a(activity, listener, 1_500L);
    assertEquals(List.of(0), settle());
    Bundle sent = service.getLastRequest();
    assertEquals(1_500L, sent.getLong("delay_millis"));

    b.a().a(activity, listener, 1_500L);
    // The immediate second call is refused with 1002, which is already recorded before settle.
    // settle adds nothing more, and assertSame shows that no new Bundle reached the service.
    assertEquals(List.of(0, 1002), states);
    assertEquals(List.of(0, 1002), settle());
    assertSame(sent, service.getLastRequest());
  }

  @Test
  public void stateOfTheActivityServiceAndNotificationsStopsTheGuide() throws Exception {
    // Abilities 0 give 8106. Abilities 16384 with notifications enabled give 8107. A finished
    // activity gives 8105. Each state is appended after the earlier ones.
    service.setAbilities(0);
    b.a().a(activity, listener);
    assertEquals(List.of(8106), settle());

    service.setAbilities(16384);
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
    b.a().a(activity, listener);
    assertEquals(List.of(8106, 8107), settle());

    activity.finish();
    b.a().a(activity, listener);
    assertEquals(List.of(8106, 8107, 8105), settle());
  }

  @Test
  public void noAnswerWithinThreeSecondsGivesTheTimeoutState() throws Exception {
    // A null answer leaves nothing after settle. At 2,999 ms states is still empty, and 1 ms
    // later, at 3,000 ms, the listener gets com.vivo.push.restructure.request.d.a.
    service.setAnswer(null);
    b.a().a(activity, listener);
    assertTrue(settle().isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_999));
    assertTrue(states.isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(List.of(com.vivo.push.restructure.request.d.a), states);
  }

  @Test
  public void withoutAListenerNothingHappens() throws Exception {
    // Both null-listener calls leave the service's last request unchanged. The following delayed
    // call with a listener gets 0 rather than 1002, so those calls were not counted as accepted.
    Bundle before = service.getLastRequest();
    b.a().a(activity, null);
    b.a().a(activity, null, 1_000L);
    settle();
    assertSame(before, service.getLastRequest());
    b.a().a(activity, listener, 1_000L);
    assertEquals(List.of(0), settle());
  }
}
