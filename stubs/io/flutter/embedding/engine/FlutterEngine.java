package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine, which no registry serves: holds plugins, attaches them to an
 * activity, and has a {@link DartExecutor} whose Dart side is played in Java.
 */
public class FlutterEngine {
  private static final String TAG = "FlutterEngine";

  private final DartExecutor dartExecutor = new DartExecutor();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
  private final Registry registry = new Registry();
  private Activity activity;

  public FlutterEngine(Context context, String[] dartVmArgs, boolean automaticallyRegisterPlugins) {
    FlutterLoader loader = FlutterInjector.instance().flutterLoader();
    if (!loader.initialized()) {
      loader.startInitialization(context.getApplicationContext());
      loader.ensureInitializationComplete(context, dartVmArgs);
    }
    pluginBinding =
        new FlutterPlugin.FlutterPluginBinding(
            context.getApplicationContext(), dartExecutor.getBinaryMessenger());
    if (automaticallyRegisterPlugins) {
      registerGeneratedPlugins();
    }
  }

  /** As Flutter does: the app's GeneratedPluginRegistrant, found by name, adds its plugins. */
  private void registerGeneratedPlugins() {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getDeclaredMethod("registerWith", FlutterEngine.class)
          .invoke(null, this);
    } catch (ReflectiveOperationException e) {
      Log.w(TAG, "GeneratedPluginRegistrant not registered", e);
    }
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return registry;
  }

  public ActivityControlSurface getActivityControlSurface() {
    return registry;
  }

  /** Detaches every plugin and stops Dart. */
  public void destroy() {
    registry.detachFromActivity();
    for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
      plugin.onDetachedFromEngine(pluginBinding);
    }
    plugins.clear();
    dartExecutor.onDetachedFromJNI();
  }

  private final class Registry implements PluginRegistry, ActivityControlSurface {
    private final ActivityPluginBinding activityBinding = () -> activity;

    @Override
    public void add(FlutterPlugin plugin) {
      if (plugins.containsKey(plugin.getClass())) {
        Log.w(TAG, "plugin already added: " + plugin.getClass().getName());
        return;
      }
      plugins.put(plugin.getClass(), plugin);
      plugin.onAttachedToEngine(pluginBinding);
      if (activity != null && plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }

    @Override
    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
      return plugins.get(pluginClass);
    }

    @Override
    public void attachToActivity(Activity newActivity) {
      detachFromActivity();
      activity = newActivity;
      for (FlutterPlugin plugin : plugins.values()) {
        if (plugin instanceof ActivityAware) {
          ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
      }
    }

    @Override
    public void detachFromActivity() {
      // Detaching with no activity returns silently here, while Flutter's registry logs an error
      // in that case.
      if (activity == null) {
        return;
      }
      for (FlutterPlugin plugin : plugins.values()) {
        if (plugin instanceof ActivityAware) {
          ((ActivityAware) plugin).onDetachedFromActivity();
        }
      }
      activity = null;
    }
  }
}
