package io.flutter.plugins;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * QQ sign-in: "login" on "com.ccy.qq" answers the QQ SDK's response, or the error
 * QQ_LOGIN_FAILED (message from the SDK) / QQ_LOGIN_CANCELLED.
 */
public class QQPlugin {
    private static final String CHANNEL = "com.ccy.qq";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    public static void registerWith(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("login".equals(call.method)) {
                Tencent tencent = Tencent.createInstance(QQ_APP_ID, Utils.getApp());
                tencent.login(ActivityUtils.getTopActivity(), "all", new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        result.success(String.valueOf(response));
                    }

                    @Override
                    public void onError(UiError error) {
                        result.error("QQ_LOGIN_FAILED", error.errorMessage, error.errorCode);
                    }

                    @Override
                    public void onCancel() {
                        result.error("QQ_LOGIN_CANCELLED", "用户取消登录", null);
                    }
                });
            } else {
                result.notImplemented();
            }
        });
    }
}
