/*
 * Checks MainActivity's native side as Dart sees it. Each test launches the activity, sends calls
 * to its Flutter messenger with invokeFromDart, and checks the answers, the views added to the
 * decor view, the preferences and the logs. launch records every controller so that the @After
 * step can pause and stop any activity still alive. The @Before step clears the Flutter
 * preferences, so consent starts unset in each test. call and waitFor pump the main looper with
 * short sleeps, because some answers arrive only after other threads post back to it.
 */
package com.velvanex.android.jsq_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.umeng.commonsdk.service.UMGlobalContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.CloudPhonePlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** One answer of a native handler, as Dart receives it. */
    public static final class Answer implements MethodChannel.Result {
        /**
         * done tells a pending answer apart from an answer of null. error holds the error code, or
         * "notImplemented" for that case.
         */
        public boolean done;
        public Object value;
        public String error;
        public String message;

        @Override public void success(Object result) { done = true; value = result; }
        @Override public void error(String code, String msg, Object details) { done = true; error = code; message = msg; }
        @Override public void notImplemented() { done = true; error = "notImplemented"; }
    }

    public static Answer call(BinaryMessenger m, String channel, String method, Object args) {
        Answer a = new Answer();
        m.invokeFromDart(channel, method, args, a);
        // Tries up to 100 rounds of idling plus a 20 ms sleep, about 2 s. A still-pending answer
        // comes back with done false, which tests use to assert that an answer is held back.
        for (int i = 0; i < 100 && !a.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!a.done) try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        return a;
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Keys and values alternate, so an odd count throws on the last key.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Static, so that launches made through these helpers from other test classes are recorded
     * too. closeLaunched empties the list.
     */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** Launches MainActivity as the host does; @After pauses and stops it, as Umeng pairs each resume with a pause. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller;
    }

    public static ActivityController<MainActivity> launchWithConsent() {
        prefs().edit().putBoolean("flutter.service", true).commit();
        return launch();
    }

    @After
    public void closeActivities() {
        closeLaunched();
    }

    public static void closeLaunched() {
        for (ActivityController<MainActivity> c : launched) {
            // Activities that are already destroyed are skipped. The others are paused and stopped
            // but not destroyed.
            if (!c.get().isDestroyed()) c.pause().stop();
        }
        launched.clear();
    }

    static SharedPreferences prefs() {
        // FlutterSharedPreferences is the file the shared_preferences plugin uses, so keys written
        // here carry its flutter. prefix.
        return Utils.getApp().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    static BinaryMessenger messenger(MainActivity a) {
        return a.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    static View findText(View v, String prefix) {
        // Depth-first search in child order; the first TextView whose text starts with the prefix
        // wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), prefix);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        // Tries at most 150 rounds of 20 ms, about 3 s. The condition is checked once more
        // afterwards, so the result reflects the last state.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        return condition.getAsBoolean();
    }

    static long registrations() {
        // Counts MainActivity's registration log line within the current test, which shows how
        // many times plugins were registered.
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> l.msg.equals("开始注册所有插件")).count();
    }

    @Before
    public void clearPrefs() {
        prefs().edit().clear().commit();
    }

    @Test
    public void startWithoutConsentRegistersPluginsOnceAfterConsent() {
        MainActivity activity = launch().get();
        BinaryMessenger m = messenger(activity);
        List<String> heard = new ArrayList<>();
        MethodChannel.MethodCallHandler dart = (c, r) -> { heard.add(c.method); r.success(null); };
        m.setDartHandler("com.ccy.logout", dart);
        m.setDartHandler("com.ccy.cloud_phone_callback", dart);

        // Before consent, the ad channel already answers.
        assertEquals(true, call(m, "com.gangan.android/mango_ad", "closeBanner", map()).value);
        // Calls from native code to Dart arrive at the Dart handlers in call order.
        CloudPhonePlugin.notifyCloudPhoneDisconnected();
        MainActivity.Companion.getLogoutMethodChannel().invokeMethod("logout", "401");
        assertEquals(List.of("onCloudPhoneDisconnected", "logout"), heard);

        // Without consent, getChannel is not handled and registerPlugins refuses, and no
        // registration is logged.
        assertEquals("notImplemented", call(m, "com.ccy.channel", "getChannel", null).error);
        assertEquals("PRIVACY_NOT_CONSENTED", call(m, "com.ccy.privacy_consent", "registerPlugins", null).error);
        assertEquals(0, registrations());

        assertEquals(true, call(m, "plugins.flutter.io/shared_preferences", "setBool",
                map("key", "flutter.service", "value", true)).value);
        // Once the pref is set through the shared_preferences channel, registerPlugins succeeds
        // and getChannel answers. A repeated registerPlugins still answers true, but the
        // registration log appears only once.
        assertEquals(true, call(m, "com.ccy.privacy_consent", "registerPlugins", null).value);
        assertEquals("official", call(m, "com.ccy.channel", "getChannel", null).value);
        assertEquals(true, call(m, "com.ccy.privacy_consent", "registerPlugins", null).value);
        assertEquals(1, registrations());
    }

    @Test
    public void startWithConsentUnderEachKeySpelling() {
        // Base64 of "service", standard and URL-safe alphabet, then the plain key
        for (String key : new String[]{"flutter.c2VydmljZQ==", "flutter.c2VydmljZQ==", "flutter.service"}) {
            // Each round clears the prefs and sets one key alone, so each launch shows that single
            // key counts as consent.
            prefs().edit().clear().putBoolean(key, true).commit();
            MainActivity activity = launch().get();
            BinaryMessenger m = messenger(activity);
            assertEquals(key, "official", call(m, "com.ccy.channel", "getChannel", null).value);
            // When consent is found at launch, getChannel works at once and registerPlugins
            // answers notImplemented.
            assertEquals(key, "notImplemented", call(m, "com.ccy.privacy_consent", "registerPlugins", null).error);
        }
        // Three launches give three registrations, one per launch.
        assertEquals(3, registrations());
    }

    @Test
    public void splashShowsOverlayUntilClosedOrFallback() {
        MainActivity activity = launch().get();
        BinaryMessenger m = messenger(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

        // closed by the ad (skip tapped)
        Answer a = call(m, "com.gangan.android/splash_ad", "show", map("appId", "app-1", "adUnitId", "splash-1"));
        // show gives no answer while the splash is up; the answer comes when the splash closes.
        assertFalse(a.done);
        View splash = findText(decor, "开屏广告 splash-1");
        assertNotNull(splash);
        // The overlay is the splash text's parent, added directly to the decor view.
        View overlay = (View) splash.getParent();
        assertEquals(decor, overlay.getParent());
        // Tapping the splash text closes it: the call answers true and the overlay leaves the
        // decor view.
        splash.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, a.value);
        assertNull(overlay.getParent());

        // the 3 s fallback
        a = call(m, "com.gangan.android/splash_ad", "show", map("appId", "app-1", "adUnitId", "splash-2", "timeoutMs", 5000));
        overlay = (View) findText(decor, "开屏广告 splash-2").getParent();
        // timeoutMs is 5000, yet the test expects no answer at 2900 ms and true at 3000 ms.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(a.done);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(true, a.value);
        assertNull(overlay.getParent());
        assertNull(findText(decor, "开屏广告"));

        assertEquals(false, call(m, "com.gangan.android/splash_ad", "show", map("appId", "app-1", "adUnitId", " ")).value);
        assertEquals(false, call(m, "com.gangan.android/splash_ad", "show", map("appId", "app-1", "adUnitId", "TODO_splash")).value);
        assertEquals(false, call(m, "com.gangan.android/splash_ad", "show", map("appId", "", "apiKey", " ", "adUnitId", "splash-3")).value);
        assertNull(findText(decor, "开屏广告"));
    }

    @Test
    public void bannerShowsAtBottomAndCloses() {
        MainActivity activity = launch().get();
        BinaryMessenger m = messenger(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertEquals(true, call(m, "com.gangan.android/mango_ad", "showBanner", map("appId", "app-1", "adUnitId", "banner-1")).value);
        View container = (View) findText(decor, "横幅广告 banner-1").getParent();
        assertEquals(decor, container.getParent());
        // The banner container sits at the bottom of the decor view, centred horizontally.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        // closeBanner removes the container from the decor view.
        assertEquals(true, call(m, "com.gangan.android/mango_ad", "closeBanner", map()).value);
        assertNull(container.getParent());
        assertNull(findText(decor, "横幅广告"));
    }

    @Test
    public void interstitialAnswersTrueAfterClose() {
        BinaryMessenger m = messenger(launch().get());
        Answer a = call(m, "com.gangan.android/mango_ad", "showInterstitial", map("apiKey", "key-1", "adUnitId", "inter-1"));
        // showInterstitial answers only after the ad closes, within 1 s of looper time. An empty
        // adUnitId answers false.
        assertFalse(a.done);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(true, a.value);
        assertEquals(false, call(m, "com.gangan.android/mango_ad", "showInterstitial", map("apiKey", "key-1", "adUnitId", "")).value);
    }

    @Test
    public void rewardVideoAnswersTrueAfterReward() {
        BinaryMessenger m = messenger(launch().get());
        Answer a = call(m, "com.gangan.android/mango_ad", "showRewardVideo", map("appId", "app-1", "adUnitId", "reward-1"));
        // The reward call stays pending until the reward, which comes within 1 s of looper time.
        assertFalse(a.done);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(true, a.value);
    }

    @Test
    public void lifecycleCountsSessionsAndTearsDownAds() {
        long start = System.currentTimeMillis();
        ActivityController<MainActivity> controller = launchWithConsent();
        // Umeng records the activity's time from its own worker thread, in the prefs of the context
        // it was first initialised with (earlier tests in this JVM may have done that)
        SharedPreferences umeng = UMGlobalContext.getAppContext()
                .getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE);
        // waitFor is needed because Umeng writes a_start_time from its own thread. An end time
        // older than the start shows the session is still open.
        assertTrue(waitFor(() -> umeng.getLong("a_start_time", 0) >= start));
        long resumed = umeng.getLong("a_start_time", 0);
        assertTrue(umeng.getLong("a_end_time", 0) < resumed);
        controller.pause();
        // Pausing must write an a_end_time at or after the recorded start.
        assertTrue(waitFor(() -> umeng.getLong("a_end_time", 0) >= resumed));
        controller.resume();

        MainActivity activity = controller.get();
        BinaryMessenger m = messenger(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertEquals(true, call(m, "com.gangan.android/mango_ad", "showBanner", map("appId", "app-1", "adUnitId", "banner-1")).value);
        Answer splash = call(m, "com.gangan.android/splash_ad", "show", map("appId", "app-1", "adUnitId", "splash-1"));
        Answer inter = call(m, "com.gangan.android/mango_ad", "showInterstitial", map("appId", "app-1", "adUnitId", "inter-1"));
        View banner = findText(decor, "横幅广告");
        View splashView = findText(decor, "开屏广告");
        // Destroying the activity tears the ads down. After 1 s of looper time the banner and
        // splash views have left the decor view, and the pending interstitial and splash calls
        // still have no answer.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(banner.getParent());
        assertNull(splashView.getParent());
        assertFalse(inter.done);
        assertFalse(splash.done);
    }

    @Test
    public void getResourcesResetsFontScale() {
        MainActivity activity = launch().get();
        Resources res = activity.getApplicationContext().getResources();
        Configuration big = new Configuration(res.getConfiguration());
        big.fontScale = 1.5f;
        // The application Resources get fontScale 1.5, yet the activity's own getResources reports
        // 1.
        res.updateConfiguration(big, res.getDisplayMetrics());
        assertEquals(1.5f, res.getConfiguration().fontScale, 0f);
        assertEquals(1f, activity.getResources().getConfiguration().fontScale, 0f);
    }
}
