/*
 * Stand-in for the SDK's game server (accounts, tokens, binding, orders, purchase verification,
 * FAQ, QR-code login, analytics), which cannot be had here: a plain HTTP server on 127.0.0.1 that
 * keeps its state in memory and answers the calls of com.draviza.sdk.api from that state.
 * Every answer is {"code": 0 or an error code, "message": ..., "data": ...}.
 */
package com.draviza.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SdkServer {
    /** Answers one call with its data (any object Gson can write, or null). */
    public interface Handler {
        Object handle(Request request);
    }

    /** An answer sent as it is (a page, an image) instead of the JSON envelope. */
    public static class Raw {
        public final String contentType;
        public final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** An error answer: the code and message reach the app's onFailed. */
    public static class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final JsonObject json;
        public final byte[] body;
        public final String contentType;

        Request(String method, String path, Map<String, String> query, byte[] body, String contentType) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.contentType = contentType == null ? "" : contentType;
            this.form = this.contentType.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
            JsonObject parsed = null;
            if (this.contentType.contains("json") && body.length > 0) {
                JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (element.isJsonObject()) parsed = element.getAsJsonObject();
            }
            this.json = parsed;
        }

        /** A parameter from the JSON body, the form body or the query, in that order; null if absent. */
        public String param(String name) {
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement value = json.get(name);
                return value.isJsonPrimitive() ? value.getAsString() : value.toString();
            }
            if (form.containsKey(name)) return form.get(name);
            return query.get(name);
        }

        /** Like param, but a missing or empty value is an error answer. */
        public String required(String name) {
            String value = param(name);
            if (value == null || value.isEmpty()) throw new ApiError(400, "missing " + name);
            return value;
        }
    }

    private static SdkServer running;
    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    private SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        AccountRoutes.register(this);
        PayRoutes.register(this);
        FaqRoutes.register(this);
        QrRoutes.register(this);
        AnalyticsRoutes.register(this);
        // The agreement pages that the app's strings *_privacy_url and *_protocol_url point at
        route("GET", "/agreement/privacy", req -> page("Privacy Policy"));
        route("GET", "/agreement/service", req -> page("Terms of Service"));
        server.start();
    }

    /** Starts the server on the port once; later calls return the running one. */
    public static synchronized SdkServer start(int port) {
        if (running == null) {
            try {
                running = new SdkServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("server stand-in cannot listen on " + port, e);
            }
        }
        return running;
    }

    public static synchronized SdkServer running() {
        return running;
    }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    private static Raw page(String title) {
        return new Raw("text/html; charset=utf-8", ("<!DOCTYPE html><html><body><h3>" + title
                + "</h3><p>The agreement of the game server stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path,
                parse(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes(),
                exchange.getRequestHeaders().getFirst("Content-Type"));
        Handler handler = routes.get(request.method + " " + path);
        JsonObject answer = new JsonObject();
        int status = 200;
        if (handler == null) {
            status = 404;
            answer.addProperty("code", 404);
            answer.addProperty("message", "no such call " + request.method + " " + path);
        } else {
            try {
                Object data = handler.handle(request);
                if (data instanceof Raw) {
                    send(exchange, 200, ((Raw) data).contentType, ((Raw) data).bytes);
                    return;
                }
                answer.addProperty("code", 0);
                answer.addProperty("message", "success");
                answer.add("data", gson.toJsonTree(data));
            } catch (ApiError e) {
                answer.addProperty("code", e.code);
                answer.addProperty("message", e.getMessage());
            }
        }
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at <= 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
