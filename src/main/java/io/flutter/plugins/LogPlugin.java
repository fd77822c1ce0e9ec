package io.flutter.plugins;

import android.content.Context;
import android.util.Log;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.TimeUtils;

import java.io.File;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Dart's log lines ("log" on "com.ccy.log", arguments tag and message) go to the Android log and
 * are appended to files/logs/flutter.log in the given context's files folder.
 */
public class LogPlugin {
    private static final String CHANNEL = "com.ccy.log";

    public static void registerWith(FlutterEngine flutterEngine, Context context) {
        File logFile = new File(context.getFilesDir(), "logs/flutter.log");
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if ("log".equals(call.method)) {
                String tag = call.argument("tag");
                String message = call.argument("message");
                tag = tag == null || tag.isEmpty() ? "Flutter" : tag;
                Log.e(tag, String.valueOf(message));
                result.success(FileIOUtils.writeFileFromString(logFile,
                        TimeUtils.getNowString() + " " + tag + ": " + message + "\n", true));
            } else {
                result.notImplemented();
            }
        });
    }
}
