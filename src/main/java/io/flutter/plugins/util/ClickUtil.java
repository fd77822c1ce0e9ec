package io.flutter.plugins.util;

/**
 * Guards against repeated taps: validClick is false for a tap that comes within the interval of
 * the last accepted one (1000 ms unless given).
 */
public class ClickUtil {
    private static final long DEFAULT_INTERVAL = 1000;
    private static long lastClickTime;

    public static boolean validClick() {
        return validClick(DEFAULT_INTERVAL);
    }

    public static synchronized boolean validClick(long interval) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < interval) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
