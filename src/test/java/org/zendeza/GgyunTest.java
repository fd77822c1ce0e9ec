/*
 * Tests the ggyun control path on the JVM. One test runs a socket through signalling against a
 * local server that accepts a single token, checking the callback order and what the server
 * receives. The others give DeviceControlImpl or the renderer subclasses of WebRTC's DataChannel,
 * VideoFrame.Buffer and PeerConnection that record sends or recovery steps. Private fields and
 * methods of DeviceControlImpl are set and called by reflection, and delayed work is run through
 * ShadowLooper.
 */
package org.zendeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.DataChannel;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.zendeza.event.ControlEvent;
import org.zendeza.view.MySurfaceViewRenderer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.GgyunSignalServer;

/** ggyun: signalling against the stand-in server, and the control messages on the data channel. */
@RunWith(RobolectricTestRunner.class)
public class GgyunTest {

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s, without idling the looper, since socket
     * callbacks arrive on their own threads.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Records each StatusCallback call as "name:detail". */
    static class Recorder implements CloudPhoneSocket.StatusCallback {
        /**
         * Synchronized because callbacks come from socket threads while the test thread reads; has
         * iterates inside the lock, as a synchronized list needs for iteration.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        boolean has(String prefix) {
            synchronized (calls) {
                for (String c : calls) if (c.startsWith(prefix)) return true;
            }
            return false;
        }

        public void onMessageOnline() { calls.add("online"); }

        public void onMessageSdpOffer(String sdp) { calls.add("offer:" + sdp); }

        public void onMessageSdpAnswer(String sdp) { calls.add("answer:" + sdp); }

        /**
         * The password is left out of the record.
         */
        public void onMessageStunInfo(String stun, String turn, String account, String password, String type) {
            calls.add("stun:" + stun + "|" + turn + "|" + account + "|" + type);
        }

        /**
         * Records only the first candidate; an empty list would throw.
         */
        public void onMessageIce(List<IceCandidate> ices) { calls.add("ice:" + ices.get(0).sdp); }

        public void onDisconnect() { calls.add("disconnect"); }

        public void onOut() { calls.add("out"); }

        public void onSessionNotFound() { calls.add("notfound"); }

        public void onRoomMessage(Object... args) { calls.add("room:" + args[0]); }
    }

    @Test
    public void signalling() throws Exception {
        // The server takes only this token and records any other it refuses.
        GgyunSignalServer server = new GgyunSignalServer("good-token").start();
        try {
            Recorder refused = new Recorder();
            CloudPhoneSocket bad = CloudPhoneSocket.getInstance(server.getUrl(), "bad-token", "i-1");
            bad.setStatusCallback(refused);
            bad.connect();
            // The refused socket's recorder is checked below to have received no callback at all.
            await(() -> server.getRefusedTokens().contains("bad-token"));

            Recorder rec = new Recorder();
            CloudPhoneSocket socket = CloudPhoneSocket.getInstance(server.getUrl(), "good-token", "i-1");
            socket.setStatusCallback(rec);
            socket.connect();
            await(() -> rec.has("offer:"));
            // Callbacks come in a fixed order: online, the STUN and TURN info, then the offer; the
            // two addresses use the ports just after the server's, and the account is the instance
            // id.
            assertEquals("online", rec.calls.get(0));
            assertEquals("stun:127.0.0.1:" + (server.getPort() + 1) + "|127.0.0.1:" + (server.getPort() + 2)
                    + "|i-1|huaweix2", rec.calls.get(1));
            assertTrue(rec.calls.get(2).contains("m=video"));
            assertTrue(refused.calls.isEmpty());

            // Sending the answer makes the server send an ICE candidate, which the recorder logs.
            socket.sendToSdpAnswer(new SessionDescription(SessionDescription.Type.ANSWER, "v=0\r\nm=video 9 x\r\n"));
            await(() -> rec.has("ice:"));
            assertEquals("answer", server.getAnswers().get(0).get("type"));
            socket.sendToIce(Collections.singletonList(new IceCandidate("0", 0, "candidate:7 1 udp 1 10.0.0.2 5000 typ srflx")));
            socket.sendToSdpOffer(new SessionDescription(SessionDescription.Type.OFFER, "v=0\r\nm=video 9 x\r\nm=audio 9 x\r\n"));
            socket.sendVideoResolution(720, 1280, 4096);
            socket.setTimeout(-1);
            socket.enableAVTrans(false);
            socket.reboot();
            // The offer with an audio line is answered by the server, and that answer is the last
            // callback; the other calls are read back from what the server stored.
            await(() -> server.getReboots() == 1 && rec.has("answer:"));
            assertEquals("candidate:7 1 udp 1 10.0.0.2 5000 typ srflx", server.getIceCandidates().get(0).get("candidate"));
            assertTrue(rec.calls.get(rec.calls.size() - 1).contains("m=audio"));
            assertEquals(4096, server.getResolutions().get(0).get("bitrate"));
            assertEquals(Integer.valueOf(-1), server.getLastTimeout());
            assertEquals(Boolean.FALSE, server.getAvTrans());

            // Each server event maps to one callback: kick to onOut, sessionNotFound to
            // onSessionNotFound, drop to onDisconnect.
            server.kick();
            await(() -> rec.has("out"));
            server.sessionNotFound();
            await(() -> rec.has("notfound"));
            server.drop();
            await(() -> rec.has("disconnect"));

            // Our own disconnect is no drop.
            socket.connect();
            // A second instance id at the server shows the reconnect arrived before the local
            // disconnect.
            await(() -> server.getInstanceIds().size() == 2);
            rec.calls.clear();
            socket.disconnect();
            // Gives any disconnect callback 300 ms to arrive; none should.
            Thread.sleep(300);
            assertFalse(rec.has("disconnect"));
        } finally {
            server.stop();
        }
    }

    /** A data channel that keeps what it is sent (its native side cannot load on the JVM). */
    static class FakeChannel extends DataChannel {
        /**
         * Copies of each accepted message, in send order.
         */
        final List<byte[]> sent = new ArrayList<>();
        /** How many more messages fit into its send buffer. */
        int room = Integer.MAX_VALUE;

        FakeChannel() {
            // state and send are overridden without calling super.
            super(1L);
        }

        @Override
        public State state() {
            return State.OPEN;
        }

        @Override
        public boolean send(Buffer buffer) {
            // room is decremented even on refusal; with room set to 2, the first two sends pass
            // and every later one returns false.
            if (room-- <= 0) return false;
            byte[] b = new byte[buffer.data.remaining()];
            // Reading advances the buffer's position.
            buffer.data.get(b);
            sent.add(b);
            return true;
        }
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // Narrows each int, so values above 127 such as 0xc3 become negative bytes.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void controlMessages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with empty JSON connect data; the FakeChannel goes straight into the field the
        // control sends on.
        DeviceControlImpl control = (DeviceControlImpl) CloudPhoneManager.getInstance(activity).getDeviceControl("{}", "ggyun");
        FakeChannel channel = new FakeChannel();
        control.mDataChannel = channel;

        // The back event produces two messages, at indices 0 and 1.
        control.setControlEvent(ControlEvent.CONTROL_EVENT_BACK);
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0), channel.sent.get(0));
        assertArrayEquals(bytes(0, 1, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0), channel.sent.get(1));
        control.sendClipboard("hé");
        // The message ends with the UTF-8 encoding of "hé", three bytes.
        assertArrayEquals(bytes(9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 'h', 0xc3, 0xa9), channel.sent.get(2));
        control.getClipboard();
        assertArrayEquals(bytes(8, 0), channel.sent.get(3));

        // A touch at the view's centre lands at the centre of the (default 720x1280) video.
        MySurfaceViewRenderer renderer = new MySurfaceViewRenderer(activity, (ApiCallback<String>) null);
        // Sharing the channel puts the touch message at index 4, after the four sent by the
        // control.
        renderer.setDataChannel(channel);
        renderer.layout(0, 0, 360, 640);
        long now = SystemClock.uptimeMillis();
        renderer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 180, 320, 1f, 1f, 0, 1, 1, 0, 0));
        assertArrayEquals(bytes(2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x68, 0, 0, 2, 0x80,
                0x02, 0xd0, 0x05, 0x00, 0xff, 0xff, 0, 0, 0, 0, 0, 0, 0, 1), channel.sent.get(4));
    }

    /** A video buffer of a given size (the real ones live in native memory). */
    static class FakeBuffer implements VideoFrame.Buffer {
        final int width, height;

        FakeBuffer(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() { return width; }

        public int getHeight() { return height; }

        public VideoFrame.I420Buffer toI420() { return null; }

        public void retain() { }

        public void release() { }

        public VideoFrame.Buffer cropAndScale(int x, int y, int w, int h, int sw, int sh) { return null; }
    }

    @Test
    public void rendererTurnsTheScreenFromTheFirstFrameAndLaysOutAtItsOffset() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // built for a room, with no callback: the frames come before the first one is rendered
        MySurfaceViewRenderer renderer = new MySurfaceViewRenderer(activity, null, new FakeChannel());
        // 1280 by 720 with rotation 0 is wider than tall and sets landscape; after
        // onFirstFrameRendered, the same size rotated 90 displays taller than wide and sets
        // portrait.
        renderer.onFrame(new VideoFrame(new FakeBuffer(1280, 720), 0, 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        renderer.onFirstFrameRendered();
        renderer.onFrame(new VideoFrame(new FakeBuffer(1280, 720), 90, 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // the video is drawn at the view's own aspect ratio, wherever the parent puts it
        renderer.layout(100, 0, 460, 640);
        // The view spans x 100 to 460 and y 0 to 640, so it is 360 by 640; the ratio kept in
        // SurfaceViewRenderer's private EglRenderer is 360/640 = 0.5625, whatever the offset.
        Field egl = SurfaceViewRenderer.class.getDeclaredField("eglRenderer");
        egl.setAccessible(true);
        Field ratio = EglRenderer.class.getDeclaredField("layoutAspectRatio");
        ratio.setAccessible(true);
        assertEquals(360f / 640f, ratio.getFloat(egl.get(renderer)), 0.0001f);
    }

    @Test
    public void fileSendFailsWhenTheChannelRefusesAChunk() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceControlImpl control = (DeviceControlImpl) CloudPhoneManager.getInstance(activity).getDeviceControl("{}", "ggyun");
        FakeChannel channel = new FakeChannel();
        control.mDataChannel = channel;
        File file = File.createTempFile("upload", ".bin");
        file.deleteOnExit();
        // 40000 zero bytes make two full chunks and a remainder of 40000 − 2 × 16384 = 7232; the
        // last message carries one byte more than that chunk.
        Files.write(file.toPath(), new byte[40000]);

        control.sendFile(Uri.fromFile(file));
        assertEquals("文件发送完成", ShadowToast.getTextOfLatestToast());
        assertEquals(4, channel.sent.size()); // the header, then chunks of 16384, 16384 and 7232
        assertEquals(7233, channel.sent.get(3).length);

        // Only the header and first chunk pass; the second chunk is refused and the failure is
        // reported by toast.
        channel.room = 2;
        control.sendFile(Uri.fromFile(file));
        assertEquals("发送文件失败", ShadowToast.getTextOfLatestToast());
    }

    /** A peer connection that counts the recovery's steps. */
    static class FakePeer extends PeerConnection {
        int restarts;
        boolean closed;

        FakePeer() {
            // restartIce and close only count and flag; neither calls super.
            super(() -> 1L);
        }

        @Override
        public void restartIce() { restarts++; }

        @Override
        public void close() { closed = true; }
    }

    @Test
    public void iceFailedDuringRecoveryTakesTheNextStepAtOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceControlImpl control = (DeviceControlImpl) CloudPhoneManager.getInstance(activity).getDeviceControl("{}", "ggyun");
        FakePeer peer = new FakePeer();
        // Collects every code the control reports through its callback.
        List<Integer> codes = new ArrayList<>();
        set(control, "mPeerConnection", peer);
        set(control, "mCallBack", new ApiCallback<String>() {
            public void onAPICallback(String msg, int code) { codes.add(code); }

            public void onScreenChange(int mode) { }
        });
        // Both private methods are called by reflection.
        Method disconnected = DeviceControlImpl.class.getDeclaredMethod("startIceRecovery", String.class);
        disconnected.setAccessible(true);
        Method failed = DeviceControlImpl.class.getDeclaredMethod("handleIceFailed");
        failed.setAccessible(true);

        disconnected.invoke(control, "DISCONNECTED"); // waiting out the grace period
        // A failure during the grace period restarts ICE as soon as the looper runs, without
        // waiting the period out, and leaves the peer open.
        failed.invoke(control);
        ShadowLooper.idleMainLooper();
        assertEquals(1, peer.restarts);
        assertFalse(peer.closed);
        failed.invoke(control); // after the restart: the signalling reconnect
        ShadowLooper.idleMainLooper();
        // The second failure closes the peer for the reconnect, still without reporting a code.
        assertTrue(peer.closed);
        assertTrue(codes.isEmpty());
        failed.invoke(control);
        // Only the third failure reports to the callback, once, with 10003.
        assertEquals(List.of(10003), codes);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // Looks only at DeviceControlImpl's own declared fields, not at its superclasses.
        Field f = DeviceControlImpl.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
