package com.ixlerel.ff_service_plugin;

/**
 * 本地 R 引用：只暴露插件用到的资源 ID。
 */
public final class R {
  private R() {
  }

  public static final class layout {
    public static int ff_floating_window = 0x7f0b0022;

    private layout() {
    }
  }

  public static final class id {
    public static int ff_tv_state = 0x7f080075;

    private id() {
    }
  }

  public static final class drawable {
    public static int ff_ic_notification = 0x7f070070;

    private drawable() {
    }
  }

  public static final class string {
    public static int ff_notification_channel_name = 0x7f0e0089;
    public static int ff_notification_title = 0x7f0e008b;
    public static int ff_notification_text = 0x7f0e008a;
    public static int ff_floating_idle_text = 0x7f0e0087;
    public static int ff_floating_new_order_text = 0x7f0e0088;

    private string() {
    }
  }

  public static final class color {
    public static int ff_floating_ring_red = 0x7f050047;
    public static int ff_floating_ring_yellow = 0x7f050048;
    public static int ff_floating_bg_white = 0x7f050046;
    public static int ff_floating_text_orange = 0x7f050049;

    private color() {
    }
  }

  public static final class dimen {
    public static int ff_floating_window_size = 0x7f060064;
    public static int ff_floating_ring_thickness = 0x7f060061;
    public static int ff_floating_text_size_idle = 0x7f060063;
    public static int ff_floating_text_size_alert = 0x7f060062;

    private dimen() {
    }
  }
}
