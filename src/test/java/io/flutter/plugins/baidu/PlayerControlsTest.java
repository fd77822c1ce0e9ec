/*
 * Checks controls of a player that is already playing, reached through playing() from
 * PlayerTestBase. Effects are read from the spy's call log, SPUtils preferences, the key lists the
 * backend objects record, and toasts. The activity lifecycle is driven through the Robolectric
 * controller, so pause, stop, restart and resume run in the order the system would use.
 */
package io.flutter.plugins.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.armvm.api.SdkView;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.mci.commonplaysdk.BgsSdk;
import com.velvanex.android.R;

import org.junit.Test;

import java.util.List;

/** Controls while playing: quality, nav bars, keys, clipboard on return, pause/resume. */
public class PlayerControlsTest extends PlayerTestBase {

    @Test
    public void qualityPickerSetsSizesAndBitRateAndSavesIt() throws Exception {
        playing();
        // Without a stored gradeLevel the level is 标清 at 768x432 and 512000; 超清 gives 1280x720 at
        // 4096000 and stores 1, 高清 gives 1024x576 at 2048000 and stores 2.
        assertTrue(spy.has("setVideoLevel 768x432 512000")); // 标清 by default
        player.findViewById(R.id.llSelectRes).performClick();
        // Opening llSelectRes shows the picker; click then finds the option by its text.
        click(player, "超清");
        assertTrue(spy.has("setVideoLevel 1280x720 4096000"));
        assertEquals(1, SPUtils.getInstance().getInt("gradeLevel"));
        assertEquals("超清", ((TextView) player.findViewById(R.id.tvRes)).getText().toString());
        player.findViewById(R.id.llSelectRes).performClick();
        click(player, "高清");
        assertTrue(spy.has("setVideoLevel 1024x576 2048000"));
        assertEquals(2, SPUtils.getInstance().getInt("gradeLevel"));
    }

    @Test
    public void navBarsAndHardwareKeysReachThePhone() throws Exception {
        playing();
        spy.calls.clear();
        for (int id : new int[]{R.id.ic_back, R.id.ic_home, R.id.ic_menu, R.id.ic_back_right, R.id.ic_home_right, R.id.ic_menu_right}) {
            player.findViewById(id).performClick();
        }
        // The left and right bars send the same three events, 111, 112 and 113 for back, home and
        // menu, in click order.
        assertEquals("[event 111, event 112, event 113, event 111, event 112, event 113]", spy.calls.toString());

        // what the stand-in device receives: baiduyun takes the translated code on key down, the
        // key code with action 1 on key up
        List<String> keys = baidu().getKeys();
        // Cleared so the list holds only the presses below.
        keys.clear();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出", toast());
        assertFalse(player.isFinishing());
        player.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Volume up gives 115 on down and 1:24 (its key code) on up; the first back press sends
        // nothing on down, only shows the exit toast, then 1:4 on up.
        assertEquals("[115, 1:24, 1:4]", keys.toString());
        // A second back press, with no clock move since the first, finishes the player.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(player.isFinishing());

        // baiduAPaas: one volume key per press, sent on key up
        open(AP, true);
        until(() -> player.findViewById(R.id.loading_ll).getVisibility() == View.GONE);
        // find searches the play container for the SdkView; its BgsSdk records each key once, as
        // -1 with the translated code, 115 for up and 114 for down.
        BgsSdk sdk = ((SdkView) find(player.findViewById(R.id.play_container), v -> v instanceof SdkView)).getSdk();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("[-1:115, -1:114]", sdk.getKeys().toString());
    }

    private void press(int keyCode) {
        // onKeyDown must report the key as handled, otherwise the volume keys would also reach the
        // system.
        assertTrue(player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        player.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void clipboardOnReturnPushedOrKeptInTheHistory() throws Exception {
        playing();
        // Stopping and restarting the activity brings the player back with new clipboard text, as
        // after a visit to another app.
        controller.pause().stop();
        ClipboardUtils.copyText("from phone app");
        controller.restart().start().resume();
        idle();
        assertTrue(spy.has("clipboard from phone app"));
        assertEquals("", ClipboardUtils.getText().toString());

        // enhanced: not pushed, kept first in the history of at most 10
        SPUtils.getInstance().put("openClipboard", true);
        // Ten entries are stored already; the new text goes first and e10 drops off, so the
        // history stays at ten.
        SPUtils.getInstance().put("clipboard", "e1,e2,e3,e4,e5,e6,e7,e8,e9,e10");
        controller.pause().stop();
        ClipboardUtils.copyText("new");
        controller.restart().start().resume();
        idle();
        assertFalse(spy.has("clipboard new"));
        assertEquals("new,e1,e2,e3,e4,e5,e6,e7,e8,e9", SPUtils.getInstance().getString("clipboard"));
    }

    @Test
    public void pauseAndResumeWithAndWithoutStandby() throws Exception {
        playing();
        View loading = player.findViewById(R.id.loading_ll);
        TextView loadingText = player.findViewById(R.id.loading_txt);
        spy.calls.clear();
        controller.pause();
        // Pause turns off AV transfer before pausing; resume turns it on before resuming and, with
        // standby left at its default, shows 重新连接中... for 1.5 s.
        assertEquals("[enableAVTrans false, pause]", spy.calls.toString());
        controller.resume();
        assertEquals("[enableAVTrans false, pause, enableAVTrans true, resume]", spy.calls.toString());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("重新连接中...", loadingText.getText().toString());
        later(1500);
        assertEquals(View.GONE, loading.getVisibility());

        // With stayOnStandby false the resume shows 正在恢复云机画面... instead, and still calls resume.
        SPUtils.getInstance().put("stayOnStandby", false);
        spy.calls.clear();
        controller.pause().resume();
        assertEquals("正在恢复云机画面...", loadingText.getText().toString());
        assertTrue(spy.has("resume"));
        later(1500);
        spy.calls.clear();
        controller.resume(); // no pause before: nothing to resume
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(spy.calls.isEmpty());
    }
}
