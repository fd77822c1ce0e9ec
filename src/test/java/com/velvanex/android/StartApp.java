package com.velvanex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velvanex.android.jsq_project.Config;
import com.velvanex.android.jsq_project.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.baidu.DeviceAdapter;
import io.flutter.plugins.baidu.GgyCloudPhoneActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CloudApiServer;
import stubs.server.GgyunSignalServer;

/**
 * The start: the host's part, not the app. Starts the stand-in servers, launches MainActivity in
 * Robolectric as the launcher does, plays the Dart side (consent, plugins, open the player for the
 * device named by -Ddevice=<cloudId>, a stand-in backend by default), prints what the app does
 * until the player settles, then stops everything. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String TOKEN = "tok-alice";

    @Test
    public void start() throws Exception {
        CloudApiServer api = new CloudApiServer().start();
        GgyunSignalServer signal = null;
        // -Ddevice picks the cloud id; without it, cloud-bd-1 is used.
        String cloudId = System.getProperty("device", "cloud-bd-1");
        JsonObject device = api.device(cloudId);
        if (device == null) {
            api.stop();
            throw new IllegalArgumentException("no device " + cloudId + " in the stand-in server's data");
        }
        if ("ggyun".equals(device.get("supplierCode").getAsString()) && "ggyun".equals(device.get("aliasSupplierCode").getAsString())) {
            signal = new GgyunSignalServer(device.get("connectToken").getAsString()).start();
            api.setAddress(cloudId, signal.getUrl());
        }
        Config.HOST = api.baseUrl();
        say("API stand-in at " + Config.HOST + (signal != null ? ", signalling stand-in at " + signal.getUrl() : ""));
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            BinaryMessenger dart = main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
            // Handlers for channels that native code calls into Dart. Here they only print what
            // arrives.
            dart.setDartHandler("com.ccy.logout", (call, result) -> say("Dart hears logout"));
            dart.setDartHandler("com.ccy.cloud_phone_callback", (call, result) -> say("Dart hears " + call.method));
            // Consent goes in first because registerPlugins answers PRIVACY_NOT_CONSENTED until
            // the flutter.service pref is true.
            call(dart, "plugins.flutter.io/shared_preferences", "setBool", args("key", "flutter.service", "value", true));
            call(dart, "com.ccy.privacy_consent", "registerPlugins", null);

            call(dart, "com.ccy.cloud_phone", "openCloudPhone", args("supplierCode", device.get("supplierCode").getAsString(),
                    "aliasSupplierCode", device.get("aliasSupplierCode").getAsString(), "userId", device.get("userId").getAsString(),
                    "icon", device.get("icon").getAsString(), "deviceName", device.get("name").getAsString(),
                    "id", device.get("code").getAsString(), "code", cloudId, "grantControl", device.get("grantControl").getAsString(),
                    "isAuthorizedOperate", device.get("isAuthorizedOperate").getAsInt(), "token", TOKEN,
                    "uphoneId", device.get("id").getAsString()));
            // Robolectric records the started intent instead of launching it, so the player
            // activity is built here from that intent.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<GgyCloudPhoneActivity> player = Robolectric.buildActivity(GgyCloudPhoneActivity.class, intent).setup();
            GgyCloudPhoneActivity activity = player.get();
            say("player opened for " + device.get("name").getAsString() + " (" + cloudId + ", " + device.get("supplierCode").getAsString() + ")");

            boolean connected = false;
            // Each pass runs pending main-looper work and then sleeps 100 ms, so background
            // network threads can post back. Connected means the loading view is no longer
            // VISIBLE.
            for (int i = 0; i < 150 && !connected && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                connected = activity.findViewById(R.id.loading_ll).getVisibility() != View.VISIBLE;
                printToast();
            }
            // Two more seconds of looper time let delayed main-thread work, such as toasts, run
            // before the outcome is printed.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            printToast();
            say(connected ? "connected" : activity.isFinishing() ? "the player closed" : "not connected");
            say("quality: " + ((TextView) activity.findViewById(R.id.tvRes)).getText());
            // The drawer's entries are printed only when the adapter is a DeviceAdapter; a null or
            // other adapter is skipped.
            RecyclerView.Adapter<?> list = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
            if (list instanceof DeviceAdapter) {
                for (Object d : ((DeviceAdapter) list).getData()) {
                    say("drawer: " + d);
                }
            }
            // Both activities go through pause, stop and destroy before the finally block stops
            // the servers.
            player.pause().stop().destroy();
            main.pause().stop().destroy();
        } finally {
            api.stop();
            if (signal != null) {
                signal.stop();
            }
        }
    }

    /**
     * Kept across calls so that each toast is printed once, however often it is polled.
     */
    private static Toast lastToast;

    /** Prints the latest toast once: a system toast's text, or the text in utilcode's own view. */
    private static void printToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            String text = ShadowToast.getTextOfLatestToast();
            // When the system toast text is null or empty, the text is searched in the toast's
            // view instead.
            say("toast: " + (text != null && !text.isEmpty() ? text : text(toast.getView())));
        }
    }

    /** utilcode's toasts use their own layout: the text is the view's first TextView. */
    private static CharSequence text(View view) {
        // The search is depth-first in child order and returns the first TextView's text, or null
        // when the tree has none.
        if (view instanceof TextView) {
            return ((TextView) view).getText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CharSequence text = text(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static void call(BinaryMessenger dart, String channel, String method, Object arguments) {
        dart.invokeFromDart(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                say(channel + " " + method + " -> " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                say(channel + " " + method + " -> error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                say(channel + " " + method + " -> not implemented");
            }
        });
        // Idling after the call lets handlers that answer on the main looper print before the next
        // call. Answers posted later from other threads print when they arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments are read as key, value pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException on the last key.
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
