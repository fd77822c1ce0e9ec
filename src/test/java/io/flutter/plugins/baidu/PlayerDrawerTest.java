/*
 * Tests the drawer of a playing player: a RecyclerView with a DeviceAdapter filled from the
 * server's userProduct/list, a search box with a clear button, a header that hides while the list
 * is dragged up or the search is focused, and row taps that switch device. A switch asks the
 * server for the other device's connect data, stops the current stream, finishes this player and
 * starts a new one with that data in its extras. The switching test launches each new intent and
 * switches again from inside it, so every step depends on the one before.
 */
package io.flutter.plugins.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.velvanex.android.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.server.CloudApiServer;

/** The drawer: the device list and its search, the collapsing header, switching device. */
public class PlayerDrawerTest extends PlayerTestBase {

    /**
     * Before the list answer arrives the adapter is not a DeviceAdapter (instanceof also fails on
     * null), which is why callers wait for it first.
     */
    private DeviceAdapter list() {
        return (DeviceAdapter) ((RecyclerView) player.findViewById(R.id.recyclerView)).getAdapter();
    }

    /**
     * Device codes in displayed order, compared against expected sort and filter results.
     */
    private List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (Device d : list().getData()) codes.add(d.getCode());
        return codes;
    }

    private void touch(View v, int action, float y) {
        // One-pointer event at x 10 and the given y, with down and event time both now; recycled
        // after dispatch because obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void listsTheUsersDevicesCurrentFirstAndSearches() throws Exception {
        playing();
        until(() -> list() instanceof DeviceAdapter);
        // sorted by name on the server (nameSort 2), the device being played moved to the top
        assertEquals("2", server.requests("userProduct/list").get(0).params.get("nameSort"));
        // A0002 is the device being played, so it leads although the server sorted by name.
        assertEquals("[A0002, A0004, A0003, A0001]", codes().toString());

        EditText search = player.findViewById(R.id.et_search_device);
        View clear = player.findViewById(R.id.iv_clear_search);
        search.requestFocus(); // the header collapses first (its animation moves the clock)
        later(400);
        // Typing shows the clear icon at once but filters after a delay: at 250 ms all 4 devices
        // remain, by 310 ms only A0003 is left.
        search.setText("挂机");
        assertEquals(View.VISIBLE, clear.getVisibility());
        later(250);
        assertEquals(4, codes().size());
        later(60);
        assertEquals("[A0003]", codes().toString());

        search.setText("A0001");
        // The search button and the keyboard's search action filter at once, without the typing
        // delay.
        player.findViewById(R.id.tv_search_action).performClick();
        assertEquals("[A0001]", codes().toString());
        search.setText("无此设备");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(codes().isEmpty());
        // No match leaves the data empty and the adapter showing its empty view.
        assertTrue(list().hasEmptyView());

        // Clearing empties the text, hides the icon and brings back all four devices.
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(4, codes().size());
    }

    @Test
    public void headerCollapsesOnDragAndComesBackOnPullOrBackToTop() throws Exception {
        playing();
        until(() -> list() instanceof DeviceAdapter);
        View header = player.findViewById(R.id.left_header);
        View back = player.findViewById(R.id.btn_back_to_top);
        View rv = player.findViewById(R.id.recyclerView);
        assertEquals(View.INVISIBLE, back.getVisibility());

        // below the rows, so the list itself takes the gesture
        touch(rv, MotionEvent.ACTION_DOWN, 700);
        // An upward drag of 100 pixels collapses the header once its animation ends and shows
        // back-to-top.
        touch(rv, MotionEvent.ACTION_MOVE, 600);
        later(400);
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());

        touch(rv, MotionEvent.ACTION_UP, 600);
        // A downward pull of 100 pixels brings the header back at full alpha.
        touch(rv, MotionEvent.ACTION_DOWN, 600);
        touch(rv, MotionEvent.ACTION_MOVE, 700);
        touch(rv, MotionEvent.ACTION_UP, 700);
        later(400);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(1f, header.getAlpha(), 0f);

        player.findViewById(R.id.et_search_device).requestFocus();
        later(400);
        assertEquals(View.GONE, header.getVisibility());
        // Back-to-top restores the header and returns itself to INVISIBLE, as at the start.
        back.performClick();
        later(400);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());
    }

    private void tap(int position) {
        // Calls the item click listener directly with a null view, so only the position matters.
        list().getOnItemClickListener().onItemClick(list(), null, position);
    }

    /** The player the switch started, from the player or, once it has finished, the host. */
    private Intent switchedTo() {
        // The new player may be started by this player or, once it has finished, by the host
        // activity; the player's queue is tried first.
        Intent next = shadowOf(player).getNextStartedActivity();
        return next != null ? next : shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void switchingOpensTheOtherDeviceAndIgnoresCurrentAndDoubleTaps() throws Exception {
        playing();
        until(() -> list() instanceof DeviceAdapter);
        // Row 0 is the current device and is ignored; row 2 follows too quickly and is ignored
        // too, so no yhPullStream request is sent.
        tap(0);
        tap(2);
        Thread.sleep(300);
        idle();
        assertTrue(server.requests("phone/connect/phone/yhPullStream").isEmpty());

        // a switch the server refuses leaves this player on its own device: keys still reach it
        server.device(TX).addProperty("userId", "1002");
        // Real sleeps, not later(), separate taps so that each tap is taken as a new one.
        Thread.sleep(1000);
        tap(1);
        until(() -> "云机不存在".equals(toast()));
        baidu().getKeys().clear();
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("[115]", baidu().getKeys().toString());
        assertFalse(player.isFinishing());
        server.device(TX).addProperty("userId", "1001");

        // ggyun with alias baiduAPaas: yhPullStream, connect data handed on to the new player
        Thread.sleep(1000);
        tap(2);
        until(() -> player.isFinishing());
        // Row 2 is AP: the request carries its cloudId and type cph_app_server, the old stream is
        // stopped, and the new intent carries code, id A0003, uphoneId 503, the alias and
        // deviceInfo with its connect token.
        CloudApiServer.Request r = server.requests("phone/connect/phone/yhPullStream").get(0);
        assertEquals(AP, r.params.get("cloudId"));
        assertEquals("cph_app_server", r.params.get("type"));
        assertTrue(spy.has("stopGame"));
        Intent next = switchedTo();
        assertNotNull(next);
        assertEquals(AP, next.getStringExtra("code"));
        assertEquals("A0003", next.getStringExtra("id"));
        assertEquals("503", next.getStringExtra("uphoneId"));
        assertEquals("baiduAPaas", next.getStringExtra("aliasSupplierCode"));
        assertTrue(next.getStringExtra("deviceInfo").contains("ct-ap-1"));

        // to a baiduyun device: the shared connect token first, then v2, connect data handed on
        launch(next);
        until(() -> list() instanceof DeviceAdapter && list().getData().size() == 4);
        Thread.sleep(1000);
        tap(1);
        until(() -> player.isFinishing());
        List<CloudApiServer.Request> seen = server.requests();
        // The last two requests are the shared connect token lookup, then the v2 connect.
        assertEquals("connect_token_shared_v2", seen.get(seen.size() - 2).params.get("key"));
        assertEquals("phone/connect/phone/v2", seen.get(seen.size() - 1).path);
        next = switchedTo();
        assertEquals(BD, next.getStringExtra("code"));
        assertEquals("baiduyun", next.getStringExtra("supplierCode"));
        assertTrue(next.getStringExtra("deviceInfo").contains("127.0.0.1:7002"));
        assertTrue(spy.has("stopGame"));

        // to a txyun device: the supplier handed on, the new player asks yhPullStream and connects
        launch(next);
        until(() -> list() instanceof DeviceAdapter && list().getData().size() == 4);
        Thread.sleep(1000);
        tap(1);
        until(() -> player.isFinishing());
        next = switchedTo();
        assertEquals("txyun", next.getStringExtra("supplierCode"));
        launch(next);
        until(() -> player.findViewById(R.id.loading_ll).getVisibility() == View.GONE);
        // The txyun player got no connect data in its intent, so it asks yhPullStream itself and
        // starts with TX's address and token.
        assertEquals("start tx://127.0.0.1/session ct-tx-1", spy.started());
    }
}
