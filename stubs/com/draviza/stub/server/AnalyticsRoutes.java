/*
 * Part of the stand-in for the SDK's game server (see SdkServer): the analytics collector at
 * bbg_analytic_ip. It keeps every uploaded event (the JSON body) in memory, in order.
 */
package com.draviza.stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsRoutes {
    private static final List<String> events = new ArrayList<>();

    /** Every event received so far, oldest first. */
    public static synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    static void register(SdkServer server) {
        server.route("POST", "/analytics/", req -> {
            req.required("eventName");
            synchronized (AnalyticsRoutes.class) {
                events.add(new String(req.body, StandardCharsets.UTF_8));
            }
            System.out.println("analytics event " + req.param("eventName"));
            return null;
        });
    }
}
