package io.flutter.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.util.ScreenDataManager;

/**
 * The cloud-phone player's Dart side.
 * <ul>
 * <li>Channel "com.ccy.cloud_phone", method "openCloudPhone" (Dart → native): opens the player,
 * GgyCloudPhoneActivity, for one device. Arguments (a map): deviceInfo, supplierCode,
 * aliasSupplierCode, userId, icon, deviceName, id, code, grantControl, token, uphoneId (strings;
 * numbers are turned into strings), isAuthorizedOperate (int) and screen (the preview image,
 * base64 or an http URL, handed to ScreenDataManager). Answers true.</li>
 * <li>Channel "com.ccy.cloud_phone_callback", method "onCloudPhoneDisconnected" (native → Dart, no
 * arguments): sent by notifyCloudPhoneDisconnected when the player closes on a disconnect.</li>
 * </ul>
 */
public class CloudPhonePlugin {
    private static final String TAG = "CloudPhonePlugin";
    public static final String CHANNEL = "com.ccy.cloud_phone";
    public static final String CALLBACK_CHANNEL = "com.ccy.cloud_phone_callback";
    private static final String PLAYER = "io.flutter.plugins.baidu.GgyCloudPhoneActivity";

    private static MethodChannel callbackChannel;

    public static void registerWith(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("openCloudPhone".equals(call.method)) {
                openCloudPhone(call);
                result.success(true);
            } else {
                result.notImplemented();
            }
        });
    }

    /** Keeps the channel on which Dart hears about the player. */
    public static void attachCallbackChannel(FlutterEngine flutterEngine) {
        callbackChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CALLBACK_CHANNEL);
    }

    /** Called by the player when it closes because the device disconnected. */
    public static void notifyCloudPhoneDisconnected() {
        if (callbackChannel == null) {
            Log.e(TAG, "notifyCloudPhoneDisconnected: no callback channel");
            return;
        }
        callbackChannel.invokeMethod("onCloudPhoneDisconnected", null);
    }

    private static void openCloudPhone(MethodCall call) {
        Context context = ActivityUtils.getTopActivity();
        if (context == null) {
            context = Utils.getApp();
        }
        String alias = string(call, "aliasSupplierCode");
        Object authorized = call.argument("isAuthorizedOperate");
        Intent intent = new Intent();
        intent.setClassName(context, PLAYER);
        intent.putExtra("deviceInfo", string(call, "deviceInfo"));
        intent.putExtra("supplierCode", string(call, "supplierCode"));
        // the player calls equals on it directly: never null
        intent.putExtra("aliasSupplierCode", alias == null || alias.equals("null") ? "" : alias);
        intent.putExtra("userId", string(call, "userId"));
        intent.putExtra("icon", string(call, "icon"));
        intent.putExtra("deviceName", string(call, "deviceName"));
        intent.putExtra("id", string(call, "id"));
        intent.putExtra("code", string(call, "code"));
        intent.putExtra("grantControl", string(call, "grantControl"));
        intent.putExtra("isAuthorizedOperate", authorized instanceof Number ? ((Number) authorized).intValue() : 0);
        intent.putExtra("token", string(call, "token"));
        intent.putExtra("uphoneId", string(call, "uphoneId"));
        // the preview may be too large for an intent extra: the player reads it from here
        ScreenDataManager.getInstance().setScreenData(string(call, "screen"));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static String string(MethodCall call, String key) {
        Object value = call.argument(key);
        return value == null ? null : String.valueOf(value);
    }
}
