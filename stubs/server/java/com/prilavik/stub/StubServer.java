/*
 * Stand-in for the app's own server, which can't be had here: a plain HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that keeps its state in memory, seeded from the files in stubs/server/data/, and answers
 * from what it holds and what it was sent. The API paths are the ones HttpHelper builds:
 * {base}/api/v2/..., {base}/2013-01/..., {base}/api/... and {base}/account/signin/.
 */
package com.prilavik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /** One request as the handlers see it. */
    public static class Call {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<>();
        public byte[] body;
        public String contentType;
        public Matcher match;
        public String user;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws JSONException {
            String text = text().trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        public String group(int i) {
            return match.group(i);
        }
    }

    /** A handler's answer: status, content type and body. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.open = open;
            this.handler = handler;
        }
    }

    private static final String[] PREFIXES = {"/api/v2/", "/2013-01/", "/api/", "/"};

    /** The whole state: the seed, changed by what the app sends. */
    public final JSONObject db;
    /** Issued access tokens: token -> {User, Expires (epoch seconds)}. */
    public final Map<String, JSONObject> tokens = new HashMap<>();
    /** Issued refresh ids: refresh id -> user. */
    public final Map<String, String> refreshIds = new HashMap<>();
    /** Every request seen, "METHOD path", for runs that check what reached the server. */
    public final List<String> log = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;

    public StubServer(int port, JSONObject seed) throws IOException {
        db = seed;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        AuthRoutes.register(this);
        MicroAppRoutes.register(this);
        CardRoutes.register(this);
        AccountRoutes.register(this);
        PushRoutes.register(this);
        ChatRoutes.register(this);
        MediaRoutes.register(this);
    }

    public static StubServer start(int port) throws IOException, JSONException {
        StubServer server = new StubServer(port, loadSeed());
        server.http.start();
        return server;
    }

    /** Every stubs/server/data/*.json file, each holding some top-level collections of the state. */
    public static JSONObject loadSeed() throws IOException, JSONException {
        JSONObject seed = new JSONObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(System.getProperty("stub.data", "stubs/server/data")), "*.json")) {
            for (Path path : files) {
                JSONObject part = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
                for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    seed.put(key, part.get(key));
                }
            }
        }
        return seed;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app is pointed at (its ServerBaseUrl setting). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** A route that needs a valid Bearer token; the pattern matches the path without its API prefix. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    /** A route that needs no token. */
    public void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    /** Issues a new token for a user, as the sign-in and the refresh do. */
    public synchronized JSONObject issueToken(String user, long lifetimeSeconds) throws JSONException {
        String token = UUID.randomUUID().toString();
        String refreshId = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() / 1000 + lifetimeSeconds;
        tokens.put(token, new JSONObject().put("User", user).put("Expires", expires));
        refreshIds.put(refreshId, user);
        return new JSONObject()
                .put("securityToken", token)
                .put("tokenType", "Bearer")
                .put("refreshTokenId", refreshId)
                .put("expires", expires)
                .put("contentAccessAllowedFor", db.optJSONObject("settings").optString("contentAccessAllowedFor", "0"))
                .put("changePasswordAllowed", db.optJSONObject("settings").optBoolean("changePasswordAllowed", false));
    }

    /** Makes a token the server issued expire now, so the next call with it gets a 511. */
    public synchronized void expire(String token) throws JSONException {
        JSONObject entry = tokens.get(token);
        if (entry != null) entry.put("Expires", 0);
    }

    private synchronized String userOf(String authorization) throws JSONException {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        JSONObject entry = tokens.get(authorization.substring(7));
        if (entry == null || entry.getLong("Expires") * 1000 < System.currentTimeMillis()) return null;
        return entry.getString("User");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (JSONException e) {
            reply = Reply.status(400, "Bad JSON: " + e.getMessage());
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String rawPath = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        synchronized (log) {
            log.add(method + " " + exchange.getRequestURI());
        }
        Call call = new Call();
        call.method = method;
        call.body = readAll(exchange.getRequestBody());
        call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                call.query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        for (String prefix : PREFIXES) {
            if (!rawPath.startsWith(prefix)) continue;
            String path = URLDecoder.decode(rawPath.substring(prefix.length()), "UTF-8");
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!route.method.equals(method) || !m.matches()) continue;
                call.path = path;
                call.match = m;
                if (!route.open) {
                    call.user = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
                    // An unknown or expired token asks the app to refresh it, as the real server does.
                    if (call.user == null) return Reply.status(511, "Network Authentication Required");
                }
                return route.handler.handle(call);
            }
        }
        return Reply.status(404, "No such path: " + method + " " + rawPath);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The named collection of the state, created empty when the seed has none. */
    public JSONObject table(String name) throws JSONException {
        JSONObject table = db.optJSONObject(name);
        if (table == null) {
            table = new JSONObject();
            db.put(name, table);
        }
        return table;
    }

    public JSONArray list(String name) throws JSONException {
        JSONArray list = db.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            db.put(name, list);
        }
        return list;
    }

    /** A user's own record (seeded under "users", keyed by e-mail). */
    public JSONObject user(String email) throws JSONException {
        return table("users").getJSONObject(email);
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer server = start(port);
        System.out.println("Stub server listening on " + server.baseUrl());
    }
}
