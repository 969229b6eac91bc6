package io.flutter.plugin.common;

import java.util.Map;

/** Stand-in for the Flutter engine's method call: a method name and its arguments. */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value of key in map arguments; null when there are no arguments. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) {
      return null;
    }
    return (T) ((Map<?, ?>) arguments).get(key);
  }
}
