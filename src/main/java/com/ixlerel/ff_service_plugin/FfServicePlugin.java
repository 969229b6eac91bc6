/*
 * Flutter plugin that lets the UI engine drive the foreground service over a MethodChannel named
 * by ServiceEngineRegistry.CHANNEL_NAME. On attach, each instance registers its channel with
 * ServiceEngineRegistry, unless the registry reports that a service engine is being created; in
 * that case the instance stays inert. Calls go to the static handleCall, which turns them into
 * service Intents, static service queries, registry messages, preference writes or a toast. The
 * fromBroadcast flag decides whether invoke goes to the service engine or out to the UI engines.
 * Only the overlay permission request stays on the instance, because it needs the Activity tracked
 * by the ActivityAware callbacks.
 */
package com.ixlerel.ff_service_plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 前台服务插件。
 *
 * <p>实现 [FlutterPlugin] 和 [ActivityAware] 以支援：
 * <ul>
 *   <li>服务引擎创建期间附着时跳过注册（[#onAttachedToEngine]）。</li>
 *   <li>UI 引擎通过 [MethodChannel] 控制服务启停、通信、悬浮框管理。</li>
 * </ul>
 *
 * <p>该插件在 Activity 绑定后提供悬浮框权限申请能力。
 */
public class FfServicePlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private static final String METHOD_START = "start";
    private static final String METHOD_STOP = "stop";
    private static final String METHOD_INVOKE = "invoke";
    private static final String METHOD_NOTIFY_NEW_ORDER = "notifyNewOrder";
    private static final String METHOD_IS_RUNNING = "isRunning";
    private static final String METHOD_UPTIME_SECONDS = "uptimeSeconds";
    private static final String METHOD_SHOW_TOAST = "showToast";
    // 悬浮框相关方法。
    private static final String METHOD_SET_FLOATING_ENABLED = "setFloatingEnabled";
    private static final String METHOD_IS_FLOATING_ENABLED = "isFloatingEnabled";
    private static final String METHOD_CAN_DRAW_OVERLAYS = "canDrawOverlays";
    private static final String METHOD_REQUEST_OVERLAY_PERMISSION = "requestOverlayPermission";

    /**
     * Null until a UI engine attaches; it stays set after detach.
     */
    private Context applicationContext;
    private MethodChannel uiChannel;
    /**
     * Set only between the attach and detach callbacks, and null during configuration changes.
     */
    private Activity boundActivity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // 服务引擎创建期间附着时跳过，不注册 UI Channel。
        if (ServiceEngineRegistry.getInstance(binding.getApplicationContext()).isCreatingServiceEngine()) {
            // Leaves applicationContext and uiChannel null, so onDetachedFromEngine does nothing
            // for this instance.
            return;
        }
        applicationContext = binding.getApplicationContext();
        uiChannel = new MethodChannel(
                binding.getBinaryMessenger(),
                ServiceEngineRegistry.CHANNEL_NAME
        );
        uiChannel.setMethodCallHandler(this);
        // 将 UI Channel 登记到注册表，用于接收发往 UI 的广播。
        ServiceEngineRegistry.getInstance(applicationContext).addUiChannel(uiChannel);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (uiChannel != null) {
            ServiceEngineRegistry.getInstance(applicationContext).removeUiChannel(uiChannel);
            uiChannel.setMethodCallHandler(null);
            uiChannel = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Handled here rather than in handleCall because it needs boundActivity; the matching case
        // in handleCall only answers no_activity to callers that have no Activity.
        if (METHOD_REQUEST_OVERLAY_PERMISSION.equals(call.method)) {
            requestOverlayPermission(result);
            return;
        }
        // Always passes false, so an invoke from a UI engine is sent to the service engine.
        handleCall(applicationContext, call, result, false);
    }

    /**
     * 处理 MethodCall 的公共逻辑。
     *
     * @param context       应用上下文
     * @param call          来自 Dart 侧的方法调用
     * @param result        结果回调
     * @param fromBroadcast true 时 invoke 方法广播给 UI 引擎；
     *                      false 时发送给服务引擎
     */
    static void handleCall(
            Context context,
            MethodCall call,
            MethodChannel.Result result,
            boolean fromBroadcast
    ) {
        if (context == null) {
            // Reported when handleCall is given a null context, so Dart receives an error instead
            // of the call failing later.
            result.error("no_context", "插件尚未附着到任何引擎", null);
            return;
        }

        switch (call.method) {
            case METHOD_START: {
                startService(context, call, result);
                break;
            }

            case METHOD_STOP: {
                Intent stopIntent = serviceCommand(
                        context,
                        FfForegroundService.ACTION_STOP,
                        null
                );
                // Plain startService is used because the stop branch never calls startForeground,
                // which a startForegroundService launch would require. The result succeeds
                // immediately, before the service has processed the stop.
                context.startService(stopIntent);
                result.success(null);
                break;
            }

            case METHOD_INVOKE: {
                String method = call.argument("method");
                Object args = call.argument("args");
                ServiceEngineRegistry registry = ServiceEngineRegistry.getInstance(context);
                if (fromBroadcast) {
                    // Reports true once broadcastToUi returns; it does not confirm that any UI
                    // engine received the message.
                    registry.broadcastToUi(method, args);
                    result.success(true);
                } else {
                    // Returns to Dart whatever sendToService returns.
                    result.success(registry.sendToService(method, args));
                }
                break;
            }

            case METHOD_NOTIFY_NEW_ORDER: {
                FfForegroundService.notifyNewOrder();
                result.success(null);
                break;
            }

            case METHOD_IS_RUNNING: {
                // Reads the service's static weak reference directly, without any Intent.
                result.success(FfForegroundService.isServiceRunning());
                break;
            }

            case METHOD_UPTIME_SECONDS: {
                result.success(FfForegroundService.getUptimeSeconds());
                break;
            }

            // ─── 悬浮框管理 ───

            case METHOD_SET_FLOATING_ENABLED: {
                // A missing or non-Boolean argument counts as false.
                boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
                // Written before the command so that a later start restores the same state through
                // restoreFloatingWindowIfEnabled.
                FloatingWindowController.setFloatingEnabled(context, enabled);
                // 持久化偏好后发送服务指令。
                String action = enabled
                        ? FfForegroundService.ACTION_FLOATING_SHOW
                        : FfForegroundService.ACTION_FLOATING_HIDE;
                Intent floatingIntent = serviceCommand(context, action, null);
                context.startService(floatingIntent);
                result.success(null);
                break;
            }

            case METHOD_IS_FLOATING_ENABLED: {
                result.success(FloatingWindowController.isFloatingEnabled(context));
                break;
            }

            case METHOD_CAN_DRAW_OVERLAYS: {
                // Only reports the permission; requesting it goes through
                // requestOverlayPermission.
                result.success(Settings.canDrawOverlays(context));
                break;
            }

            // 此处无 Activity，无法申请悬浮窗权限。
            case METHOD_REQUEST_OVERLAY_PERMISSION: {
                result.error("no_activity", "悬浮窗权限申请需要界面处于前台", null);
                break;
            }

            case METHOD_SHOW_TOAST: {
                String message = call.argument("message");
                // A missing message shows an empty toast.
                Toast.makeText(context, message != null ? message : "", Toast.LENGTH_SHORT).show();
                result.success(null);
                break;
            }

            default:
                // Unknown method names report notImplemented to Dart.
                result.notImplemented();
                break;
        }
    }

    private static void startService(
            Context context,
            MethodCall call,
            MethodChannel.Result result
    ) {
        String entryPoint = call.argument("entryPoint");
        Intent startIntent = serviceCommand(
                context,
                FfForegroundService.ACTION_START,
                entryPoint
        );
        putNotificationExtras(startIntent, call);
        // ContextCompat uses startForegroundService on Android 8 and later, and startService
        // before that. The service must then call startForeground, which onStartCommand does on
        // this path. Success is sent before the service has started.
        ContextCompat.startForegroundService(context, startIntent);
        result.success(null);
    }

    /**
     * 将 Flutter 侧 start() 传来的通知配置透传给前台服务。
     */
    private static void putNotificationExtras(Intent intent, MethodCall call) {
        String channelId = call.argument("notificationChannelId");
        String title = call.argument("initialNotificationTitle");
        String content = call.argument("initialNotificationContent");
        // Boxed so that an absent id can be told apart from 0.
        Integer notificationId = call.argument("foregroundServiceNotificationId");

        // Only values that were provided are set; missing ones let the service fall back to its
        // defaults, such as notification id 1001.
        if (channelId != null) {
            intent.putExtra(FfForegroundService.EXTRA_CHANNEL_ID, channelId);
        }
        if (title != null) {
            intent.putExtra(FfForegroundService.EXTRA_NOTIFICATION_TITLE, title);
        }
        if (content != null) {
            intent.putExtra(FfForegroundService.EXTRA_NOTIFICATION_CONTENT, content);
        }
        if (notificationId != null) {
            intent.putExtra(FfForegroundService.EXTRA_NOTIFICATION_ID, notificationId);
        }
    }

    private static Intent serviceCommand(Context context, String action, String entryPoint) {
        // An explicit component, so only FfForegroundService receives the command.
        Intent intent = new Intent(context, FfForegroundService.class);
        intent.setAction(action);
        // 服务引擎的 Dart 入口函数名由参数传入，Service 端透传给
        // ServiceEngineRegistry。
        if (entryPoint != null) {
            intent.putExtra(FfForegroundService.EXTRA_ENTRY_POINT, entryPoint);
        }
        return intent;
    }

    // ─── 系统悬浮窗权限申请 ───

    /**
     * 打开系统"显示在其他应用上层"设置页面申请悬浮窗权限。
     * <p>需要已绑定 Activity，否则返回 no_activity 错误。</p>
     */
    private void requestOverlayPermission(MethodChannel.Result result) {
        if (boundActivity == null) {
            result.error("no_activity", "悬浮窗权限申请需要界面处于前台", null);
            return;
        }
        // The package: URI opens this app's entry in the overlay settings instead of the full app
        // list.
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + boundActivity.getPackageName())
        );
        boundActivity.startActivity(intent);
        // Success means the settings screen was launched, not that the permission was granted;
        // canDrawOverlays has to be checked afterwards.
        result.success(null);
    }

    // ─── ActivityAware 实现（为悬浮窗权限申请提供 Activity 上下文） ───

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        boundActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared during rotation, so a request made then gets no_activity until the Activity
        // reattaches.
        boundActivity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        boundActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        boundActivity = null;
    }
}
