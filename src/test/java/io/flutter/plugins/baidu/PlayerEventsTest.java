/*
 * Feeds backend callbacks into a playing player and checks how it reacts: disconnect codes, a
 * signalling drop and a takeover, camera and microphone sensor requests, location samples, ping
 * updates and screen orientation changes. Callbacks are reached through events() or through
 * listeners held by the baidu backend object, some read from private fields by reflection.
 * Reactions show up as toasts, popups, view visibility, spy calls and messages recorded in dart.
 */
package io.flutter.plugins.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.velvanex.android.R;

import org.junit.Test;
import org.robolectric.Shadows;

/** What the backend reports while playing: connection codes, sensors the phone asks for, ping. */
public class PlayerEventsTest extends PlayerTestBase {

    @Test
    public void disconnectCodesTellDartAndCloseAfterOneSecond() throws Exception {
        playing();
        // the baiduyun backend stops: DeviceControlImpl reports 10002
        com.yd.yunapp.gameboxlib.APICallback<String> game = field(baidu(), "mGameCallback");
        // CODE_STOPPED toasts at once, but Dart is told and the player closes exactly one second
        // later: at 900 ms neither has happened, at 1000 ms both have.
        game.onAPICallback("stopped", com.yd.yunapp.gameboxlib.DeviceControl.CODE_STOPPED);
        assertEquals("设备连接异常，请重新连接", toast());
        later(900);
        assertFalse(player.isFinishing());
        assertFalse(dart.contains("onCloudPhoneDisconnected"));
        later(100);
        assertTrue(player.isFinishing());
        assertEquals(1, dart.size());

        // playing() opens a fresh player; code 10022 closes it after the same second, leaving two
        // messages in dart.
        playing();
        events().onAPICallback("Session_Not_Found", 10022);
        later(1000);
        assertTrue(player.isFinishing());
        assertEquals(2, dart.size());
    }

    @Test
    public void signallingDropReconnectsAndTakeOverCloses() throws Exception {
        playing();
        // 10004 makes the player reconnect through reConnectSServer and stay open; 10011 toasts
        // the takeover and finishes at once, without the one-second wait.
        events().onAPICallback("SIGNALING_DISCONNECTED", 10004);
        assertTrue(spy.has("reConnectSServer"));
        assertFalse(player.isFinishing());
        events().onAPICallback("KICK_STREAMING", 10011);
        assertEquals("您的云机因其他设备连接被中断连接。", toast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void cameraAndMicrophoneRequestsShowWhyTheyAreAsked() throws Exception {
        playing();
        // Code 20001 names the camera permission; not granted, it brings up a popup explaining its
        // use. Sensor 212 does the same for the camera and 211 for the microphone.
        events().onAPICallback("android.permission.CAMERA", 20001);
        assertNotNull(text(player, "相机权限使用说明"));
        player.basePopupView.dismiss();

        baidu().getSensorSamplerListener().onSensorSamper(212, 1);
        assertNotNull(text(player, "相机权限使用说明"));
        player.basePopupView.dismiss();
        baidu().getSensorSamplerListener().onSensorSamper(211, 1);
        assertNotNull(text(player, "麦克风权限使用说明"));

        // with the permission granted no popup is needed
        Shadows.shadowOf(player.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The popup reference is cleared by hand, so a null after the call shows that no popup was
        // created.
        player.basePopupView = null;
        baidu().getSensorSamplerListener().onSensorSamper(212, 1);
        assertEquals(null, player.basePopupView);
    }

    @Test
    public void locationIsSentWhileThePhoneHasItOpen() throws Exception {
        playing();
        Shadows.shadowOf(player.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) player.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Sensor 201 with 1 starts location updates: a new location is sent as
        // "longitude,latitude" and stored as pre_location, which the next connect sends as sensor
        // 201.
        baidu().getSensorSamplerListener().onSensorSamper(201, 1);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(121.5);
        l.setLatitude(31.25);
        Shadows.shadowOf(lm).simulateLocation(l);
        idle();
        assertTrue(spy.calls.toString(), spy.has("sensor 201 121.5,31.25"));
        assertEquals("121.5,31.25", SPUtils.getInstance().getString("pre_location"));

        // Sensor 201 with 0 stops the updates, so a location with longitude 100 is no longer sent.
        baidu().getSensorSamplerListener().onSensorSamper(201, 0);
        l.setLongitude(100f);
        Shadows.shadowOf(lm).simulateLocation(l);
        idle();
        assertFalse(spy.has("sensor 201 100.0,31.25"));
    }

    @Test
    public void pingIsShownInMilliseconds() throws Exception {
        playing();
        com.yd.yunapp.gameboxlib.DeviceControl.PlayListener ping = field(baidu(), "mPlayListener");
        // The first argument is shown with an "ms" suffix in both ping labels.
        ping.onPingUpdate(42, 0);
        assertEquals("42ms", ((TextView) player.findViewById(R.id.tvPing)).getText().toString());
        assertEquals("42ms", ((TextView) player.findViewById(R.id.tvFloatPing)).getText().toString());
    }

    @Test
    public void screenChangeMovesTheNavBarOnlyForThePhoneTypeThatAsks() throws Exception {
        playing();
        events().onScreenChange(1); // baiduyun has no phone type: nothing moves
        assertEquals(View.VISIBLE, player.findViewById(R.id.nav_bar).getVisibility());
        // phoneType is set by reflection on the real backend; with huaweix2, screen change 1 swaps
        // to the right-hand bar and 0 swaps back.
        java.lang.reflect.Field type = spy.real.getClass().getDeclaredField("phoneType");
        type.setAccessible(true);
        type.set(spy.real, "huaweix2"); // as the ggyun STUN info announces it
        events().onScreenChange(1);
        assertEquals(View.GONE, player.findViewById(R.id.nav_bar).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.nav_bar_right).getVisibility());
        events().onScreenChange(0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.nav_bar).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.nav_bar_right).getVisibility());
    }
}
