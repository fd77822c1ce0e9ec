package io.flutter.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Dart's shared_preferences on the "plugins.flutter.io/shared_preferences" channel: getAll,
 * setBool, setString, remove. Keys arrive with Dart's "flutter." prefix and are kept in the
 * FlutterSharedPreferences file (where MainActivity looks for the privacy consent).
 */
public class SharedPreferencesPlugin {
    private static final String CHANNEL = "plugins.flutter.io/shared_preferences";
    private static final String PREFIX = "flutter.";

    public static void registerWith(FlutterEngine flutterEngine) {
        SharedPreferences prefs = Utils.getApp().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            String key = call.argument("key");
            switch (call.method) {
                case "getAll":
                    Map<String, Object> all = new HashMap<>();
                    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                        if (entry.getKey().startsWith(PREFIX)) {
                            all.put(entry.getKey(), entry.getValue());
                        }
                    }
                    result.success(all);
                    break;
                case "setBool":
                    result.success(prefs.edit().putBoolean(key, (Boolean) call.argument("value")).commit());
                    break;
                case "setString":
                    result.success(prefs.edit().putString(key, (String) call.argument("value")).commit());
                    break;
                case "remove":
                    result.success(prefs.edit().remove(key).commit());
                    break;
                default:
                    result.notImplemented();
            }
        });
    }
}
