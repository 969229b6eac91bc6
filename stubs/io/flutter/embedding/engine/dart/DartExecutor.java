package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the Flutter engine's Dart executor. There is no Dart VM: the app's Dart code is
 * played in Java, registered by entry-point name with {@link #setDartCode}, and talks to the
 * platform side through {@link #getDartMessenger()}. Calls are delivered on the sender's thread.
 */
public class DartExecutor {
  private static final Map<String, Consumer<BinaryMessenger>> DART_CODE = new ConcurrentHashMap<>();

  private final Side platform = new Side();
  private final Side dart = new Side();
  private boolean executingDart;

  public DartExecutor() {
    platform.peer = dart;
    dart.peer = platform;
  }

  /** Registers the Dart code that an entry point of that name runs; null removes it. */
  public static void setDartCode(String dartEntrypointFunctionName, Consumer<BinaryMessenger> code) {
    if (code == null) {
      DART_CODE.remove(dartEntrypointFunctionName);
    } else {
      DART_CODE.put(dartEntrypointFunctionName, code);
    }
  }

  /** The platform side, where plugins set their handlers. */
  public BinaryMessenger getBinaryMessenger() {
    return platform;
  }

  /** The Dart side of this engine. */
  public BinaryMessenger getDartMessenger() {
    return dart;
  }

  public boolean isExecutingDart() {
    return executingDart;
  }

  /** Runs the Dart code registered under the entry point's name, if any; once per engine. */
  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    if (executingDart) {
      return;
    }
    executingDart = true;
    Consumer<BinaryMessenger> code = DART_CODE.get(dartEntrypoint.dartEntrypointFunctionName);
    if (code != null) {
      code.accept(dart);
    }
  }

  /** The engine is destroyed: Dart stops and no channel delivers any more. */
  public void onDetachedFromJNI() {
    executingDart = false;
    platform.handlers.clear();
    dart.handlers.clear();
  }

  public static class DartEntrypoint {
    public final String pathToBundle;
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
      this.pathToBundle = pathToBundle;
      this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }
  }

  private static final class Side implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private Side peer;

    @Override
    public void send(String channel, MethodCall message, MethodChannel.Result callback) {
      MethodChannel.Result reply = callback != null ? callback : IGNORED;
      MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
      if (handler == null) {
        reply.notImplemented();
      } else {
        handler.onMethodCall(message, reply);
      }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      if (handler == null) {
        handlers.remove(channel);
      } else {
        handlers.put(channel, handler);
      }
    }
  }

  private static final MethodChannel.Result IGNORED =
      new MethodChannel.Result() {
        @Override
        public void success(Object result) {}

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {}

        @Override
        public void notImplemented() {}
      };
}
