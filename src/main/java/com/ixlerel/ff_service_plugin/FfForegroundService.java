/*
 * Runs the Android foreground service that keeps a persistent notification up, asks
 * ServiceEngineRegistry for the Dart service engine, and shows or hides the floating window.
 * Commands arrive as Intent actions in onStartCommand. Stop, show-floating and hide-floating are
 * handled on their own. Anything else, including a null intent, rebuilds the notification,
 * restarts the uptime clock, ensures the engine and restores the floating window. The running
 * instance is published through a static weak reference that onCreate sets and onDestroy clears;
 * the static helpers use it to answer isServiceRunning, uptime and new-order alerts. Floating
 * window work happens on the main thread, either through the service lifecycle or through
 * mainHandler.
 */
package com.ixlerel.ff_service_plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

/**
 * 前台服务。
 *
 * <p>通过常驻通知保持前台运行，并通过 [ServiceEngineRegistry] 创建服务引擎，
 * 在其 [entryPoint] 中执行 Dart 逻辑；同时管理悬浮框的显隐。
 */
public class FfForegroundService extends Service {

    private static final String TAG = "FfForegroundService";

    // 服务启停指令。
    public static final String ACTION_START = "com.ixlerel.ff_service_plugin.action.START";
    public static final String ACTION_STOP = "com.ixlerel.ff_service_plugin.action.STOP";

    // 悬浮框显隐指令。
    public static final String ACTION_FLOATING_SHOW = "com.ixlerel.ff_service_plugin.action.FLOATING_SHOW";
    public static final String ACTION_FLOATING_HIDE = "com.ixlerel.ff_service_plugin.action.FLOATING_HIDE";

    // 通知相关 extras。
    public static final String EXTRA_CHANNEL_ID = "extra_channel_id";
    public static final String EXTRA_NOTIFICATION_TITLE = "extra_notification_title";
    public static final String EXTRA_NOTIFICATION_CONTENT = "extra_notification_content";
    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    // 服务引擎的 Dart 入口函数名。
    public static final String EXTRA_ENTRY_POINT = "extra_entry_point";
    // 默认入口函数名。
    public static final String DEFAULT_ENTRY_POINT = "serviceMain";

    // 默认通知渠道与通知 ID：当 Flutter 侧未传入时使用。
    private static final String DEFAULT_CHANNEL_ID = "ff_foreground_service_channel";
    /**
     * Used when the start command carries no notification id or a non-positive one.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 1001;

    private String channelId = DEFAULT_CHANNEL_ID;
    private int notificationId = DEFAULT_NOTIFICATION_ID;
    private String notificationTitle;
    private String notificationContent;

    // 最近一次调用 startForeground 时使用的通知 ID，用于通知 ID 变化时移除旧通知。
    private int shownNotificationId;

    // 记录服务启动时刻（elapsedRealtime），用于计算运行时长（秒）。
    private volatile long startUptimeMillis;

    // 悬浮框控制器，按需创建。
    private FloatingWindowController floatingWindowController;

    // 当前服务实例的弱引用，供静态辅助方法访问。
    private static volatile WeakReference<FfForegroundService> instanceRef;

    /**
     * Bound to the main looper so that static callers on any thread can hand floating window work
     * to the thread that creates and uses the controller.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Weak so that the static field never keeps a destroyed service instance in memory.
        instanceRef = new WeakReference<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it falls through to the start path below and keeps the
        // previous notification settings.
        final String action = intent != null ? intent.getAction() : null;

        // 停止指令：销毁服务引擎与前台通知，结束服务。
        if (ACTION_STOP.equals(action)) {
            // Passes startId so that stopSelf only takes effect if no newer start command has
            // arrived since this one.
            stopForegroundService(startId);
            return START_NOT_STICKY;
        }

        // 悬浮框显隐指令。
        if (ACTION_FLOATING_SHOW.equals(action)) {
            showFloatingWindow();
            return START_NOT_STICKY;
        }
        if (ACTION_FLOATING_HIDE.equals(action)) {
            hideFloatingWindow();
            return START_NOT_STICKY;
        }

        // 其余情况：创建通知并启动服务引擎。
        applyNotificationConfig(intent);
        startForegroundWithNotification();

        // Reset on every non-control command, so a repeated start restarts the uptime count from
        // zero.
        startUptimeMillis = SystemClock.elapsedRealtime();

        // 读取服务引擎的 Dart 入口函数名（未传入时为 null）。
        String entryPoint = intent != null ? intent.getStringExtra(EXTRA_ENTRY_POINT) : null;
        // A null entry point is passed through unchanged when the extra is absent.
        ServiceEngineRegistry.getInstance(this).ensureEngine(entryPoint);

        // 若悬浮框偏好为"显示"，启动后还原显示。
        restoreFloatingWindowIfEnabled();

        Log.i(TAG, "前台服务已启动");
        // START_NOT_STICKY means the system will not recreate the service on its own after the
        // process is killed; the plugin must send a new start command.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all control goes through start commands and the static
        // helpers.
        return null;
    }

    @Override
    public void onDestroy() {
        // 服务销毁时清理悬浮框与引擎。
        hideFloatingWindow();
        ServiceEngineRegistry.getInstance(this).destroyEngine();
        clearInstanceRef();
        Log.i(TAG, "前台服务已销毁");
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 用户从最近任务划走应用时，清理悬浮框与引擎，结束前台服务。
        Log.i(TAG, "应用已从任务列表移除，停止前台服务与悬浮窗");
        hideFloatingWindow();
        // Uses the stop variant without a startId, which stops the service regardless of any
        // pending start commands.
        stopForegroundService();
        super.onTaskRemoved(rootIntent);
    }

    // ─── 静态辅助方法（供 FfServicePlugin 或外部模块调用） ───

    /**
     * 查询服务是否正在运行。
     */
    public static boolean isServiceRunning() {
        // True from onCreate until onDestroy clears the reference or the instance is garbage
        // collected.
        return getInstance() != null;
    }

    /**
     * 获取服务运行时长（秒）。
     *
     * @return 运行时长；服务未运行或尚未记录到启动时刻时返回 0
     */
    public static long getUptimeSeconds() {
        FfForegroundService instance = getInstance();
        // Zero marks the not-yet-started state: onCreate has run, but no start command has set the
        // clock yet.
        if (instance == null || instance.startUptimeMillis == 0L) {
            return 0L;
        }
        // Integer division truncates. For example, a start at 5000 ms with the clock now at 17500
        // ms gives 12500 / 1000 = 12 seconds. elapsedRealtime keeps counting during deep sleep.
        return (SystemClock.elapsedRealtime() - instance.startUptimeMillis) / 1000L;
    }

    /**
     * 新订单到达通知。
     * <p>在主线程让悬浮框显示新订单提示。</p>
     */
    public static void notifyNewOrder() {
        FfForegroundService instance = getInstance();
        if (instance == null) {
            Log.w(TAG, "服务未运行，忽略新订单提示");
            return;
        }
        // The controller is only touched on the main thread. If the floating window was never
        // shown, the alert is dropped without logging.
        instance.mainHandler.post(() -> {
            if (instance.floatingWindowController != null) {
                instance.floatingWindowController.showNewOrderAlert();
            }
        });
    }

    /**
     * 获取当前服务实例（弱引用解引用）。
     */
    private static FfForegroundService getInstance() {
        WeakReference<FfForegroundService> ref = instanceRef;
        return ref != null ? ref.get() : null;
    }

    private void clearInstanceRef() {
        WeakReference<FfForegroundService> ref = instanceRef;
        // Only clears the reference if it still points at this instance, so a late onDestroy of an
        // old instance cannot erase a newer one.
        if (ref != null && ref.get() == this) {
            instanceRef = null;
        }
    }

    // ─── 内部服务管理方法 ───

    private void stopForegroundService(int startId) {
        ServiceEngineRegistry.getInstance(this).destroyEngine();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
        Log.i(TAG, "前台服务已停止");
    }

    /** 无 startId 版本，供 onTaskRemoved 使用。 */
    private void stopForegroundService() {
        ServiceEngineRegistry.getInstance(this).destroyEngine();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        Log.i(TAG, "前台服务已停止");
    }

    // ─── 通知相关 ───

    private void applyNotificationConfig(Intent intent) {
        // Without an intent the fields keep the values from the previous start, or their defaults
        // on the first start.
        if (intent == null) {
            return;
        }
        String intentChannelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
        // Both a null and an empty channel id fall back to the default channel.
        channelId = intentChannelId != null && !intentChannelId.isEmpty()
                ? intentChannelId
                : DEFAULT_CHANNEL_ID;

        int intentNotificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID);
        // Zero and negative ids are replaced; for example, -5 becomes 1001, because
        // startForeground rejects id 0.
        notificationId = intentNotificationId > 0 ? intentNotificationId : DEFAULT_NOTIFICATION_ID;

        // Absent extras reset these fields to null. A later start without a title therefore goes
        // back to the string resource instead of keeping the previous title.
        notificationTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
        notificationContent = intent.getStringExtra(EXTRA_NOTIFICATION_CONTENT);
    }

    private void startForegroundWithNotification() {
        // Runs on every start so that a newly chosen channelId exists before the notification is
        // posted to it.
        createNotificationChannel();

        // 先解析图标资源，再决定是否设置 large icon。
        int iconResId = resolveAppIconResId();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconResId)
                .setContentTitle(notificationTitle != null
                        ? notificationTitle
                        : getString(R.string.ff_notification_title))
                .setContentText(notificationContent != null
                        ? notificationContent
                        : getString(R.string.ff_notification_text))
                .setContentIntent(buildOpenAppPendingIntent())
                .setOngoing(true);

        // 宿主已配置应用图标时才设置 large icon。
        if (iconResId != R.drawable.ff_ic_notification) {
            // decodeIconBitmap may return null, which leaves the large icon unset.
            builder.setLargeIcon(decodeIconBitmap(iconResId));
        }

        Notification notification = builder.build();

        // From Android 14 a foreground service must declare its type at start; this path passes
        // the special-use type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            );
        } else {
            startForeground(notificationId, notification);
        }

        // 通知 ID 变化时移除旧通知，避免状态栏出现两条残留。
        if (shownNotificationId != 0 && shownNotificationId != notificationId) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.cancel(shownNotificationId);
            }
        }
        shownNotificationId = notificationId;
    }

    /**
     * 构造点击通知后启动宿主主 Activity 的 PendingIntent。
     */
    private PendingIntent buildOpenAppPendingIntent() {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        // Without a launcher activity the notification gets a null content intent, and tapping it
        // does nothing.
        if (launchIntent == null) {
            Log.w(TAG, "未找到宿主应用启动入口，通知点击将无响应");
            return null;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Request code 0
        // with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each rebuild.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, launchIntent, flags);
    }

    /**
     * 解析宿主 App 的应用图标资源 ID；若读取失败则回退为插件默认图标。
     */
    private int resolveAppIconResId() {
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            // An icon of 0 means the app declares no icon, which also falls back to the plugin
            // icon.
            if (appInfo.icon != 0) {
                return appInfo.icon;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "读取应用图标失败，回退插件默认通知图标", e);
        }
        return R.drawable.ff_ic_notification;
    }

    /**
     * 将图标资源解码为 large icon；无法获取 Drawable 时返回 null。
     */
    private Bitmap decodeIconBitmap(int iconResId) {
        Drawable drawable = getDrawable(iconResId);
        if (drawable == null) {
            return null;
        }
        // Adaptive and vector icons are not BitmapDrawable, so they are rendered onto a canvas
        // below.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                return bitmap;
            }
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // 无固有尺寸时按 108dp 取下限。
        if (width <= 0 || height <= 0) {
            float density = getResources().getDisplayMetrics().density;
            int targetSize = Math.round(108 * density);
            width = Math.max(width, targetSize);
            height = Math.max(height, targetSize);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        // Stretches the drawable to fill the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void createNotificationChannel() {
        // Low importance posts the ongoing notification without sound. Recreating an existing
        // channel id does not add a duplicate channel.
        NotificationChannel channel = new NotificationChannel(
                channelId,
                getString(R.string.ff_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    // ─── 悬浮框管理 ───

    private void showFloatingWindow() {
        // Without the overlay permission the command is dropped, even if the stored preference
        // says to show the window.
        if (!Settings.canDrawOverlays(this)) {
            Log.w(TAG, "缺少悬浮窗权限，忽略显示指令");
            return;
        }
        // Created once per service instance and reused, so repeated show commands call attach on
        // the same controller.
        if (floatingWindowController == null) {
            floatingWindowController = new FloatingWindowController(this);
        }
        floatingWindowController.attach();
    }

    private void hideFloatingWindow() {
        // Does nothing if the window was never shown in this service instance.
        if (floatingWindowController != null) {
            floatingWindowController.detach();
        }
    }

    private void restoreFloatingWindowIfEnabled() {
        // FfServicePlugin writes this preference before it sends show or hide commands, so the
        // floating state carries over when the service starts again.
        if (FloatingWindowController.isFloatingEnabled(this)) {
            showFloatingWindow();
        }
    }
}
