// Stand-in for the app's device-management server (the real one can't be had here): a loopback HTTP
// server answering the form POSTs of the app's repositories (POST /api/<call>, JSON reply {success, message, data}) from the accounts and devices of a small
// JSON data file, kept in memory (not written back). Port 0 = a free port; several may run in one JVM.
package devserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class DeviceServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final String WRONG = "<b>Wrong user name or password</b>";
    private final List<JsonObject> accounts = new ArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final HttpServer http;

    private DeviceServer(File dataFile, int port) throws IOException {
        String text = Files.readString(dataFile.toPath());
        for (JsonElement a : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("accounts")) {
            JsonObject acc = a.getAsJsonObject();
            if (!acc.has("devices")) acc.add("devices", new JsonObject());
            accounts.add(acc);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static DeviceServer start(File dataFile, int port) {
        try {
            return new DeviceServer(dataFile, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        DeviceServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject reply;
        try {
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            boolean post = "POST".equals(ex.getRequestMethod());
            synchronized (this) { // one state, many handler threads
                reply = post ? call(name, f) : null;
            }
            if (reply == null) {
                code = post ? 404 : 405;
                reply = answer(false, post ? "Unknown call " + name : "POST only", null);
            }
        } catch (RuntimeException e) { // e.g. a malformed form body
            code = 400;
            reply = answer(false, e.toString(), null);
        }
        byte[] body = GSON.toJson(reply).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject call(String name, Map<String, String> f) {
        String mac = f.get("macAddress");
        switch (name) {
            case "signIn": {
                JsonObject a = login(f);
                if (a == null || mac == null || mac.isEmpty()) return answer(false, a == null ? WRONG : "No MAC", null);
                JsonObject d = device(a, mac);
                if (d == null) { // first sign-in of this device: register it with the account's defaults
                    d = new JsonObject();
                    d.addProperty("deviceId", "D-" + UUID.randomUUID().toString().substring(0, 8));
                    devices(a).add(mac, d);
                }
                d.addProperty("deviceName", f.get("deviceName"));
                return answer(true, "Signed in", settings(a, d));
            }
            case "updateDevice": {
                JsonObject a = login(f);
                if (a == null || mac == null || mac.isEmpty()) return answer(false, a == null ? WRONG : "No MAC", null);
                for (Map.Entry<String, JsonElement> e : devices(a).entrySet()) {
                    JsonObject d = e.getValue().getAsJsonObject();
                    if (d.get("deviceId").getAsString().equals(f.get("deviceId"))) {
                        devices(a).remove(e.getKey());
                        d.addProperty("deviceName", f.get("deviceName"));
                        devices(a).add(mac, d);
                        return answer(true, "Device updated", null);
                    }
                }
                return answer(false, "Unknown device", null);
            }
            case "deviceSettings": {
                JsonObject a = find("accountId", f.get("accountId"));
                JsonObject d = a == null ? null : device(a, mac);
                return d == null ? answer(false, "Device not registered", null) : answer(true, "OK", settings(a, d));
            }
            case "unregisterDevice": {
                JsonObject a = find("userId", f.get("userId"));
                if (a == null || !a.get("token").getAsString().equals(f.get("token")) || device(a, mac) == null)
                    return answer(false, "Bad token or device", null);
                devices(a).remove(mac);
                return answer(true, "Device unregistered", null);
            }
            case "powerOff":
            case "checkOnline":
            case "fetchSettings": {
                JsonObject a = find("token", f.get("token"));
                JsonObject d = a == null ? null : device(a, f.get("deviceId"));
                if (d == null) return answer(false, "Bad token or device", null);
                if (name.equals("fetchSettings")) return answer(true, "OK", settings(a, d));
                d.addProperty(name.equals("powerOff") ? "lastPowerOff" : "lastOnline", Instant.now().toString());
                return answer(true, "OK", null);
            }
            default:
                return null;
        }
    }

    private JsonObject login(Map<String, String> f) {
        JsonObject a = find("userName", f.get("userName"));
        return a != null && a.get("password").getAsString().equals(f.get("password")) ? a : null;
    }

    private JsonObject find(String key, String value) {
        for (JsonObject a : accounts) if (value != null && value.equals(a.get(key).getAsString())) return a;
        return null;
    }

    private static JsonObject devices(JsonObject a) {
        return a.getAsJsonObject("devices");
    }

    private static JsonObject device(JsonObject a, String mac) {
        return mac == null ? null : devices(a).getAsJsonObject(mac);
    }

    private static JsonObject settings(JsonObject a, JsonObject d) { // device overrides, else the account's
        JsonObject s = new JsonObject();
        for (String k : "deviceId accountId userId token timeZone powerOnTime powerOffTime intervalMinutes".split(" "))
            s.add(k, d.has(k) ? d.get(k) : a.get(k));
        return s;
    }

    private static JsonObject answer(boolean ok, String message, JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("success", ok);
        r.addProperty("message", message);
        r.add("data", data);
        return r;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) f.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return f;
    }
}
