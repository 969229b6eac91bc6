/*
 * Launches MainActivity through AndroidHost and checks that both plugins are on its engine and
 * answer their channels with fresh state. It also checks that the plugin's layout, ids and strings
 * resolve from the app's context.
 */
package com.ixlerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixlerel.ff_service_plugin.FfServicePlugin;
import com.ixlerel.ff_service_plugin.R;
import com.ixlerel.huawei_push_platform.HuaweiPushPlatformPlugin;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchAttachesBothPluginsAndTheirChannelsAnswer() {
    AndroidHost host = new AndroidHost();
    FlutterEngine engine = host.activity.get().getFlutterEngine();
    // The registry finds each plugin by its class, so a null here means that plugin was not added
    // at launch.
    assertNotNull(engine.getPlugins().get(FfServicePlugin.class));
    assertNotNull(engine.getPlugins().get(HuaweiPushPlatformPlugin.class));

    // A fresh host gives isRunning false and an empty token.
    assertEquals(false, host.dart("com.ixlerel.ff_service_plugin/channel").call("isRunning", null).value);
    assertEquals("", host.dart("huawei_push_platform").call("getRegID", null).value);
  }

  @Test
  public void resourcesResolveThroughTheIdsOfR() {
    Context context = new AndroidHost().activity.get();
    // A null root inflates the layout detached from any parent, which is enough to read its text.
    View bubble = LayoutInflater.from(context).inflate(R.layout.ff_floating_window, null);
    TextView state = bubble.findViewById(R.id.ff_tv_state);
    assertEquals(context.getString(R.string.ff_floating_idle_text), state.getText().toString());
    // The title is checked as a literal, so a changed string resource fails here.
    assertEquals("Order service running", context.getString(R.string.ff_notification_title));
  }
}
