/*
 * Stand-in for the site's server (www.smart-terminal.example), which can't be had here. Serves the
 * FCM token endpoint that ApiCallUtil calls: stores the token per device id and answers. start()
 * listens on this machine and points the app at it through the system property kac.siteUrl.
 */
package kr.co.zenrevio.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiteServerStub {
    private static SiteServerStub running;

    private final HttpServer server;
    private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();

    public static synchronized SiteServerStub start() throws IOException {
        if (running == null) {
            running = new SiteServerStub();
        }
        // each Robolectric sandbox has its own server, while the property is shared
        System.setProperty("kac.siteUrl", "http://127.0.0.1:" + running.server.getAddress().getPort());
        return running;
    }

    private SiteServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/frAppCon/saveFcmToken.do", this::saveFcmToken);
        server.start();
    }

    /** The token stored for the device, waiting up to timeoutMs for it to arrive; null if none came. */
    public String fcmTokenOf(String deviceId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!fcmTokens.containsKey(deviceId) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return fcmTokens.get(deviceId);
    }

    private void saveFcmToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String deviceId = form.get("deviceId");
        String token = form.get("fcmToken");
        boolean ok = "POST".equals(exchange.getRequestMethod()) && deviceId != null && !deviceId.isEmpty()
                && token != null && !token.isEmpty();
        if (ok) {
            fcmTokens.put(deviceId, token);
        }
        byte[] body = ("{\"result\":\"" + (ok ? "OK" : "FAIL") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
