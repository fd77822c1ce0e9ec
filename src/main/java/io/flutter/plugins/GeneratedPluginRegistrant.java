package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the Flutter (pub) plugins the app declares; this app declares none,
 * its own plugins are registered by MainActivity.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
