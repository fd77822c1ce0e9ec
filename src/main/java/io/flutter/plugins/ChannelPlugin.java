package io.flutter.plugins;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.blankj.utilcode.util.Utils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers "getChannel" on "com.ccy.channel" with the app's distribution channel, the manifest's
 * UMENG_CHANNEL meta-data.
 */
public class ChannelPlugin {
    private static final String CHANNEL = "com.ccy.channel";

    public static void registerWith(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("getChannel".equals(call.method)) {
                result.success(getMetaData("UMENG_CHANNEL"));
            } else {
                result.notImplemented();
            }
        });
    }

    /** A string meta-data value of the app's manifest, or null. */
    static String getMetaData(String name) {
        try {
            ApplicationInfo info = Utils.getApp().getPackageManager()
                    .getApplicationInfo(Utils.getApp().getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
