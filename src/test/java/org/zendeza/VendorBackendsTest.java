/*
 * Drives the baiduyun, baiduAPaas and txyun backends through the DeviceControl that
 * CloudPhoneManager hands out, inside a Robolectric activity. Each test starts a control into a
 * container view and reads the vendor object from the view it adds. It then checks that key,
 * quality, clipboard, pause/resume and stop calls reach that object in the vendor's own form. The
 * callback collects result codes: 10001 after a connect and 10002 when an empty token or empty
 * access info is refused. start() idles the main looper so work posted to the main Handler has run
 * before the assertions.
 */
package org.zendeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.armvm.api.SdkView;
import com.mci.commonplaysdk.BgsSdk;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.yd.yunapp.gameboxlib.GamePadKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.zendeza.event.ControlEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** baiduyun, baiduAPaas and txyun through DeviceControlImpl as CloudPhoneManager makes it. */
@RunWith(RobolectricTestRunner.class)
public class VendorBackendsTest {
    private Activity activity;
    private FrameLayout container;
    /**
     * Collects every code the callback receives, in order; it is cleared before a second start so
     * each assertion sees only that start's codes.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final ApiCallback<String> callback = new ApiCallback<String>() {
        @Override
        public void onAPICallback(String msg, int code) {
            codes.add(code);
        }

        @Override
        public void onScreenChange(int mode) {
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // A generated id lets startCloudPhone find the container in the activity's view tree.
        container.setId(View.generateViewId());
        activity.setContentView(container);
    }

    private DeviceControl start(String type, String token, String accessInfo) {
        DeviceControl control = CloudPhoneManager.getInstance(activity).getDeviceControl("{}", type);
        control.startCloudPhone(activity, container.getId(), callback, "127.0.0.1", token, accessInfo, "", "u1");
        // Without this idle, work posted to the main Handler (such as BgsSdk.startPhone's connect)
        // would not have run and codes would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return control;
    }

    /**
     * Sends back, home and menu in that order; the expected key lists in the tests follow this
     * order.
     */
    private void navKeys(DeviceControl control) {
        control.setControlEvent(ControlEvent.CONTROL_EVENT_BACK);
        control.setControlEvent(ControlEvent.CONTROL_EVENT_HOME);
        control.setControlEvent(ControlEvent.CONTROL_EVENT_MENU);
    }

    @Test
    public void baiduyun() {
        start("baiduyun", "", "");
        // With empty access info baiduyun reports 10002 and adds nothing to the container; the
        // second start shows that it takes its token from the access-info argument, not the token
        // argument.
        assertEquals(Arrays.asList(10002), codes);
        assertEquals(0, container.getChildCount());

        codes.clear();
        DeviceControl control = start("baiduyun", "", "market-token");
        assertEquals(Arrays.asList(10001), codes);
        // The baiduyun device object is reached through the tag of the view added to the
        // container.
        com.yd.yunapp.gameboxlib.DeviceControl device =
                (com.yd.yunapp.gameboxlib.DeviceControl) container.getChildAt(0).getTag();
        assertEquals("market-token", device.getToken());

        control.setControlEvent(ControlEvent.CONTROL_EVENT_MENU);
        assertEquals(GamePadKey.GAMEPAD_MENU, device.getLastGamePadKey());
        control.setControlEvent(ControlEvent.CONTROL_EVENT_BACK);
        assertEquals(GamePadKey.GAMEPAD_BACK, device.getLastGamePadKey());
        control.setControlEvent(ControlEvent.CONTROL_EVENT_HOME);
        assertEquals(GamePadKey.GAMEPAD_HOME, device.getLastGamePadKey());
        // Android's volume-up (24) and volume-down (25) key codes reach the device as "115" and
        // "114".
        control.sendKeyEvent(24);
        control.sendKeyEvent(25);
        assertEquals(Arrays.asList("115", "114"), device.getKeys());
        control.setVideoLevel(1280, 720, 4096);
        // The call passes 1280 then 720, and the quality reads 720x1280, so the two sizes arrive
        // swapped while the bitrate is unchanged.
        assertEquals("720x1280@4096", device.getQuality().toString());
        control.sendClipboard("剪贴 text");
        assertEquals("剪贴 text", device.getClipboard());
        control.pause();
        assertTrue(device.isPaused());
        control.resume();
        assertFalse(device.isPaused());
        control.stopGame();
        assertTrue(device.isStopped());
    }

    @Test
    public void baiduAPaas() {
        // baiduAPaas takes its token from the token argument; a second start with an empty token
        // is refused with 10002.
        DeviceControl control = start("baiduAPaas", "connect-token", "");
        assertEquals(Arrays.asList(10001), codes);
        BgsSdk sdk = ((SdkView) container.getChildAt(0)).getSdk();
        // Width 720 and bitrate 8192 are the values the control put into initPhone's params,
        // before any setVideoLevel call.
        assertEquals(720, sdk.getWidth());
        assertEquals(8192, sdk.getBitrate());

        navKeys(control);
        control.sendKeyEvent(25, KeyEvent.ACTION_UP); // the player's key-up order: key code, action
        // Entries read action:keyCode; every key here arrives with action -1, with back, home and
        // menu as 158, 172 and 139, and the volume-down key-up as 114.
        assertEquals(Arrays.asList("-1:158", "-1:172", "-1:139", "-1:114"), sdk.getKeys());
        control.setVideoLevel(1920, 1080, 6000);
        // setVideoLevel(1920, 1080, 6000) gives width 1080 and height 1920, again swapped, with
        // fps set to 30.
        assertEquals(Arrays.asList(1080, 1920, 6000, 30),
                Arrays.asList(sdk.getWidth(), sdk.getHeight(), sdk.getBitrate(), sdk.getFps()));
        control.sendClipboard("abc");
        assertEquals("abc", sdk.getClipboard());
        assertTrue(sdk.isClipboardPaste());
        control.pause();
        assertTrue(sdk.isPaused());
        control.resume();
        assertFalse(sdk.isPaused());
        control.stopGame();
        assertTrue(sdk.isStopped());
        // Still only the connect code: pause, resume and stopGame add no callback code.
        assertEquals(Arrays.asList(10001), codes);

        codes.clear();
        start("baiduAPaas", "", "");
        assertEquals(Arrays.asList(10002), codes);
    }

    @Test
    public void txyun() {
        // TcrSdk sessions need the init that MainActivity does after consent.
        CloudPhoneManager.getInstance(activity).init("app-id", "secret");
        DeviceControl control = start("txyun", "tcr-token", "access-info");
        assertEquals(Arrays.asList(10001), codes);
        TcrRenderView view = (TcrRenderView) container.getChildAt(0);
        TcrSession session = view.getSession();
        assertTrue(session.isConnected());
        // A freshly started txyun session renders at ROTATION_0.
        assertEquals(TcrRenderView.VideoRotation.ROTATION_0, view.getVideoRotation());

        // Advancing the main looper by one second runs delayed posted work, after which the
        // session holds data channels on ports 23331 and 23332.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        List<Integer> ports = new ArrayList<>();
        for (CustomDataChannel c : session.getChannels()) ports.add(c.getPort());
        assertEquals(Arrays.asList(23331, 23332), ports);

        navKeys(control);
        // Unlike baiduAPaas, txyun sends each navigation key as a down event followed by an up
        // event, using the same 158, 172 and 139 codes.
        assertEquals(Arrays.asList("158:down", "158:up", "172:down", "172:up", "139:down", "139:up"),
                session.getKeyboard().getEvents());
        control.sendClipboard("x"); // no baiduyun device here: nothing to send to, no crash
        control.stopGame();
        // stopGame releases both the session and its render view.
        assertTrue(session.isReleased());
        assertTrue(view.isReleased());
    }
}
