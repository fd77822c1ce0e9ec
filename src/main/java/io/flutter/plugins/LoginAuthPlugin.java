package io.flutter.plugins;

import com.blankj.utilcode.util.Utils;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * One-tap phone-number sign-in: "getLoginToken" on "com.ccy.login_auth" (argument secretKey)
 * answers the carrier token, or the error LOGIN_AUTH_FAILED with the SDK's JSON reason.
 */
public class LoginAuthPlugin {
    private static final String CHANNEL = "com.ccy.login_auth";

    public static void registerWith(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("getLoginToken".equals(call.method)) {
                PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.getInstance(Utils.getApp(), new TokenResultListener() {
                    @Override
                    public void onTokenSuccess(String token) {
                        result.success(token);
                    }

                    @Override
                    public void onTokenFailed(String reason) {
                        result.error("LOGIN_AUTH_FAILED", reason, null);
                    }
                });
                helper.setAuthSDKInfo(call.argument("secretKey"));
                helper.getLoginToken(Utils.getApp(), 5000);
            } else {
                result.notImplemented();
            }
        });
    }
}
