package io.flutter.plugins;

import android.content.Intent;

import com.blankj.utilcode.util.ActivityUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Opens a URL from Dart ("openUrl" on "com.ccy.webview", arguments url and optional title) in the
 * in-app WebView screen, WebViewActivity.
 */
public class WebViewPlugin {
    private static final String CHANNEL = "com.ccy.webview";

    public static void registerWith(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("openUrl".equals(call.method)) {
                String url = call.argument("url");
                if (url == null || url.isEmpty()) {
                    result.error("INVALID_URL", "url is empty", null);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(WebViewActivity.EXTRA_URL, url);
                intent.putExtra(WebViewActivity.EXTRA_TITLE, (String) call.argument("title"));
                ActivityUtils.startActivity(intent.getExtras(), WebViewActivity.class);
                result.success(true);
            } else {
                result.notImplemented();
            }
        });
    }
}
