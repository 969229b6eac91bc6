package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's messenger: one side of an engine, platform or Dart. A call
 * sent on a channel goes to the handler that the other side set for that channel name.
 */
public interface BinaryMessenger {
  /** Sends a call to the other side; the reply, if the callback is not null, comes back to it. */
  void send(String channel, MethodCall message, MethodChannel.Result callback);

  /** Sets the handler of this side's calls on the channel; null removes it. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
