/*
 * Stand-in for the app's server (ApiEndpoints.API_BASE_URL), which can't be had: an HTTP server on
 * loopback that answers each path the app calls, in the shape its pojo classes parse, computed from
 * the request and its own state. The state starts from seed.json beside this file.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class StandInServer {
    /** The port that the manifest's API_BASE_URL names. */
    public static final int PORT = 18080;

    private final HttpServer http;
    /** The server's state: the seed, changed by the requests. */
    public final JsonObject data;
    private final Map<String, Function<Req, Object>> routes = new LinkedHashMap<>();

    public StandInServer(int port) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Routes.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Adds the collections of another seed file beside this one to the state. */
    void seed(String resource) {
        try (InputStream in = StandInServer.class.getResourceAsStream(resource)) {
            JsonObject more = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : more.entrySet()) {
                data.add(e.getKey(), e.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(PORT);
        System.out.println("stand-in server on http://127.0.0.1:" + PORT + "/");
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Answers path (no leading "/"); a path ending in "/" also answers every path below it, the
     * rest of the path being Req.tail.
     */
    void route(String path, Function<Req, Object> answer) {
        routes.put(path, answer);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Req req = new Req(exchange);
        Object answer;
        Function<Req, Object> route = routes.get(req.path);
        if (route == null) {
            for (Map.Entry<String, Function<Req, Object>> e : routes.entrySet()) {
                if (e.getKey().endsWith("/") && req.path.startsWith(e.getKey())) {
                    req.tail = req.path.substring(e.getKey().length());
                    route = e.getValue();
                }
            }
        }
        if (route == null && req.param("action") != null) {
            route = routes.get(req.path + "#" + req.param("action"));
        }
        answer = route == null ? fail("404", "no such path: " + req.path) : route.apply(req);
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (answer instanceof byte[]) {
            body = (byte[]) answer;
            type = "image/png";
        } else if (answer instanceof String) {
            body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            body = new Gson().toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(route == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("api_code", "200");
        o.addProperty("code", "200");
        o.addProperty("api_msg", "成功");
        return o;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    static JsonObject fail(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("api_code", code);
        o.addProperty("code", code);
        o.addProperty("api_msg", msg);
        o.addProperty("msg", msg);
        return o;
    }

    /** The user whose token the request carries (Authorization header or token parameter). */
    JsonObject user(Req req) {
        String token = req.header("Authorization");
        if (token == null) {
            token = req.param("token");
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (token != null && token.equals(str(u.getAsJsonObject(), "token"))) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The items of list whose field key equals value. */
    static JsonArray where(JsonArray list, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                out.add(e);
            }
        }
        return out;
    }

    /** Page page (from 0) of num items. */
    static JsonArray page(JsonArray list, Req req) {
        int num = req.intParam("num", 20);
        int from = req.intParam("page", 0) * num;
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + num); i++) {
            out.add(list.get(i));
        }
        return out;
    }

    /** One request: its path without the leading "/", and its query and form parameters. */
    static class Req {
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        /** Names of the file parts of a multipart form. */
        final List<String> files = new ArrayList<>();
        private final HttpExchange exchange;
        String tail = "";

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").substring(1);
            parse(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(new String(body, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String query) {
            if (query == null) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void parseMultipart(String body, String boundary) {
            for (String part : body.split("--" + boundary)) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head) {
                    continue;
                }
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                if (part.substring(0, head).contains("filename=")) {
                    files.add(key);
                } else {
                    String value = part.substring(head + 4, part.length() - 2);
                    params.put(key, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        String param(String key) {
            return params.get(key);
        }

        int intParam(String key, int byDefault) {
            try {
                return Integer.parseInt(params.get(key));
            } catch (Exception e) {
                return byDefault;
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }
}
