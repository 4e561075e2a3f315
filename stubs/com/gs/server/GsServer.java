// Stand-in for the GS game server, which is not rebuilt: a small HTTP server on the JDK's
// com.sun.net.httpserver, started on a free loopback port by the tests and the example, which point
// com.gs.android.base.net.Host at it. It keeps what it is sent (users, roles, orders, events) in
// memory and answers from that. Every answer is JSON with "code" 0, or a refusal code and "message".
package com.gs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GsServer {
    public static final int ACCESS_KEY_INVALID = 1001;

    /** Signed-in users by access key; a key that is not here is refused. */
    public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    public final List<Map<String, String>> roles = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    /** When not 0, a sign-in is refused with this code. */
    public volatile int refuseLoginCode;
    private final Map<String, String> uidByDevice = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts on a free loopback port and gives the base address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(query != null ? query : body);
        Map<String, Object> answer = answer(exchange.getRequestURI().getPath(), params);
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> answer(String path, Map<String, String> params) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", 0);
        switch (path) {
            case "/api/user/guest.login":
                if (refuseLoginCode != 0) {
                    return refusal(refuseLoginCode, "sign-in refused");
                }
                String uid = uidByDevice.computeIfAbsent(params.get("udid"), udid -> String.valueOf(100000 + uidByDevice.size()));
                answer.put("uid", uid);
                answer.put("uname", "guest" + uid);
                answer.put("access_key", UUID.randomUUID().toString());
                answer.put("expire_times", String.valueOf(System.currentTimeMillis() / 1000 + 7 * 24 * 3600));
                answer.put("login_type", 3);
                users.put((String) answer.get("access_key"), answer);
                return answer;
            case "/api/role/zone":
            case "/api/role/create":
            case "/gapi/client/google.pay.order":
                if (!users.containsKey(String.valueOf(params.get("access_key")))) {
                    return refusal(ACCESS_KEY_INVALID, "access key invalid");
                }
                if (path.startsWith("/gapi")) {
                    String orderNo = "GS" + (orders.size() + 1);
                    orders.put(orderNo, params);
                    answer.put("order_no", orderNo);
                } else {
                    params.put("action", path.substring(path.lastIndexOf('/') + 1));
                    roles.add(params);
                }
                return answer;
            case "/gapi/client/google.pay.verify":
                boolean valid;
                try {
                    Object orderId = new Gson().fromJson(params.get("google_data"), Map.class).get("orderId");
                    valid = orderId != null && !orderId.toString().isEmpty() && params.get("google_sign") != null && !params.get("google_sign").isEmpty();
                } catch (RuntimeException e) {
                    valid = false;
                }
                answer.put("check_result", valid ? 0 : 1);
                return answer;
            case "/api/collect/gpay":
                events.add(params);
                return answer;
            default:
                return null;
        }
    }

    private static Map<String, Object> refusal(int code, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
