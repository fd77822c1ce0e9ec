package io.flutter.plugins.util;

/**
 * App-wide values set at run time: ANDROID_ID is read by DeviceInfoPlugin and sent as the
 * player's devicesId header.
 */
public class Configs {
    public static String ANDROID_ID = "";
}
