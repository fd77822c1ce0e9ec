/*
 * Stand-in for the ggyun signalling server (the cloud phone's side of org.zendeza.CloudPhoneSocket),
 * a Socket.IO server (netty-socketio 1.7.25, engine.io v3) on 127.0.0.1. It accepts only the token
 * it was given (others are refused at the handshake); on connect it sends "online", "stun" (STUN/TURN
 * address, TURN account = the instance id, a fresh password, the phone type) and an SDP "offer" made
 * for that session; it takes the "answer" (answering with its own ICE candidates), "ice", "offer"
 * (renegotiation, answered), and records "video_resolution", "timeout", "av_trans" and "reboot".
 * kick() sends "out", sessionNotFound() "session_not_found", drop() closes the connections.
 * Start: new GgyunSignalServer(token).start() (a free port; getUrl()), or main(token [port]).
 */
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GgyunSignalServer {
    private final String token;
    private String phoneType = "huaweix2";
    private SocketIOServer server;
    private int port;

    private final List<String> refusedTokens = Collections.synchronizedList(new ArrayList<>());
    private final List<String> instanceIds = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> answers = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> offers = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> iceCandidates = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> resolutions = Collections.synchronizedList(new ArrayList<>());
    private volatile Integer lastTimeout;
    private volatile Boolean avTrans;
    private volatile int reboots;

    public GgyunSignalServer(String token) {
        this.token = token;
    }

    public GgyunSignalServer phoneType(String type) {
        this.phoneType = type;
        return this;
    }

    public GgyunSignalServer start() throws IOException {
        return start(0);
    }

    @SuppressWarnings("unchecked")
    public GgyunSignalServer start(int wantedPort) throws IOException {
        if (wantedPort == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                wantedPort = probe.getLocalPort();
            }
        }
        port = wantedPort;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAuthorizationListener(data -> {
            String given = data.getSingleUrlParam("token");
            boolean ok = token.equals(given);
            if (!ok) {
                refusedTokens.add(String.valueOf(given));
            }
            return ok;
        });
        server = new SocketIOServer(config);
        server.addConnectListener(this::onConnect);
        server.addEventListener("answer", Map.class, (client, data, ack) -> {
            answers.add(data);
            client.sendEvent("ice", candidatesFor(client));
        });
        server.addEventListener("offer", Map.class, (client, data, ack) -> {
            offers.add(data);
            client.sendEvent("answer", sdp("answer", client, String.valueOf(data.get("sdp"))));
        });
        server.addEventListener("ice", List.class, (client, data, ack) -> {
            for (Object c : data) {
                iceCandidates.add((Map<String, Object>) c);
            }
        });
        server.addEventListener("video_resolution", Map.class, (client, data, ack) -> resolutions.add(data));
        server.addEventListener("timeout", Map.class, (client, data, ack) ->
                lastTimeout = ((Number) data.get("timeout")).intValue());
        server.addEventListener("av_trans", Map.class, (client, data, ack) ->
                avTrans = (Boolean) data.get("enable"));
        // A reboot request is only counted; the session stays up and nothing is restarted.
        server.addEventListener("reboot", Map.class, (client, data, ack) -> reboots++);
        server.start();
        return this;
    }

    private void onConnect(SocketIOClient client) {
        String instanceId = client.getHandshakeData().getSingleUrlParam("instanceId");
        instanceIds.add(String.valueOf(instanceId));
        client.sendEvent("online");
        Map<String, Object> stun = new LinkedHashMap<>();
        // No STUN or TURN server is opened on port+1 or port+2 by this class, so these addresses
        // and the random TURN password reach nothing.
        stun.put("stun", "127.0.0.1:" + (port + 1));
        stun.put("turn", "127.0.0.1:" + (port + 2));
        stun.put("turnAccount", instanceId == null || instanceId.isEmpty() ? client.getSessionId().toString() : instanceId);
        stun.put("turnPassword", UUID.randomUUID().toString().substring(0, 8));
        stun.put("phoneType", phoneType);
        client.sendEvent("stun", stun);
        client.sendEvent("offer", sdp("offer", client, null));
    }

    /** An SDP for this session; an answer mirrors the m-lines of the offer it answers. */
    private Map<String, Object> sdp(String type, SocketIOClient client, String remote) {
        long sessionId = client.getSessionId().getMostSignificantBits() & Long.MAX_VALUE;
        // The SDP built here has no ice-ufrag, ice-pwd or fingerprint lines, which a WebRTC peer
        // needs before it can set up a connection. It is only good for checking that offers and
        // answers are exchanged.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        List<String> media = new ArrayList<>();
        if (remote != null) {
            for (String line : remote.split("\r\n")) {
                if (line.startsWith("m=")) media.add(line.substring(2, line.indexOf(' ')));
            }
        } else {
            media.add("video");
            media.add("audio");
            media.add("application");
        }
        for (int i = 0; i < media.size(); i++) {
            String kind = media.get(i);
            sdp.append("m=").append(kind).append(kind.equals("application")
                    ? " 9 UDP/DTLS/SCTP webrtc-datachannel\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\n");
            sdp.append(remote == null ? "a=sendonly\r\n" : "a=recvonly\r\n");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("sdp", sdp.toString());
        return m;
    }

    private List<Map<String, Object>> candidatesFor(SocketIOClient client) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("sdpMid", "0");
        c.put("sdpMLineIndex", 0);
        // Nothing listens on port+3, so this host candidate never carries media.
        c.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + (port + 3) + " typ host");
        return Collections.singletonList(c);
    }

    /** Another client took the phone: "out" to everyone connected. */
    public void kick() {
        server.getBroadcastOperations().sendEvent("out");
    }

    public void sessionNotFound() {
        server.getBroadcastOperations().sendEvent("session_not_found");
    }

    public void sendRoomMessage(Object message) {
        server.getBroadcastOperations().sendEvent("room_message", message);
    }

    /** Closes every connection from the server's side. */
    public void drop() {
        for (SocketIOClient client : server.getAllClients()) {
            client.disconnect();
        }
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    public String getUrl() { return "http://127.0.0.1:" + port; }

    public int getPort() { return port; }

    public int getConnectedCount() { return server.getAllClients().size(); }

    public List<String> getRefusedTokens() { return refusedTokens; }

    public List<String> getInstanceIds() { return instanceIds; }

    public List<Map<String, Object>> getAnswers() { return answers; }

    public List<Map<String, Object>> getOffers() { return offers; }

    public List<Map<String, Object>> getIceCandidates() { return iceCandidates; }

    public List<Map<String, Object>> getResolutions() { return resolutions; }

    public Integer getLastTimeout() { return lastTimeout; }

    public Boolean getAvTrans() { return avTrans; }

    public int getReboots() { return reboots; }

    public static void main(String[] args) throws Exception {
        GgyunSignalServer s = new GgyunSignalServer(args.length > 0 ? args[0] : "ggyun-token")
                .start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("ggyun signalling stand-in on " + s.getUrl());
        Thread.currentThread().join();
    }
}
