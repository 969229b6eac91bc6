/*
 * Binds a MethodChannel on a given messenger, standing in for Dart code. It answers every incoming
 * call with success(null) after recording the call and the thread it arrived on. Outgoing calls
 * return a Reply whose fields fill when the platform side answers, and arguments builds the map
 * form Dart uses.
 */
package com.ixlerel.app;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the Dart side of one channel: sends calls as Dart would and keeps the calls that arrive. */
public final class Dart {
  public final List<MethodCall> received = new CopyOnWriteArrayList<>();
  /**
   * Each entry matches received by index, so tests can check which thread delivered a given call.
   */
  public final List<Thread> receivedOn = new CopyOnWriteArrayList<>();
  private final MethodChannel channel;

  public Dart(BinaryMessenger dartMessenger, String channelName) {
    channel = new MethodChannel(dartMessenger, channelName);
    channel.setMethodCallHandler(
        (call, result) -> {
          received.add(call);
          receivedOn.add(Thread.currentThread());
          // Answering lets the platform side's own result callback complete, instead of leaving it
          // waiting.
          result.success(null);
        });
  }

  /** Map arguments, as Dart sends them, from keys and values in turn. */
  public static Map<String, Object> arguments(Object... keysAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    // Pairs are read two at a time, so arguments("enabled", true) gives {enabled=true}. An empty
    // list gives an empty map, not null, and an odd count throws on the last key.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return arguments;
  }

  public Reply call(String method, Object arguments) {
    Reply reply = new Reply();
    // The reply is returned at once, and its fields are set whenever the answer arrives, which can
    // be after this call returns.
    channel.invokeMethod(method, arguments, reply);
    return reply;
  }

  /** What came back for one call. */
  public static final class Reply implements MethodChannel.Result {
    public Object value;
    public String errorCode;
    public boolean notImplemented;

    @Override
    public void success(Object result) {
      value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
      // Only the code is kept; the message and details are dropped.
      errorCode = code;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
    }

    @Override
    public String toString() {
      // Not implemented is checked first, then an error, and otherwise the result, for example
      // "success true".
      return notImplemented ? "not implemented" : errorCode != null ? "error " + errorCode : "success " + value;
    }
  }
}
