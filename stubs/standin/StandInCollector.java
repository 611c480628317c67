/*
 * Stand-in for the analytics collector and the Nowtilus ad server, which can't be had here: one small HTTP
 * server on loopback. It prints each beacon posted to it on one line and keeps them, answers each with the
 * settings it was started with, serves the ad-break JSON it is given at a GET path, and records every other
 * GET (the ad tracking calls).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInCollector {
    public final List<String> beacons = new CopyOnWriteArrayList<>();
    public final List<String> trackingRequests = new CopyOnWriteArrayList<>();
    private final Map<String, String> adBreaks = new ConcurrentHashMap<>();
    private final String settings;
    private final HttpServer server;

    /** Listens on loopback at the port; each answer carries the location update interval and whether Nowtilus SSAI is on. */
    public StandInCollector(int port, int locationUpdateIntervalSeconds, boolean nowtilusEnabled) throws IOException {
        settings = "{\"locationUpdateInterval\":" + locationUpdateIntervalSeconds + ",\"nowtilusEnabled\":" + nowtilusEnabled + "}";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void serveAdBreaks(String path, String json) {
        adBreaks.put(path, json);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            String beacon = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("collector: " + beacon);
            beacons.add(beacon);
            answer = settings;
        } else if (adBreaks.containsKey(exchange.getRequestURI().getPath())) {
            answer = adBreaks.get(exchange.getRequestURI().getPath());
        } else {
            trackingRequests.add(exchange.getRequestURI().toString());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
