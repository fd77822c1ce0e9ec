/*
 * Drives the player's menu as a user's taps would and checks where each entry leads: the upload
 * screen and the file it returns, the restart request, the bar and timeout toggles, the clipboard
 * list and the exit dialog. Each test opens a playing player through the base class and taps
 * entries by title. It then reads the device control calls from the spy's log and the saved
 * settings through SPUtils, which the base clears before every test.
 */
package io.flutter.plugins.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.velvanex.android.R;

import org.junit.Test;

import io.flutter.plugins.ClipboardAdapter;
import io.flutter.plugins.upload.CloudStorageActivity;

/** The menu grid: upload, restart, virtual keys, clipboard, standby, exit. */
public class PlayerMenuTest extends PlayerTestBase {

    /**
     * Reads the adapter afresh from the grid on every call, so titles and icons reflect entries
     * the player has changed since the last tap.
     */
    private MenuAdapter menu() {
        return (MenuAdapter) ((RecyclerView) player.findViewById(R.id.rvMenu)).getAdapter();
    }

    /**
     * Linear search by exact title; null means no such entry, which tests use to check that an
     * entry is hidden.
     */
    private MenuBean item(String title) {
        for (MenuBean b : menu().getData()) if (b.getTitle().equals(title)) return b;
        return null;
    }

    private void tap(String title) {
        MenuBean b = item(title);
        assertNotNull("no menu entry " + title, b);
        // Calls the adapter's click listener directly with the entry's position and no view; the
        // idle then runs whatever the handler posted to the main looper.
        menu().getOnItemClickListener().onItemClick(menu(), null, menu().getData().indexOf(b));
        idle();
    }

    @Test
    public void uploadSendsTheReturnedFile() throws Exception {
        playing();
        tap("上传");
        // The upload entry starts an activity for result carrying the token and device code;
        // feeding back a result with a data Uri makes the player call sendFile, which the spy logs
        // but does not forward.
        Intent upload = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(CloudStorageActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(TOKEN, upload.getStringExtra("token"));
        assertEquals(BD, upload.getStringExtra("codes"));
        shadowOf(player).receiveResult(upload, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/a.txt")));
        assertTrue(spy.has("file content://files/a.txt"));
    }

    @Test
    public void restartAsksTheServerThenCloses() throws Exception {
        playing();
        tap("重启");
        player.findViewById(R.id.tvRestartConfirm).performClick();
        // The confirm triggers an HTTP call answered on another thread, so the test polls until
        // the player finishes.
        until(player::isFinishing);
        assertEquals(1, server.requests("phone/restart/502").size());
        assertEquals("操作成功!", toast());
    }

    @Test
    public void virtualKeysAndStandbyToggle() throws Exception {
        playing();
        tap("隐藏虚拟键");
        assertEquals(View.GONE, player.findViewById(R.id.nav_bar).getVisibility());
        // The default of true makes the check fail if the flag was never saved; the entry then
        // shows the other title and icon.
        assertFalse(SPUtils.getInstance().getBoolean("isShowVirtual", true));
        assertEquals(R.drawable.i17, item("显示虚拟键").getIcon());
        tap("显示虚拟键");
        assertEquals(View.VISIBLE, player.findViewById(R.id.nav_bar).getVisibility());

        // playing() has already logged setTimeout -1, so the log is cleared to keep only what the
        // standby entry sends.
        spy.calls.clear();
        tap("保持待机");
        assertEquals("[setTimeout 300]", spy.calls.toString());
        assertEquals(R.drawable.switch_c, item("保持待机").getIcon());
        tap("保持待机"); // within 3 s: ignored
        assertEquals(1, spy.calls.size());
        // Real time passes, so the next tap falls outside the 3 s window and is taken: the timeout
        // returns to -1 and stayOnStandby is saved true.
        Thread.sleep(3000);
        tap("保持待机");
        assertEquals("[setTimeout 300, setTimeout -1]", spy.calls.toString());
        assertTrue(SPUtils.getInstance().getBoolean("stayOnStandby"));
    }

    @Test
    public void enhancedClipboardAndItsList() throws Exception {
        SPUtils.getInstance().put("clipboard", "a,b,c");
        playing();
        assertNull(item("剪切板"));
        tap("增强剪切板");
        click(player, "增强");
        assertTrue(SPUtils.getInstance().getBoolean("openClipboard"));
        assertNotNull(item("还原剪切板"));

        tap("剪切板");
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The count reads 10/3 for the three saved entries a, b and c.
        assertEquals("10/3", ((TextView) dialog.findViewById(R.id.tvClipboardCount)).getText().toString());
        RecyclerView rows = dialog.findViewById(R.id.rvClipboard);
        ClipboardAdapter adapter = (ClipboardAdapter) rows.getAdapter();
        // The dialog's list is laid out by hand so the RecyclerView creates row views; child 1 is
        // entry b.
        rows.measure(0, 0);
        rows.layout(0, 0, 600, 600);
        rows.getChildAt(1).findViewById(R.id.tvClipboardCopy).performClick();
        assertTrue(spy.has("clipboard b"));
        rows.getChildAt(1).findViewById(R.id.tvClipboardDelete).performClick();
        assertEquals("a,c", SPUtils.getInstance().getString("clipboard"));
        assertEquals("10/2", ((TextView) dialog.findViewById(R.id.tvClipboardCount)).getText().toString());
        dialog.findViewById(R.id.btnClipboardClean).performClick();
        // Once cleaning is confirmed, the saved string, the list and the system clipboard are all
        // empty.
        click(player, "确认");
        assertEquals("", SPUtils.getInstance().getString("clipboard"));
        assertEquals(0, adapter.getData().size());
        assertEquals("", ClipboardUtils.getText().toString());

        dialog.findViewById(R.id.ivClipboardClose).performClick();
        tap("还原剪切板");
        click(player, "还原");
        assertFalse(SPUtils.getInstance().getBoolean("openClipboard"));
        assertNull(item("剪切板"));
    }

    @Test
    public void exitAsksUnlessToldNotToRemind() throws Exception {
        playing();
        tap("退出");
        assertFalse(player.isFinishing());
        ((android.widget.CheckBox) player.findViewById(R.id.cbNoRemind)).setChecked(true);
        player.findViewById(R.id.tvExitConfirm).performClick();
        assertTrue(player.isFinishing());
        assertTrue(SPUtils.getInstance().getBoolean("remind_flag"));

        // A second player is opened; with remind_flag set, the exit entry finishes at once without
        // the dialog.
        playing();
        tap("退出");
        assertTrue(player.isFinishing());
    }
}
