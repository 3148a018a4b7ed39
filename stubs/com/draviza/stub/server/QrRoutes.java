/*
 * Part of the stand-in for the SDK's game server (see SdkServer): QR-code login confirmation.
 * A web login page asks for a code (issueCode); the app reports it scanned, then confirms the
 * login or cancels it. States live in memory; an unknown code or a step out of order is an error.
 */
package com.draviza.stub.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class QrRoutes {
    public static final String ISSUED = "issued";
    public static final String SCANNED = "scanned";
    public static final String CANCELLED = "cancelled";
    public static final String LOGGED_IN = "logged_in";

    private static final Map<String, String> states = new ConcurrentHashMap<>();

    /** Issues a new code id, as the web login page showing the QR code would. */
    public static String issueCode() {
        String id = UUID.randomUUID().toString().replace("-", "");
        states.put(id, ISSUED);
        return id;
    }

    /** The state of a code; null for an unknown one. */
    public static String state(String id) {
        return states.get(id);
    }

    static void register(SdkServer server) {
        server.route("POST", "/qrcode/scanned", req -> move(req.required("qrCodeId"), ISSUED, SCANNED));
        server.route("POST", "/qrcode/login", req -> move(req.required("qrCodeId"), SCANNED, LOGGED_IN));
        server.route("POST", "/qrcode/cancel", req -> {
            String id = req.required("qrCodeId");
            return move(id, SCANNED.equals(states.get(id)) ? SCANNED : ISSUED, CANCELLED);
        });
    }

    private static synchronized Object move(String id, String from, String to) {
        String now = states.get(id);
        if (now == null) throw new SdkServer.ApiError(404, "unknown qr code");
        if (!now.equals(from)) throw new SdkServer.ApiError(409, "qr code is " + now);
        states.put(id, to);
        return null;
    }
}
