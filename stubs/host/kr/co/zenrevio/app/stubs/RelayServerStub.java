/*
 * Stand-in for the OneAccess relay server (qr.airport.example:9080), which can't be had here.
 * Answers /jsp/api/oneAccessRelay.jsp as RetrofitAPI.auth asks it: checks the Authorization header
 * against the code it was started with (-103 when unknown), requires device_id (-104), and issues
 * an access token, a refresh token and an expiry per device (RESULT_CODE 0). start() listens on
 * this machine and points the app at it through the system property kac.qrRelayUrl.
 */
package kr.co.zenrevio.app.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RelayServerStub {
    private static final long TOKEN_LIFETIME_MS = 30 * 60 * 1000;

    private final String authCode;
    private final HttpServer server;
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    public static RelayServerStub start(String authCode) throws IOException {
        RelayServerStub relay = new RelayServerStub(authCode);
        System.setProperty("kac.qrRelayUrl", "http://127.0.0.1:" + relay.server.getAddress().getPort());
        return relay;
    }

    private RelayServerStub(String authCode) throws IOException {
        this.authCode = authCode;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/jsp/api/oneAccessRelay.jsp", this::auth);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The access token last issued to the device, or null. */
    public String accessTokenOf(String deviceId) {
        return accessTokens.get(deviceId);
    }

    private void auth(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String deviceId = query.get("device_id");
        Map<String, Object> result = new LinkedHashMap<>();
        if (!authCode.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            result.put("RESULT_CODE", -103);
        } else if (deviceId == null || deviceId.isEmpty()) {
            result.put("RESULT_CODE", -104);
        } else {
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(deviceId, accessToken);
            result.put("ACCESS_TOKEN", accessToken);
            result.put("REFRESH_TOKEN", UUID.randomUUID().toString());
            result.put("EXPIRE_TIME", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            result.put("RESULT_CODE", 0);
            result.put("JOIN_YN", query.get("join_yn"));
            result.put("DEVICE_TYPE", "ANDROID");
        }
        byte[] body = new Gson().toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
