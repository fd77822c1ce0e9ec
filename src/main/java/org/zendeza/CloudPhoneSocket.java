/*
 * Keeps one process-wide signalling connection. getInstance picks or replaces the shared instance,
 * the caller sets a StatusCallback, and connect() then builds a fresh Socket.IO socket and wires
 * each incoming event to that callback. The send methods turn WebRTC offers, answers, ICE
 * candidates and stream-control requests into JSON payloads. They all pass through emit, which
 * drops them while no socket is open. mSocket is the only mutable connection state; connect,
 * disconnect and emit synchronize on the instance, and a closed socket has its listeners removed
 * before it is disconnected.
 */
package org.zendeza;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The ggyun signalling client over Socket.IO (engine.io v3). It connects to url with the query
 * {@code token=...&instanceId=...}; the server refuses a token it does not know at the handshake.
 * Event names (both directions are ours):
 * <ul>
 * <li>server to client: {@code online} (the phone is up) → onMessageOnline; {@code offer}
 * {sdp} → onMessageSdpOffer; {@code answer} {sdp} → onMessageSdpAnswer; {@code stun}
 * {stun, turn, turnAccount, turnPassword, phoneType} → onMessageStunInfo; {@code ice}
 * [{sdpMid, sdpMLineIndex, candidate}] → onMessageIce; {@code out} (another client took the phone)
 * → onOut; {@code session_not_found} → onSessionNotFound; {@code room_message} (any) →
 * onRoomMessage; the server closing the connection → onDisconnect (not our own disconnect()).</li>
 * <li>client to server: {@code offer}/{@code answer} {type, sdp}; {@code ice} [{sdpMid,
 * sdpMLineIndex, candidate}]; {@code video_resolution} {width, height, bitrate}; {@code av_trans}
 * {enable}; {@code timeout} {timeout}; {@code reboot} {instanceId}.</li>
 * </ul>
 * Callbacks run on Socket.IO's event thread. There is no automatic reconnection: connect() again
 * opens a new connection.
 */
public class CloudPhoneSocket {

    /**
     * Each method is called from the matching handler in connect(). A missing or non-JSON payload
     * reaches these methods as empty strings or an empty list, not as null.
     */
    public interface StatusCallback {
        void onMessageOnline();

        void onMessageSdpOffer(String sdp);

        void onMessageSdpAnswer(String sdp);

        void onMessageStunInfo(String stunIp, String turnIp, String turnAccount, String turnPassword, String mType);

        void onMessageIce(List<IceCandidate> ices);

        void onDisconnect();

        void onOut();

        void onSessionNotFound();

        /**
         * Receives the raw Socket.IO arguments unparsed, so the receiver decides how to read the
         * payload.
         */
        void onRoomMessage(Object... args);
    }

    public static final String EVENT_ONLINE = "online";
    public static final String EVENT_OFFER = "offer";
    public static final String EVENT_ANSWER = "answer";
    public static final String EVENT_STUN = "stun";
    public static final String EVENT_ICE = "ice";
    public static final String EVENT_OUT = "out";
    public static final String EVENT_SESSION_NOT_FOUND = "session_not_found";
    public static final String EVENT_ROOM_MESSAGE = "room_message";
    public static final String EVENT_VIDEO_RESOLUTION = "video_resolution";
    public static final String EVENT_AV_TRANS = "av_trans";
    public static final String EVENT_TIMEOUT = "timeout";
    public static final String EVENT_REBOOT = "reboot";

    private static final String TAG = "CloudPhoneSocket";
    /**
     * The shared instance, guarded by the class lock in getInstance. It is replaced whenever a
     * different url, token or instance id is asked for.
     */
    private static CloudPhoneSocket sInstance;

    private final String mUrl;
    private final String mToken;
    private final String mInstanceId;
    private Socket mSocket;
    private StatusCallback mStatusCallback;

    private CloudPhoneSocket(String url, String token, String instanceId) {
        this.mUrl = url.contains("://") ? url : "http://" + url;
        this.mToken = token;
        // A null instance id is stored as empty, so the query string and the equality check in
        // isFor never see null.
        this.mInstanceId = instanceId == null ? "" : instanceId;
    }

    private boolean isFor(String url, String token, String instanceId) {
        return mUrl.equals(url.contains("://") ? url : "http://" + url) && mToken.equals(token)
                && mInstanceId.equals(instanceId == null ? "" : instanceId);
    }

    /** One socket per url/token/instance; asking for another closes the previous one. */
    public static synchronized CloudPhoneSocket getInstance(String url, String token, String instanceId) {
        // The old instance is disconnected before it is dropped, so the replaced connection does
        // not stay open behind the new one.
        if (sInstance != null && !sInstance.isFor(url, token, instanceId)) {
            sInstance.disconnect();
            sInstance = null;
        }
        if (sInstance == null) {
            sInstance = new CloudPhoneSocket(url, token, instanceId);
        }
        return sInstance;
    }

    public void setStatusCallback(StatusCallback statusCallback) {
        this.mStatusCallback = statusCallback;
    }

    /** Opens a new connection, dropping the current one if any. */
    public synchronized void connect() {
        // Closing first means a second connect() replaces the socket instead of opening a parallel
        // one. The old socket's listeners are removed, so its late events reach nobody.
        closeSocket();
        try {
            IO.Options options = new IO.Options();
            // forceNew gives this socket its own engine connection instead of a shared one. With
            // reconnection off, a drop is only reported through onDisconnect, and the caller
            // decides whether to call connect() again.
            options.forceNew = true;
            options.reconnection = false;
            // Both values are URL-encoded so that characters such as & or = inside the token
            // cannot split the query.
            options.query = "token=" + URLEncoder.encode(mToken, "UTF-8")
                    + "&instanceId=" + URLEncoder.encode(mInstanceId, "UTF-8");
            mSocket = IO.socket(mUrl, options);
        } catch (URISyntaxException | java.io.UnsupportedEncodingException e) {
            Log.e(TAG, "bad url " + mUrl + ": " + e.getMessage());
            // On a bad url mSocket stays null, so later sends are dropped by emit and no callback
            // fires.
            return;
        }
        // The handlers capture this local socket so the disconnect handler can tell whether an
        // event belongs to the current connection or to one already replaced.
        Socket socket = mSocket;
        socket.on(Socket.EVENT_CONNECT, args -> Log.e(TAG, "connected"));
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> Log.e(TAG, "connect error " + (args.length > 0 ? args[0] : "")));
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            // The first argument is the reason string. "io client disconnect" is what the client
            // reports for a local disconnect, and a socket that is no longer mSocket has already
            // been replaced, so neither case reaches onDisconnect.
            String reason = args.length > 0 ? String.valueOf(args[0]) : "";
            Log.e(TAG, "disconnect " + reason);
            // Our own disconnect() is not a drop.
            if (!"io client disconnect".equals(reason) && mStatusCallback != null && socket == mSocket) {
                mStatusCallback.onDisconnect();
            }
        });
        socket.on(EVENT_ONLINE, args -> {
            if (mStatusCallback != null) mStatusCallback.onMessageOnline();
        });
        socket.on(EVENT_OFFER, args -> {
            if (mStatusCallback != null) mStatusCallback.onMessageSdpOffer(json(args).optString("sdp"));
        });
        socket.on(EVENT_ANSWER, args -> {
            if (mStatusCallback != null) mStatusCallback.onMessageSdpAnswer(json(args).optString("sdp"));
        });
        socket.on(EVENT_STUN, args -> {
            JSONObject o = json(args);
            if (mStatusCallback != null) {
                mStatusCallback.onMessageStunInfo(o.optString("stun"), o.optString("turn"),
                        o.optString("turnAccount"), o.optString("turnPassword"), o.optString("phoneType"));
            }
        });
        socket.on(EVENT_ICE, args -> {
            List<IceCandidate> ices = new ArrayList<>();
            // A payload that is not a JSON array counts as empty, and entries that are not objects
            // are skipped, so onMessageIce may receive an empty list.
            JSONArray array = args.length > 0 && args[0] instanceof JSONArray ? (JSONArray) args[0] : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.optJSONObject(i);
                if (c != null) {
                    // Missing fields become an empty sdpMid or candidate and index 0, because
                    // optString and optInt fall back to those defaults.
                    ices.add(new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate")));
                }
            }
            if (mStatusCallback != null) mStatusCallback.onMessageIce(ices);
        });
        socket.on(EVENT_OUT, args -> {
            if (mStatusCallback != null) mStatusCallback.onOut();
        });
        socket.on(EVENT_SESSION_NOT_FOUND, args -> {
            if (mStatusCallback != null) mStatusCallback.onSessionNotFound();
        });
        socket.on(EVENT_ROOM_MESSAGE, args -> {
            if (mStatusCallback != null) mStatusCallback.onRoomMessage(args);
        });
        Log.e(TAG, "connect " + mUrl);
        socket.connect();
    }

    public synchronized void disconnect() {
        closeSocket();
    }

    private void closeSocket() {
        if (mSocket != null) {
            Socket old = mSocket;
            mSocket = null;
            old.off();
            old.disconnect();
        }
    }

    private static JSONObject json(Object[] args) {
        // Returns an empty object when the first argument is missing or is not a JSONObject, so
        // the callers' optString calls yield empty strings.
        return args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
    }

    /**
     * Shares the instance lock with connect and disconnect, so mSocket cannot change between the
     * null check and the send. Events sent while unconnected are logged and lost, not queued.
     */
    private synchronized void emit(String event, Object data) {
        if (mSocket == null) {
            Log.e(TAG, "not connected, dropped " + event);
            return;
        }
        mSocket.emit(event, data);
    }

    private void sendSdp(String event, SessionDescription sdp) {
        // Nothing to send before a local description exists.
        if (sdp == null) {
            return;
        }
        try {
            emit(event, new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description));
        } catch (JSONException e) {
            Log.e(TAG, event + ": " + e.getMessage());
        }
    }

    public void sendToSdpOffer(SessionDescription sdp) {
        sendSdp(EVENT_OFFER, sdp);
    }

    public void sendToSdpAnswer(SessionDescription sdp) {
        sendSdp(EVENT_ANSWER, sdp);
    }

    /**
     * Sends all candidates as one array in a single ice event; a null or empty list sends nothing.
     */
    public void sendToIce(List<IceCandidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (IceCandidate c : candidates) {
                // The candidate string goes under the key candidate, the same name the ice handler
                // in connect() reads back.
                array.put(new JSONObject().put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
                        .put("candidate", c.sdp));
            }
            emit(EVENT_ICE, array);
        } catch (JSONException e) {
            Log.e(TAG, "ice: " + e.getMessage());
        }
    }

    public void sendVideoResolution(int width, int height, int bitrate) {
        try {
            emit(EVENT_VIDEO_RESOLUTION, new JSONObject().put("width", width).put("height", height).put("bitrate", bitrate));
        } catch (JSONException e) {
            Log.e(TAG, "video_resolution: " + e.getMessage());
        }
    }

    public void enableAVTrans(boolean enable) {
        try {
            emit(EVENT_AV_TRANS, new JSONObject().put("enable", enable));
        } catch (JSONException e) {
            Log.e(TAG, "av_trans: " + e.getMessage());
        }
    }

    public void setTimeout(int timeout) {
        try {
            emit(EVENT_TIMEOUT, new JSONObject().put("timeout", timeout));
        } catch (JSONException e) {
            Log.e(TAG, "timeout: " + e.getMessage());
        }
    }

    /**
     * The reboot request names this socket's instance id, which is empty when none was given.
     */
    public void reboot() {
        try {
            emit(EVENT_REBOOT, new JSONObject().put("instanceId", mInstanceId));
        } catch (JSONException e) {
            Log.e(TAG, "reboot: " + e.getMessage());
        }
    }
}
