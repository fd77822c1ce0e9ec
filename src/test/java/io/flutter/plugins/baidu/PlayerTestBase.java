package io.flutter.plugins.baidu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvanex.android.jsq_project.Config;
import com.velvanex.android.jsq_project.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.zendeza.ApiCallback;
import org.zendeza.DeviceControl;
import org.zendeza.event.ControlEvent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.CloudPhonePlugin;
import stubs.server.CloudApiServer;

/**
 * Shared setup of the player tests: the API stand-in server behind Config.HOST, MainActivity
 * started with consent (the host of the logout and cloud-phone channels), Dart's side heard on
 * those channels, and the player opened through CloudPhonePlugin's channel as Dart opens it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    static final String TOKEN = "tok-alice";
    static final String BD = "cloud-bd-1", AP = "cloud-ap-1", TX = "cloud-tx-1", GG = "cloud-gg-1";

    CloudApiServer server;
    MainActivity main;
    BinaryMessenger messenger;
    final List<String> dart = new ArrayList<>();
    ActivityController<GgyCloudPhoneActivity> controller;
    GgyCloudPhoneActivity player;
    Spy spy;
    String token = TOKEN;

    @Before
    public void startHost() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new CloudApiServer().start();
        Config.HOST = server.baseUrl();
        Utils.getApp().getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.service", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        for (String channel : new String[]{"com.ccy.logout", CloudPhonePlugin.CALLBACK_CHANNEL}) {
            messenger.setDartHandler(channel, (call, result) -> dart.add(call.method));
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Dart's openCloudPhone for a device of the data file; with connect data Dart fetched, or none. */
    GgyCloudPhoneActivity open(String cloudId, boolean withDeviceInfo) throws Exception {
        JsonObject d = server.device(cloudId);
        Map<String, Object> args = new HashMap<>();
        args.put("deviceInfo", withDeviceInfo ? connectData(cloudId) : "");
        args.put("supplierCode", d.get("supplierCode").getAsString());
        args.put("aliasSupplierCode", d.get("aliasSupplierCode").getAsString());
        args.put("userId", d.get("userId").getAsString());
        args.put("icon", "");
        args.put("deviceName", d.get("name").getAsString());
        args.put("id", d.get("code").getAsString());
        args.put("code", cloudId);
        args.put("grantControl", d.get("grantControl").getAsString());
        args.put("isAuthorizedOperate", d.get("isAuthorizedOperate").getAsInt());
        args.put("token", token);
        args.put("uphoneId", d.get("id").getAsString());
        args.put("screen", "http://127.0.0.1:9/preview.png");
        messenger.invokeFromDart(CloudPhonePlugin.CHANNEL, "openCloudPhone", args, new MethodChannel.Result() {
            @Override public void success(Object result) { }
            @Override public void error(String code, String msg, Object details) { throw new AssertionError(msg); }
            @Override public void notImplemented() { throw new AssertionError("openCloudPhone not served"); }
        });
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("the plugin starts the player", intent);
        return launch(intent);
    }

    GgyCloudPhoneActivity launch(Intent intent) {
        // the spy goes in right after onCreate, before any posted answer is run
        controller = Robolectric.buildActivity(GgyCloudPhoneActivity.class, intent).create();
        player = controller.get();
        spy = new Spy(player.mDeviceControl);
        player.mDeviceControl = spy;
        controller.start().postCreate(null).resume().visible();
        return player;
    }

    /** Opens the player for a baiduyun device from the server's answer and waits for 10001. */
    GgyCloudPhoneActivity playing() throws Exception {
        open(BD, false);
        until(() -> player.findViewById(com.velvanex.android.R.id.loading_ll).getVisibility() == View.GONE
                && spy.has("setTimeout -1"));
        return player;
    }

    String connectData(String cloudId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "phone/connect/phone/yhPullStream?cloudId=" + cloudId).openConnection();
        c.setRequestProperty("Authorization", TOKEN);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("data").toString();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper (the http answers come from other threads) until the condition holds. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The text of the last toast, system or utilcode's own view. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        String text = ShadowToast.getTextOfLatestToast();
        if (text != null && !text.isEmpty()) return text;
        TextView tv = (TextView) find(t.getView(), v -> v instanceof TextView);
        return tv == null ? null : tv.getText().toString();
    }

    interface Match {
        boolean test(View v);
    }

    static View find(View v, Match m) {
        if (v == null) return null;
        if (m.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), m);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A shown view (popup or screen) with exactly this text, in the activity's window. */
    static View text(Activity a, String text) {
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().equals(text));
    }

    static void click(Activity a, String text) {
        View v = text(a, text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        idle();
    }

    static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                @SuppressWarnings("unchecked") T v = (T) f.get(o);
                return v;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The ApiCallback the player gave the device control: the backend's connection events. */
    ApiCallback<String> events() throws Exception {
        return field(spy.real, "mCallBack");
    }

    /** The granted baiduyun stand-in device, whose view the backend put into the container. */
    com.yd.yunapp.gameboxlib.DeviceControl baidu() {
        View v = find(player.findViewById(com.velvanex.android.R.id.play_container),
                x -> x.getTag() instanceof com.yd.yunapp.gameboxlib.DeviceControl);
        assertNotNull("no baiduyun device in the container", v);
        return (com.yd.yunapp.gameboxlib.DeviceControl) v.getTag();
    }

    /** Records the player's calls to its device control and passes each on to the real one. */
    static class Spy extends DeviceControl {
        final DeviceControl real;
        final List<String> calls = new ArrayList<>();

        Spy(DeviceControl real) {
            this.real = real;
        }

        boolean has(String call) {
            return calls.contains(call);
        }

        /** The startCloudPhone call seen, or null. */
        String started() {
            for (String c : calls) if (c.startsWith("start ")) return c;
            return null;
        }

        @Override public void startCloudPhone(Activity a, int id, ApiCallback<String> cb, String url, String token, String info, String instance, String uuid) {
            calls.add("start " + url + " " + token);
            real.startCloudPhone(a, id, cb, url, token, info, instance, uuid);
        }
        @Override public void reboot() { calls.add("reboot"); real.reboot(); }
        @Override public void pause() { calls.add("pause"); real.pause(); }
        @Override public void resume() { calls.add("resume"); real.resume(); }
        @Override public String getPhoneType() { return real.getPhoneType(); }
        @Override public void setVideoLevel(int h, int w, int rate) { calls.add("setVideoLevel " + h + "x" + w + " " + rate); real.setVideoLevel(h, w, rate); }
        @Override public void setControlEvent(ControlEvent e) { calls.add("event " + e.getKey()); real.setControlEvent(e); }
        @Override public void enableAVTrans(boolean av) { calls.add("enableAVTrans " + av); real.enableAVTrans(av); }
        @Override public void setTimeout(int t) { calls.add("setTimeout " + t); real.setTimeout(t); }
        @Override public void setCloudPhoneListener(CloudPhoneListener l) { calls.add("setCloudPhoneListener"); real.setCloudPhoneListener(l); }
        @Override public void setClipboardListener(ClipboardCallback c) { real.setClipboardListener(c); }
        @Override public void sendSensorInputData(int s, int t, float... v) { calls.add("sensor " + s + " " + v[0] + "," + v[1]); real.sendSensorInputData(s, t, v); }
        @Override public void sendSensorInputData(int s, int t, byte[] v) { real.sendSensorInputData(s, t, v); }
        @Override public void registerSensorSamplerListener(SensorSamplerListener l) { real.registerSensorSamplerListener(l); }
        @Override public void stopGame() { calls.add("stopGame"); real.stopGame(); }
        @Override public void reConnectSServer() { calls.add("reConnectSServer"); real.reConnectSServer(); }
        @Override public void sendKeyEvent(int k) { calls.add("key " + k); real.sendKeyEvent(k); }
        @Override public void sendKeyEvent(int a, int k) { calls.add("key " + a + " " + k); real.sendKeyEvent(a, k); }
        @Override public void pushRtc(boolean front) { calls.add("pushRtc " + front); real.pushRtc(front); }
        @Override public void pushAudio() { real.pushAudio(); }
        @Override public void sendClipboard(String s) { calls.add("clipboard " + s); real.sendClipboard(s); }
        @Override public void getClipboard() { real.getClipboard(); }
        @Override public void sendFile(Uri uri) { calls.add("file " + uri); }
        @Override public void copyToRemote(byte[] d) { real.copyToRemote(d); }
        @Override public boolean isReleased() { return real.isReleased(); }
        @Override public void pushNv12(int i) { real.pushNv12(i); }
    }
}
