/*
 * Flutter plugin that fetches a Huawei push token and reports it back to Dart over the
 * "huawei_push_platform" method channel. onAttachedToEngine must run first, since it sets the
 * channel and context that init relies on. An "init" call starts a background token request and
 * replies at once. The outcome arrives later as an "onRegister" call carrying code "0" and the
 * token, or code "1" and the error. "getRegID" returns the last token stored in the static field,
 * or "" before any fetch succeeds.
 */
package com.ixlerel.huawei_push_platform;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.ixlerel.huawei_push_platform.util.CommonUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class HuaweiPushPlatformPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    final String TAG = "HuaweiPushPlatformPlugin";
    private MethodChannel channel;
    private Context context;
    public static MethodChannel s_channel;

    /**
     * Shared by all plugin instances; it stays "" until a non-empty token is fetched, and a later
     * success overwrites it.
     */
    public static String token = "";

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "huawei_push_platform");
        channel.setMethodCallHandler(this);
        // This static copy lets other code reach the channel without the plugin instance; each
        // attach overwrites it.
        s_channel = channel;
        context = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("init")) {
            init(call);
            // The reply is sent before the token request finishes, so callers must wait for
            // "onRegister" to get the result.
            result.success("success");
        } else if (call.method.equals("getRegID")) {
            result.success(token);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    private void init(MethodCall call) {
        final String appKey;
        // "appId" wins when both are given; if neither is present, null is passed to getToken.
        String arg = call.argument("appId");
        if (arg == null) {
            arg = call.argument("appKey");
        }
        appKey = arg;

        Log.e(TAG, "get token , appKey = " + appKey);

        // A new thread starts on each init, so repeated init calls run token requests side by
        // side.
        new Thread(() -> {
            try {
                HmsInstanceId instance = HmsInstanceId.getInstance(context);
                Log.e(TAG, "get token , finalAppKey = " + appKey);
                String token = instance.getToken(appKey, "HCM");
                // An empty token sends nothing to Dart and leaves the stored token unchanged.
                if (!TextUtils.isEmpty(token)) {
                    HuaweiPushPlatformPlugin.token = token;
                    Map<String, String> map = new HashMap<>();
                    map.put("method", "onRegister");
                    map.put("code", "0");
                    map.put("token", token);
                    // Flutter channel calls must be made on the platform main thread, so the call
                    // is posted there.
                    CommonUtil.runMainThread(() -> channel.invokeMethod("onRegister", map));
                }
            } catch (ApiException e) {
                Log.e(TAG, "get token failed, " + e);
                Map<String, String> map = new HashMap<>();
                map.put("method", "onRegister");
                map.put("code", "1");
                map.put("error", e.toString());
                CommonUtil.runMainThread(() -> channel.invokeMethod("onRegister", map));
            }
        }).start();
    }
}
