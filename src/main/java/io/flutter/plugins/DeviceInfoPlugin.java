package io.flutter.plugins;

import android.os.Build;

import com.blankj.utilcode.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.util.Configs;

/**
 * Registered once the user has consented: reads ANDROID_ID into Configs.ANDROID_ID (the player's
 * devicesId header) and answers "getDeviceInfo" on "com.ccy.device_info" with brand, model,
 * Android version, SDK level and that id.
 */
public class DeviceInfoPlugin {
    private static final String CHANNEL = "com.ccy.device_info";

    public static void registerWith(FlutterEngine flutterEngine) {
        Configs.ANDROID_ID = DeviceUtils.getAndroidID();
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("getDeviceInfo".equals(call.method)) {
                Map<String, Object> info = new HashMap<>();
                info.put("brand", Build.BRAND);
                info.put("model", DeviceUtils.getModel());
                info.put("androidVersion", DeviceUtils.getSDKVersionName());
                info.put("sdkInt", DeviceUtils.getSDKVersionCode());
                info.put("androidId", Configs.ANDROID_ID);
                result.success(info);
            } else {
                result.notImplemented();
            }
        });
    }
}
