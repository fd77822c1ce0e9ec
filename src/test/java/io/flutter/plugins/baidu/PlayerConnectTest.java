/*
 * Tests how the cloud-phone player gets its connect data and starts, on top of PlayerTestBase: a
 * CloudApiServer that records requests and can keep a device booting, a spy that logs calls to the
 * player's backend, later() to move the clock and until() to wait for a condition. Opened without
 * connect data the player asks the server, with it the player uses the intent's deviceInfo. The
 * retry cases watch the player's private countDownTimer by reflection: each round ends with a new
 * timer or with the activity finishing.
 */
package io.flutter.plugins.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.velvanex.android.jsq_project.Config;
import com.velvanex.android.R;

import org.junit.Test;

import stubs.server.CloudApiServer;

/** The player's start: connect data from the intent or the server, retries, 401 and other codes. */
public class PlayerConnectTest extends PlayerTestBase {

    /**
     * Looks the view up in the current player at call time, so it follows the activity after each
     * open.
     */
    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    @Test
    public void connectsFromServerByShapeThenPlays() throws Exception {
        // These preferences feed later checks: gradeLevel 2 gives level 1024x576 2048000 labelled
        // 高清, pre_location becomes the value of sensor 201, and the clipboard text is pushed to
        // the phone and then cleared locally.
        SPUtils.getInstance().put("gradeLevel", 2);
        SPUtils.getInstance().put("pre_location", "116.4,39.9");
        ClipboardUtils.copyText("hello phone");
        // One booting answer means the first connect request yields no data and the player waits a
        // 20 s round: at 1 s loading still shows, and the request at 20 s (1000 + 19000) starts
        // play, which setTimeout -1 marks.
        server.setBooting(BD, 1);
        open(BD, false);
        until(() -> server.requests("phone/connect/").size() == 1);
        later(1000);
        assertEquals(View.VISIBLE, visibility(R.id.loading_ll));
        assertEquals(View.GONE, visibility(R.id.float_menu));
        later(19000);
        until(() -> spy.has("setTimeout -1"));

        // baiduyun without alias asks v2, with the user's token and the device's id
        CloudApiServer.Request r = server.requests("phone/connect/").get(0);
        assertEquals("phone/connect/phone/v2", r.path);
        assertEquals(TOKEN, r.header("Authorization"));
        assertEquals(BD, r.params.get("cloudId"));
        // The spy records a start as "start <address> <token>", here taken from the v2 answer.
        assertEquals("start 127.0.0.1:7002 ct-bd-1", spy.started());
        assertEquals(View.GONE, visibility(R.id.loading_ll));
        assertEquals(View.VISIBLE, visibility(R.id.float_menu));
        assertTrue(spy.calls.toString(), spy.has("setVideoLevel 1024x576 2048000"));
        assertEquals("高清", ((TextView) player.findViewById(R.id.tvRes)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.nav_bar));
        assertTrue(spy.has("clipboard hello phone"));
        assertEquals("", ClipboardUtils.getText().toString());
        assertTrue(spy.has("sensor 201 116.4,39.9"));
        assertTrue(spy.has("setCloudPhoneListener"));

        // another supplier asks yhPullStream and takes connectUrl + connectToken; no nav bar when hidden
        SPUtils.getInstance().put("isShowVirtual", false);
        open(TX, false);
        until(() -> spy.started() != null);
        // Index 2 because the BD run made requests 0 and 1; the third belongs to TX.
        assertEquals("phone/connect/phone/yhPullStream", server.requests("phone/connect/").get(2).path);
        assertEquals("start tx://127.0.0.1/session ct-tx-1", spy.started());
        until(() -> visibility(R.id.loading_ll) == View.GONE);
        assertEquals(View.GONE, visibility(R.id.nav_bar));
        assertFalse(spy.has("setCloudPhoneListener"));
    }

    @Test
    public void connectsFromIntentDeviceInfo() throws Exception {
        open(AP, true);
        // baiduAPaas: the top-level connectToken, no address, no request to the server
        assertEquals("", field(spy.real, "_url"));
        assertEquals("ct-ap-1", field(spy.real, "_token"));
        until(() -> visibility(R.id.loading_ll) == View.GONE);
        assertEquals(1, server.requests("phone/connect/").size()); // Dart's own fetch only

        open(TX, true);
        assertEquals("tx://127.0.0.1/session", field(spy.real, "_url"));
        assertEquals("ct-tx-1", field(spy.real, "_token"));
        until(() -> visibility(R.id.loading_ll) == View.GONE);
        // One more request than before: the second open again adds only Dart's own fetch.
        assertEquals(2, server.requests("phone/connect/").size());
    }

    /** Waits for the empty answer that starts a round. */
    private void firstRound() {
        // The player creates countDownTimer when the empty answer arrives; reflection errors
        // become AssertionError so the predicate needs no checked exception.
        until(() -> {
            try {
                return field(player, "countDownTimer") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Waits one 20 s round and the request it ends with. */
    private void round() throws Exception {
        // Remembers the current timer, moves the clock 20 s, then waits until a new timer replaces
        // it (the next request came back empty) or the player has given up and is finishing.
        Object timer = field(player, "countDownTimer");
        later(20000);
        until(() -> {
            try {
                return field(player, "countDownTimer") != timer || player.isFinishing();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void retriesEvery20sWhileStartingAndGivesUpAfterTheSixth() throws Exception {
        // Two booting answers: requests at 0 s and 20 s come back empty, 19 s later nothing new is
        // sent, and the 40 s request (the third) connects.
        server.setBooting(BD, 2);
        open(BD, false);
        firstRound();
        round();
        assertEquals(2, server.requests("phone/connect/").size());
        assertNull(spy.started());
        later(19000);
        assertEquals(2, server.requests("phone/connect/").size());
        later(1000);
        until(() -> spy.has("setTimeout -1"));
        assertEquals(3, server.requests("phone/connect/").size());

        // TX stays booting far longer than the player tries: the first answer plus five rounds
        // leaves it open, the next 20 s closes it with a toast; 9 counts the 3 BD requests plus 6
        // for TX.
        server.setBooting(TX, 100);
        open(TX, false);
        firstRound();
        for (int i = 0; i < 5; i++) round();
        assertFalse(player.isFinishing());
        later(20000);
        assertEquals(9, server.requests("phone/connect/").size());
        assertTrue(player.isFinishing());
        assertEquals("设备连接异常,请稍后再试。", toast());
        assertNull(spy.started());

        // no answer at all (the server unreachable) waits a round too, then asks again
        Config.HOST = "http://127.0.0.1:1/";
        open(BD, false);
        firstRound();
        Config.HOST = server.baseUrl();
        later(20000);
        until(() -> spy.has("setTimeout -1"));
    }

    @Test
    public void unknownTokenLogsOutAndOtherCodesShowTheMessage() throws Exception {
        // A token the server does not accept makes the player send logout to Dart and finish.
        token = "tok-expired";
        open(BD, false);
        until(() -> dart.contains("logout"));
        assertTrue(player.isFinishing());

        token = TOKEN;
        // An unknown device code: the server's message is shown as a toast, while the player stays
        // open and never starts.
        open("cloud-gg-9", false);
        until(() -> "云机不存在".equals(toast()));
        assertFalse(player.isFinishing());
        assertNull(spy.started());
    }
}
