/*
 * Holds one process-wide background FlutterEngine and the channels that link it with UI-side
 * engines. ensureEngine initializes the Flutter loader, creates the engine, binds a MethodChannel
 * on CHANNEL_NAME and then runs the Dart entry point. Calls coming back from that Dart code go to
 * FfServicePlugin.handleCall with the app context. Messages in either direction are wrapped as a
 * map with method and args keys and delivered as onMessage: sendToService targets the background
 * channel and broadcastToUi every registered UI channel. Engine creation and teardown are
 * synchronized on the instance.
 */
package com.ixlerel.ff_service_plugin;

import android.content.Context;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 后台 Dart 引擎注册表（单例）。
 * <p>
 * 维护一个独立的 {@link FlutterEngine}，运行指定的 Dart 入口函数（默认函数名 {@code serviceMain}）。
 * UI 侧通过本注册表登记自己的 {@link MethodChannel}，从而与后台引擎互通消息。
 */
public final class ServiceEngineRegistry {

  private static final String TAG = "ServiceEngineRegistry";

  /** 后台引擎方法通道名，也用于 UI 侧通信。 */
  public static final String CHANNEL_NAME = "com.ixlerel.ff_service_plugin/channel";

  private static final String METHOD_ON_MESSAGE = "onMessage";

  /**
   * volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
   * constructed instance.
   */
  private static volatile ServiceEngineRegistry instance;

  /**
   * The application context keeps the singleton from holding on to whatever Activity or Service
   * the first caller passed.
   */
  private final Context appContext;

  private FlutterEngine serviceEngine;
  private MethodChannel serviceChannel;
  /**
   * True only while the FlutterEngine constructor runs inside ensureEngine.
   */
  private boolean creatingServiceEngine;

  /**
   * Copy-on-write, so broadcastToUi iterates a snapshot while channels are added or removed on
   * other threads; duplicates are kept and each copy gets the message.
   */
  private final List<MethodChannel> uiChannels = new CopyOnWriteArrayList<>();

  private ServiceEngineRegistry(final Context context) {
    this.appContext = context.getApplicationContext();
  }

  /** 全局单例入口。 */
  public static ServiceEngineRegistry getInstance(final Context context) {
    if (instance == null) {
      synchronized (ServiceEngineRegistry.class) {
        if (instance == null) {
          instance = new ServiceEngineRegistry(context);
        }
      }
    }
    return instance;
  }

  /** 服务引擎是否正在创建中。 */
  boolean isCreatingServiceEngine() {
    return creatingServiceEngine;
  }

  /**
   * 启动后台引擎，并执行 {@code entryPointName} 指向的 Dart 入口函数。
   * <p>
   * 引擎已存在且 Dart 仍在执行时直接返回；引擎存在但 Dart 未在执行时，先销毁再重建。
   * <p>
   * 实现要点：
   * <ol>
   *   <li>把 {@link #serviceChannel} 先绑定好再执行 entry-point，这样 Dart 侧任何首批 invokeMethod
   *       都能被路由到 {@link #handleServiceCall(MethodCall, MethodChannel.Result)}。</li>
   *   <li>entrypoint 走 {@link DartExecutor.DartEntrypoint} 形式，带 Flutter 应用 bundle 路径。</li>
   * </ol>
   *
   * @param entryPointName 暴露给 Dart 的入口函数名，为空时使用 {@code "serviceMain"}。
   */
  public synchronized void ensureEngine(final String entryPointName) {
    if (serviceEngine != null) {
      if (serviceEngine.getDartExecutor().isExecutingDart()) {
        // 引擎存活且 Dart 仍在执行，直接复用，无需重建。
        return;
      }
      // 引擎对象还在但 Dart 未在执行，销毁后重建。
      Log.w(TAG, "服务引擎存在但 Dart 未在执行，销毁后重建");
      destroyEngine();
    }
    final FlutterLoader loader = FlutterInjector.instance().flutterLoader();
    // The loader must be fully initialized before engine creation and findAppBundlePath;
    // ensureInitializationComplete blocks until it is.
    if (!loader.initialized()) {
      loader.startInitialization(appContext);
    }
    loader.ensureInitializationComplete(appContext, null);

    final String entry =
        entryPointName == null || entryPointName.isEmpty() ? FfForegroundService.DEFAULT_ENTRY_POINT : entryPointName;
    // 创建期间标记正在创建服务引擎。
    creatingServiceEngine = true;
    // The finally clears the flag even if the constructor throws; the exception then propagates
    // with serviceEngine still null.
    try {
      serviceEngine = new FlutterEngine(appContext, /* dartVmArgs = */ null, /* automaticallyRegisterPlugins = */ true);
    } finally {
      creatingServiceEngine = false;
    }
    serviceChannel =
        new MethodChannel(serviceEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
    serviceChannel.setMethodCallHandler(this::handleServiceCall);

    final DartExecutor.DartEntrypoint entrypoint =
        new DartExecutor.DartEntrypoint(loader.findAppBundlePath(), entry);
    serviceEngine.getDartExecutor().executeDartEntrypoint(entrypoint);
    Log.i(TAG, "后台引擎已启动, entrypoint=" + entry);
  }

  /** 释放后台引擎资源。 */
  public synchronized void destroyEngine() {
    if (serviceEngine == null) {
      return;
    }
    if (serviceChannel != null) {
      // The handler is unhooked before destroy so the registry stops taking calls from this engine
      // first.
      serviceChannel.setMethodCallHandler(null);
      serviceChannel = null;
    }
    serviceEngine.destroy();
    serviceEngine = null;
    Log.i(TAG, "后台引擎已销毁");
  }

  /** UI 侧注册消息通道；用于接收后台推送。 */
  public void addUiChannel(final MethodChannel channel) {
    uiChannels.add(channel);
  }

  /** 移除 UI 侧的通道。 */
  public void removeUiChannel(final MethodChannel channel) {
    uiChannels.remove(channel);
  }

  /**
   * 广播消息到所有已登记的 UI 通道。
   * <p>
   * 与 {@link #sendToService(String, Object)} 使用同种消息结构，区别在于这里由 service 端下发。
   */
  public void broadcastToUi(final String method, final Object args) {
    for (final MethodChannel channel : uiChannels) {
      // Each channel is tried separately, so one failing UI channel does not stop delivery to the
      // others.
      try {
        channel.invokeMethod(METHOD_ON_MESSAGE, buildMessage(method, args));
      } catch (final RuntimeException ignored) {
        // 个别 channel 调用失败，忽略即可。
      }
    }
  }

  /** UI 侧把消息推送给后台引擎。 */
  public boolean sendToService(final String method, final Object args) {
    // Read once into a local so a concurrent destroyEngine nulling the field cannot strike between
    // the check and the call.
    final MethodChannel channel = serviceChannel;
    if (channel == null) {
      // false means no engine channel exists; the message is dropped, not queued.
      return false;
    }
    try {
      channel.invokeMethod(METHOD_ON_MESSAGE, buildMessage(method, args));
      return true;
    } catch (final RuntimeException error) {
      return false;
    }
  }

  /** 后台引擎发来的方法调用交给 FfServicePlugin 统一处理。 */
  private void handleServiceCall(final MethodCall call, final MethodChannel.Result result) {
    // fromBroadcast is true for every call arriving from the background engine.
    FfServicePlugin.handleCall(appContext, call, result, /* fromBroadcast = */ true);
  }

  /**
   * Example: sendToService("ping", 1) delivers onMessage with the map {method: "ping", args: 1}.
   */
  private static Map<String, Object> buildMessage(final String method, final Object args) {
    final Map<String, Object> message = new HashMap<>();
    message.put("method", method);
    message.put("args", args);
    return message;
  }
}
