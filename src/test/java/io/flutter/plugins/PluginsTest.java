/*
 * Boots the main activity with consent under Robolectric and drives a series of its Flutter method
 * channels through the engine's binary messenger, checking each native answer. Each request goes
 * through MainActivityTest.call, which returns an Answer holding value, error and message.
 * Activities that a call starts are taken from the shadow activity's queue of started intents and
 * inspected or built in turn. A fixed Android ID is written before launch because several later
 * answers are compared against it.
 */
package io.flutter.plugins;

import static com.velvanex.android.jsq_project.MainActivityTest.call;
import static com.velvanex.android.jsq_project.MainActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.blankj.utilcode.util.FileIOUtils;
import com.velvanex.android.jsq_project.MainActivity;
import com.velvanex.android.jsq_project.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.util.Configs;
import io.flutter.plugins.util.ScreenDataManager;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    @After
    public void closeActivities() {
        // Runs after each test, so activities launched through MainActivityTest are closed before
        // the next test launches its own.
        MainActivityTest.closeLaunched();
    }

    @Test
    public void eachPluginAnswersItsCall() {
        // Written before the activity launches; both the device_info answer and Configs.ANDROID_ID
        // are later expected to equal this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        MainActivity activity = MainActivityTest.launchWithConsent().get();
        BinaryMessenger m = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

        // shared preferences: only Dart's "flutter." keys
        call(m, "plugins.flutter.io/shared_preferences", "setString", map("key", "flutter.token", "value", "t-1"));
        // getAll returns more than the key just written: "flutter.service" is expected to be true
        // already, so the map also holds entries stored outside this test's calls.
        Map<?, ?> all = (Map<?, ?>) call(m, "plugins.flutter.io/shared_preferences", "getAll", null).value;
        assertEquals("t-1", all.get("flutter.token"));
        assertEquals(true, all.get("flutter.service"));
        call(m, "plugins.flutter.io/shared_preferences", "remove", map("key", "flutter.token"));
        // The map is fetched again after remove rather than reusing all, since only a fresh getAll
        // shows whether the key is gone.
        assertFalse(((Map<?, ?>) call(m, "plugins.flutter.io/shared_preferences", "getAll", null).value).containsKey("flutter.token"));

        // cloud phone: the player gets every extra it reads, the preview goes to ScreenDataManager
        assertEquals(true, call(m, "com.ccy.cloud_phone", "openCloudPhone", map("deviceInfo", "{\"ip\":\"127.0.0.1\"}",
                "supplierCode", "ggyun", "aliasSupplierCode", null, "userId", "u1", "icon", "i.png", "deviceName", "手机1",
                "id", 7, "code", "c7", "grantControl", "CONTROL", "isAuthorizedOperate", 1, "token", "tk",
                "uphoneId", "p7", "screen", "aGVsbG8=")).value);
        // openCloudPhone answers true and starts the player; its launch intent is the next started
        // activity. The null alias arrives as "", the integer id 7 as the string "7", and
        // isAuthorizedOperate stays an int extra.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("io.flutter.plugins.baidu.GgyCloudPhoneActivity", player.getComponent().getClassName());
        assertEquals("", player.getStringExtra("aliasSupplierCode"));
        assertEquals("7", player.getStringExtra("id"));
        assertEquals(1, player.getIntExtra("isAuthorizedOperate", 0));
        // Only presence is checked for these extras: each must be readable as a non-null string.
        for (String k : new String[]{"deviceInfo", "supplierCode", "userId", "icon", "deviceName", "code", "grantControl", "token", "uphoneId"}) {
            assertTrue(k, player.getStringExtra(k) != null);
        }
        // The screen argument is not checked in the intent; it is expected in the
        // ScreenDataManager singleton, unchanged.
        assertEquals("aGVsbG8=", ScreenDataManager.getInstance().getScreenData());

        // The expected agent comes from a new WebView on the same activity, so the check holds for
        // whatever agent Robolectric reports.
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), call(m, "com.ccy.uaid", "getUserAgent", null).value);

        Map<?, ?> info = (Map<?, ?>) call(m, "com.ccy.device_info", "getDeviceInfo", null).value;
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals("a1b2c3d4", info.get("androidId"));
        assertEquals("a1b2c3d4", Configs.ANDROID_ID);

        assertEquals(true, call(m, "com.ccy.log", "log", map("tag", "Home", "message", "页面打开")).value);
        // The log call appends "tag: message" to logs/flutter.log under the activity's files
        // directory.
        assertTrue(FileIOUtils.readFile2String(new File(activity.getFilesDir(), "logs/flutter.log")).contains("Home: 页面打开"));

        assertEquals("official", call(m, "com.ccy.channel", "getChannel", null).value);
        assertEquals(true, call(m, "com.ccy.umeng", "onEvent", map("eventId", "open_phone")).value);
        // Without an eventId, onEvent answers with the error code INVALID_EVENT instead of a
        // value.
        assertEquals("INVALID_EVENT", call(m, "com.ccy.umeng", "onEvent", map()).error);

        assertEquals(true, call(m, "com.ccy.webview", "openUrl", map("url", "http://127.0.0.1/agreement.html", "title", "协议")).value);
        Intent web = shadowOf(activity).getNextStartedActivity();
        // The intent openUrl started is used to build a WebViewActivity; its title and the
        // WebView's last loaded URL show that both arguments arrived.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("协议", page.getTitle());
        assertEquals("http://127.0.0.1/agreement.html", shadowOf(findWebView(page)).getLastLoadedUrl());

        // In this environment these calls fail in known ways: an empty OAID, QQ_LOGIN_FAILED with
        // the message 未安装QQ, LOGIN_AUTH_FAILED, and a pay answer whose resultStatus is "6001".
        assertEquals("", call(m, "com.ccy.oaid", "getOAID", null).value);
        MainActivityTest.Answer qq = call(m, "com.ccy.qq", "login", null);
        assertEquals("QQ_LOGIN_FAILED", qq.error);
        assertEquals("未安装QQ", qq.message);
        assertEquals("LOGIN_AUTH_FAILED", call(m, "com.ccy.login_auth", "getLoginToken", map("secretKey", "s")).error);
        Map<?, ?> paid = (Map<?, ?>) call(m, "com.ccy.alipay", "pay",
                map("orderInfo", "app_id=1&biz_content={\"out_trade_no\":\"o1\"}&sign=x")).value;
        assertEquals("6001", paid.get("resultStatus"));
    }

    /**
     * Takes the content view's first child as the WebView, so it relies on WebViewActivity placing
     * its WebView there directly; any other layout makes the cast fail.
     */
    private static WebView findWebView(WebViewActivity page) {
        return (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }
}
