package io.flutter.embedding.engine.plugins;

/** Stand-in for the Flutter engine's plugin registry: the plugins that one engine holds. */
public interface PluginRegistry {
  /** Attaches the plugin to the engine; a second plugin of the same class is ignored. */
  void add(FlutterPlugin plugin);

  FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
