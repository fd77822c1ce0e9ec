package io.flutter.plugins;

import com.blankj.utilcode.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Registered once the user has consented: initialises Umeng analytics with the manifest's
 * UMENG_APPKEY and UMENG_CHANNEL, so MainActivity's MobclickAgent lifecycle calls count, and sends
 * Dart's events ("onEvent" on "com.ccy.umeng", arguments eventId and optional map params).
 */
public class UmengPlugin {
    private static final String CHANNEL = "com.ccy.umeng";
    private static boolean initialized;

    public static void registerWith(FlutterEngine flutterEngine) {
        if (!initialized) {
            String appKey = ChannelPlugin.getMetaData("UMENG_APPKEY");
            String channel = ChannelPlugin.getMetaData("UMENG_CHANNEL");
            UMConfigure.preInit(Utils.getApp(), appKey, channel);
            UMConfigure.init(Utils.getApp(), appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_AUTO);
            initialized = true;
        }
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("onEvent".equals(call.method)) {
                String eventId = call.argument("eventId");
                Map<String, Object> params = call.argument("params");
                if (eventId == null || eventId.isEmpty()) {
                    result.error("INVALID_EVENT", "eventId is empty", null);
                    return;
                }
                if (params == null) {
                    MobclickAgent.onEvent(Utils.getApp(), eventId);
                } else {
                    MobclickAgent.onEventObject(Utils.getApp(), eventId, params);
                }
                result.success(true);
            } else {
                result.notImplemented();
            }
        });
    }
}
