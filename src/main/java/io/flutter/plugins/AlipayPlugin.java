package io.flutter.plugins;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Alipay payment: "pay" on "com.ccy.alipay" (argument orderInfo, the signed order string) answers
 * Alipay's result map (resultStatus "9000" is paid). The payment runs off the main thread, as
 * PayTask requires.
 */
public class AlipayPlugin {
    private static final String CHANNEL = "com.ccy.alipay";

    public static void registerWith(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("pay".equals(call.method)) {
                String orderInfo = call.argument("orderInfo");
                PayTask payTask = new PayTask(ActivityUtils.getTopActivity());
                new Thread(() -> {
                    Map<String, String> payResult = payTask.payV2(orderInfo, true);
                    ThreadUtils.runOnUiThread(() -> result.success(payResult));
                }).start();
            } else {
                result.notImplemented();
            }
        });
    }
}
