package io.flutter.plugins;

import com.blankj.utilcode.util.Utils;
import com.bun.miitmdid.core.MdidSdkHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers "getOAID" on "com.ccy.oaid" with the device's OAID from the device-identifier service;
 * an empty string when the device has none.
 */
public class OAIDPlugin {
    private static final String CHANNEL = "com.ccy.oaid";

    public static void registerWith(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("getOAID".equals(call.method)) {
                MdidSdkHelper.InitSdk(Utils.getApp(), false, (isSupport, supplier) ->
                        result.success(isSupport && supplier != null ? supplier.getOAID() : ""));
            } else {
                result.notImplemented();
            }
        });
    }
}
