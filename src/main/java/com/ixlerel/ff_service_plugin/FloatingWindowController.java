/*
 * Shows a draggable overlay bubble for the host service, keeps its on/off flag and position in a
 * private SharedPreferences file, and flashes a timed alert on it. attach inflates the view,
 * builds window params from the saved position, wires the touch handler and adds the view. detach
 * cancels the pending timer, stops the ring animation and removes the view. Both return early when
 * already in the requested state. showNewOrderAlert posts to the main looper, swaps the text,
 * starts the RotatingRingDrawable and schedules a revert. The touch listener drags the window
 * within the screen, then either saves the position or fires the click that launches the host app.
 */
package com.ixlerel.ff_service_plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.TextView;

/**
 * 悬浮球控制器。
 * <p>
 * 负责创建/移除顶层悬浮窗视图、处理拖拽与点击、维护抢单警报状态定时器。
 */
public class FloatingWindowController {

  private static final String TAG = "FloatingWindowController";

  /** 抢单警报保持时长（毫秒）。 */
  static final long NEW_ORDER_ALERT_MILLIS = 5_000L;

  /**
   * Preferences file shared by the static enabled flag and the saved bubble position; KEY_X and
   * KEY_Y are written only after a drag ends.
   */
  private static final String SP_NAME = "ff_floating_window";
  private static final String KEY_ENABLED = "key_enabled";
  private static final String KEY_X = "key_x";
  private static final String KEY_Y = "key_y";
  /**
   * Fallback offsets in pixels from the top-start corner set by the window gravity, used until a
   * drag has been saved.
   */
  private static final int DEFAULT_X = 40;
  private static final int DEFAULT_Y = 400;

  private final FfForegroundService hostService;
  private final WindowManager windowManager;
  /**
   * Alert UI updates and the revert timer all run on this main-looper handler, so
   * showNewOrderAlert may be called from any thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Distance in pixels a finger must travel from the down point before the gesture counts as a
   * drag instead of a tap.
   */
  private final int touchSlop;

  private View rootView;
  private TextView tvState;
  private RotatingRingDrawable backgroundDrawable;
  /**
   * Pending revert callback; non-null only while an alert is showing, so cancelRevertToIdle can
   * drop it when a new alert arrives or the view is detached.
   */
  private Runnable revertToIdleRunnable;
  private WindowManager.LayoutParams windowParams;

  /**
   * Captured on ACTION_DOWN so each move sets the window to its start origin plus the total finger
   * delta, rather than adding up per-event steps.
   */
  private float downRawX;
  private float downRawY;
  private int gestureStartX;
  private int gestureStartY;
  private boolean hasMoved;
  /**
   * Refreshed on every ACTION_DOWN and used as the clamp bound for that gesture.
   */
  private Point screenSize;
  private boolean isAttached;

  public FloatingWindowController(final FfForegroundService hostService) {
    this.hostService = hostService;
    this.windowManager = (WindowManager) hostService.getSystemService(Context.WINDOW_SERVICE);
    this.touchSlop = ViewConfiguration.get(hostService).getScaledTouchSlop();
    this.screenSize = new Point();
  }

  /** 读取是否启用悬浮球。 */
  public static boolean isFloatingEnabled(final Context context) {
    // Returns false when nothing has been stored yet.
    return getPrefs(context).getBoolean(KEY_ENABLED, false);
  }

  /** 持久化是否启用悬浮球。 */
  public static void setFloatingEnabled(final Context context, final boolean enabled) {
    getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
  }

  private static SharedPreferences getPrefs(final Context context) {
    return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
  }

  /** 将悬浮球视图附着到窗口管理器。 */
  public void attach() {
    if (isAttached) {
      return;
    }
    // Without overlay permission the call returns early with isAttached still false, so a later
    // attach can retry.
    if (!Settings.canDrawOverlays(hostService)) {
      Log.w(TAG, "缺少悬浮窗权限，忽略附着请求");
      return;
    }
    rootView = LayoutInflater.from(hostService).inflate(R.layout.ff_floating_window, null);
    tvState = rootView.findViewById(R.id.ff_tv_state);
    backgroundDrawable = createBackgroundDrawable();
    rootView.setBackground(backgroundDrawable);
    // Params and the touch handler must exist before addView, because the listener reads
    // windowParams on every event.
    windowParams = buildWindowParams();
    initDragAndClick();
    try {
      windowManager.addView(rootView, windowParams);
    } catch (RuntimeException error) {
      Log.e(TAG, "添加悬浮窗失败", error);
      rootView = null;
      tvState = null;
      backgroundDrawable = null;
      return;
    }
    isAttached = true;
  }

  /** 将悬浮球视图从窗口管理器移除。 */
  public void detach() {
    if (!isAttached) {
      return;
    }
    // The revert timer and animator are stopped before removal so neither acts on the view after
    // it leaves the window.
    cancelRevertToIdle();
    stopBorderRotation();
    try {
      windowManager.removeView(rootView);
    } catch (IllegalArgumentException ignored) {
      Log.w(TAG, "悬浮窗视图已被移除", ignored);
    }
    isAttached = false;
    rootView = null;
    tvState = null;
    backgroundDrawable = null;
  }

  /** 触发有新订单的警报：文字切换为大号，边框开始旋转；5 秒后恢复默认。 */
  public void showNewOrderAlert() {
    mainHandler.post(() -> {
      // When not attached the alert is dropped, not queued.
      if (tvState == null) {
        return;
      }
      // A repeated alert restarts the window: two alerts 3 s apart cancel the first revert, so the
      // alert shows until 8 s after the first one.
      cancelRevertToIdle();
      tvState.setText(R.string.ff_floating_new_order_text);
      applyTextSize(tvState, R.dimen.ff_floating_text_size_alert);
      startBorderRotation();
      revertToIdleRunnable =
          () -> {
            // Cleared first so a later cancelRevertToIdle does not try to remove a callback that
            // has already run.
            revertToIdleRunnable = null;
            if (tvState != null) {
              showIdleText(tvState);
            }
            stopBorderRotation();
          };
      mainHandler.postDelayed(revertToIdleRunnable, NEW_ORDER_ALERT_MILLIS);
    });
  }

  private void showIdleText(final TextView view) {
    view.setText(R.string.ff_floating_idle_text);
    applyTextSize(view, R.dimen.ff_floating_text_size_idle);
  }

  private RotatingRingDrawable createBackgroundDrawable() {
    final Resources res = hostService.getResources();
    return new RotatingRingDrawable(
        res.getColor(R.color.ff_floating_ring_red, null),
        res.getColor(R.color.ff_floating_ring_yellow, null),
        res.getColor(R.color.ff_floating_bg_white, null),
        res.getDimensionPixelSize(R.dimen.ff_floating_ring_thickness));
  }

  private void startBorderRotation() {
    if (backgroundDrawable != null) {
      backgroundDrawable.start();
    }
  }

  private void stopBorderRotation() {
    if (backgroundDrawable != null) {
      backgroundDrawable.stop();
    }
  }

  private void applyTextSize(final TextView view, final int dimenId) {
    // The dimension is already in pixels, so the unit is PX; otherwise setTextSize would scale it
    // again as sp.
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, hostService.getResources().getDimensionPixelSize(dimenId));
  }

  private void cancelRevertToIdle() {
    if (revertToIdleRunnable != null) {
      mainHandler.removeCallbacks(revertToIdleRunnable);
      revertToIdleRunnable = null;
    }
  }

  private WindowManager.LayoutParams buildWindowParams() {
    final int size = hostService.getResources().getDimensionPixelSize(R.dimen.ff_floating_window_size);
    // Square window of the dimen size; NOT_FOCUSABLE leaves key focus with the app underneath and
    // NOT_TOUCH_MODAL lets touches outside the bubble reach other windows.
    final WindowManager.LayoutParams params =
        new WindowManager.LayoutParams(
            size,
            size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT);
    // x and y become offsets from the top-start corner, matching the 0-based clamp range used
    // while dragging.
    params.gravity = Gravity.TOP | Gravity.START;
    params.x = getPrefs(hostService).getInt(KEY_X, DEFAULT_X);
    params.y = getPrefs(hostService).getInt(KEY_Y, DEFAULT_Y);
    return params;
  }

  private void initDragAndClick() {
    rootView.setOnClickListener(view -> launchHostApp());
    rootView.setOnTouchListener(
        (view, event) -> {
          switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              downRawX = event.getRawX();
              downRawY = event.getRawY();
              gestureStartX = windowParams.x;
              gestureStartY = windowParams.y;
              hasMoved = false;
              screenSize = getScreenSize();
              // Consuming DOWN is what makes the later MOVE and UP events arrive at this listener.
              return true;
            case MotionEvent.ACTION_MOVE:
              final int deltaX = (int) (event.getRawX() - downRawX);
              final int deltaY = (int) (event.getRawY() - downRawY);
              // The window stays put until one axis passes touchSlop; once hasMoved is set the
              // slop check is skipped, so small later movements still drag.
              if (!hasMoved
                  && Math.abs(deltaX) < touchSlop
                  && Math.abs(deltaY) < touchSlop) {
                return true;
              }
              hasMoved = true;
              // Example: screen width 1080, view width 150, start x 900 and delta +200 give 1100,
              // clamped to 930 so the bubble stays fully on screen.
              windowParams.x = clamp(gestureStartX + deltaX, 0, screenSize.x - rootView.getWidth());
              windowParams.y = clamp(gestureStartY + deltaY, 0, screenSize.y - rootView.getHeight());
              windowManager.updateViewLayout(rootView, windowParams);
              return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              if (hasMoved) {
                saveWindowPosition();
              } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The touch listener consumes every event, so the click listener only fires
                // through this call; a drag saves its position instead, and a cancelled tap
                // does nothing.
                view.performClick();
              }
              return true;
            default:
              return false;
          }
        });
  }

  private void launchHostApp() {
    final Intent intent =
        hostService.getPackageManager().getLaunchIntentForPackage(hostService.getPackageName());
    // getLaunchIntentForPackage returns null when the package has no launcher activity.
    if (intent == null) {
      Log.w(TAG, "未找到宿主应用启动 Intent，忽略点击");
      return;
    }
    // Starting an activity from a service context needs NEW_TASK because there is no calling task
    // to join.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    hostService.startActivity(intent);
  }

  private void saveWindowPosition() {
    // apply writes asynchronously, so the ACTION_UP handler on the main thread does not wait for
    // disk.
    getPrefs(hostService)
        .edit()
        .putInt(KEY_X, windowParams.x)
        .putInt(KEY_Y, windowParams.y)
        .apply();
  }

  @SuppressWarnings("deprecation")
  private Point getScreenSize() {
    // API 30 and later read the current window bounds; older versions use the deprecated Display
    // size, which the annotation covers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      final WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
      return new Point(metrics.getBounds().width(), metrics.getBounds().height());
    }
    final Point point = new Point();
    windowManager.getDefaultDisplay().getSize(point);
    return point;
  }

  private int clamp(final int value, final int min, final int max) {
    // If max falls below min, for a view wider than the screen, min wins and the result is 0.
    return Math.max(min, Math.min(value, max));
  }
}
