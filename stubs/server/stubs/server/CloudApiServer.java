/*
 * Stand-in for the cloud-phone API server behind Config.HOST (test class path only).
 * It answers the calls the player (GgyCloudPhoneActivity) makes, from the users, devices and
 * config in the data file cloud-api.json (stubs/server-data):
 *   GET phone/connect/phone/{yhPullStream,v2,GgyV2}?cloudId=..  the device's connect data, shaped by its supplier
 *   GET userProduct/list?nameSort=2                             the token's devices (sorted by name)
 *   GET public/get/config?key=..                                a config value as data.{key}
 *   GET phone/restart/{id}                                      restarts the device (it boots again)
 *   GET phone/switch/connect/phone?cloudId=..&grantControl=..   takes over control of the device
 * Every answer is HTTP 200 with a JSON body {code, msg, data}: code 401 when the Authorization
 * header is missing or unknown, 404 with a msg for a device the user does not own.
 * A device that is still starting answers an empty address for its next bootPolls connect calls.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudApiServer {

    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private final Map<String, String> users = new HashMap<>();
    private final JsonObject config;
    private final List<JsonObject> devices = new ArrayList<>();
    /** cloudId -> connect calls still to be answered with an empty address. */
    private final Map<String, Integer> booting = new HashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public CloudApiServer() {
        this("/cloud-api.json");
    }

    public CloudApiServer(String dataResource) {
        JsonObject data;
        try (InputStream in = CloudApiServer.class.getResourceAsStream(dataResource)) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.put(u.getAsJsonObject().get("token").getAsString(), u.getAsJsonObject().get("userId").getAsString());
        }
        config = data.getAsJsonObject("config");
        for (JsonElement d : data.getAsJsonArray("devices")) {
            JsonObject device = d.getAsJsonObject();
            devices.add(device);
            booting.put(device.get("cloudId").getAsString(), device.get("bootPolls").getAsInt());
        }
    }

    public CloudApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Requests seen so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Requests whose path starts with the given prefix (no leading slash). */
    public List<Request> requests(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests()) {
            if (r.path.startsWith(pathPrefix)) list.add(r);
        }
        return list;
    }

    /** The device answers an empty address for its next {@code polls} connect calls. */
    public synchronized void setBooting(String cloudId, int polls) {
        booting.put(cloudId, polls);
    }

    /** Points a device at another address, e.g. the ggyun signalling stand-in. */
    public synchronized void setAddress(String cloudId, String address) {
        device(cloudId).addProperty("address", address);
    }

    /** The device with this cloudId, as in the data file plus changes made since. */
    public synchronized JsonObject device(String cloudId) {
        for (JsonObject d : devices) {
            if (d.get("cloudId").getAsString().equals(cloudId)) return d;
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (contentType != null && contentType.contains("json")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            } else {
                parseForm(text, params);
            }
        }
        Map<String, String> headers = new HashMap<>();
        for (String name : ex.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
        }
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Request request = new Request(ex.getRequestMethod(), path, params, headers);
        requests.add(request);

        JsonObject answer;
        synchronized (this) {
            answer = answer(request);
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(Request r) {
        String token = r.header("Authorization");
        String userId = token == null ? null : users.get(token);
        if (userId == null) return result(401, "登录已失效，请重新登录", null);

        if (r.path.equals("userProduct/list")) {
            List<JsonObject> own = new ArrayList<>();
            for (JsonObject d : devices) {
                if (d.get("userId").getAsString().equals(userId)) own.add(d);
            }
            if ("2".equals(r.params.get("nameSort"))) {
                own.sort(Comparator.comparing(d -> d.get("name").getAsString()));
            }
            JsonArray list = new JsonArray();
            for (JsonObject d : own) list.add(listEntry(d));
            return result(200, "success", list);
        }
        if (r.path.equals("public/get/config")) {
            JsonObject data = new JsonObject();
            String key = r.params.get("key");
            if (key != null && config.has(key)) data.add(key, config.get(key));
            return result(200, "success", data);
        }
        if (r.path.startsWith("phone/restart/")) {
            String id = r.path.substring("phone/restart/".length());
            for (JsonObject d : devices) {
                if (d.get("id").getAsString().equals(id) && d.get("userId").getAsString().equals(userId)) {
                    // A restart here changes nothing on any device; it only sets the device's
                    // count of empty-address connect answers back to its bootPolls, so the next
                    // connect calls look like those of a phone that is booting.
                    booting.put(d.get("cloudId").getAsString(), d.get("bootPolls").getAsInt());
                    return result(200, "success", null);
                }
            }
            return result(404, "云机不存在", null);
        }

        JsonObject device = device(r.params.get("cloudId"));
        if (device == null || !device.get("userId").getAsString().equals(userId)) {
            return result(404, "云机不存在", null);
        }
        if (r.path.equals("phone/switch/connect/phone")) {
            String grant = r.params.get("grantControl");
            // Taking over control only stores the given grantControl on the device, which later
            // connect answers echo back; no other client's session is ended here. To test an "out"
            // kick, call GgyunSignalServer.kick.
            if (grant != null) device.addProperty("grantControl", grant);
            return result(200, "success", null);
        }
        if (r.path.startsWith("phone/connect/phone/")) {
            return result(200, "success", connectData(device));
        }
        return result(404, "not found: " + r.path, null);
    }

    /** The connect data in the shape the device's backend reads. */
    private JsonObject connectData(JsonObject device) {
        String cloudId = device.get("cloudId").getAsString();
        int left = booting.getOrDefault(cloudId, 0);
        boolean starting = left > 0;
        // Booting is counted in connect calls rather than time. For example, with bootPolls 2 the
        // first two connect calls get an empty address and token (2→1, 1→0), and the third gets
        // the stored address and connectToken.
        if (starting) booting.put(cloudId, left - 1);
        String address = starting ? "" : device.get("address").getAsString();
        String connectToken = starting ? "" : device.get("connectToken").getAsString();
        String alias = device.get("aliasSupplierCode").getAsString();
        String key = alias.equals("baiduyun") || alias.equals("baiduAPaas") ? alias : device.get("supplierCode").getAsString();

        JsonObject data = new JsonObject();
        data.addProperty("cloudId", cloudId);
        data.addProperty("grantControl", device.get("grantControl").getAsString());
        data.addProperty("isAuthorizedOperate", device.get("isAuthorizedOperate").getAsInt());
        if (key.equals("baiduAPaas")) {
            data.addProperty("connectToken", connectToken);
            return data;
        }
        JsonObject resultInfo = new JsonObject();
        if (key.equals("baiduyun")) {
            JsonObject controlInfo = new JsonObject();
            controlInfo.addProperty("controlIp", address);
            JsonArray controlInfoList = new JsonArray();
            controlInfoList.add(controlInfo);
            JsonObject control = new JsonObject();
            control.add("controlInfoList", controlInfoList);
            JsonArray controlList = new JsonArray();
            controlList.add(control);
            resultInfo.add("controlList", controlList);
            resultInfo.addProperty("sessionId", connectToken);
        } else {
            resultInfo.addProperty("connectUrl", address);
            resultInfo.addProperty("connectToken", connectToken);
        }
        data.addProperty("resultInfo", resultInfo.toString());
        return data;
    }

    private static JsonObject listEntry(JsonObject d) {
        JsonObject e = new JsonObject();
        for (String k : new String[]{"id", "code", "cloudId", "userId", "name", "icon", "supplierCode",
                "aliasSupplierCode", "authType", "isAuthorizedOperate"}) {
            e.add(k, d.get(k));
        }
        return e;
    }

    private static JsonObject result(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) o.add("data", data);
        return o;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Runs the server alone: prints its base URL and serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        CloudApiServer s = new CloudApiServer().start();
        System.out.println(s.baseUrl());
    }
}
