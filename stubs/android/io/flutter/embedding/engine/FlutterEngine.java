/*
 * Stand-in for Flutter's FlutterEngine (the engine is not served here): no Dart VM, only the
 * DartExecutor whose messenger carries the method channels.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
