/*
 * Part of the stand-in for the SDK's game server (see SdkServer): orders and purchase verification.
 * The stores' own servers cannot be asked here, so a purchase is accepted when it is for an order
 * created here, names that order's product (when the proof carries one), and neither the order nor
 * the store purchase has been verified before.
 */
package com.draviza.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PayRoutes {
    private static final Map<String, Order> orders = new HashMap<>();
    private static final Set<String> verifiedPurchases = new HashSet<>();
    private static long lastOrder;

    private static class Order {
        String uid;
        String productId;
        String price;
        String currency;
        boolean verified;
    }

    static void register(SdkServer server) {
        server.route("POST", "/pay/order/create", PayRoutes::createOrder);
        server.route("POST", "/pay/order/verify", PayRoutes::verifyOrder);
    }

    private static synchronized Object createOrder(SdkServer.Request request) {
        Order order = new Order();
        order.uid = AccountRoutes.uidForToken(request.query.get("accessToken"));
        order.productId = request.required("productId");
        order.price = request.required("price");
        order.currency = request.param("currency");
        lastOrder = Math.max(lastOrder + 1, System.currentTimeMillis());
        String orderNum = "DZ" + lastOrder;
        orders.put(orderNum, order);
        Map<String, String> data = new HashMap<>();
        data.put("orderNum", orderNum);
        return data;
    }

    private static synchronized Object verifyOrder(SdkServer.Request request) {
        String orderNum = request.required("orderNum");
        Order order = orders.get(orderNum);
        if (order == null) throw new SdkServer.ApiError(3101, "unknown order " + orderNum);
        if (order.verified) throw new SdkServer.ApiError(3102, "order already verified");
        String product = productOf(request.param("payResult"));
        if (product != null && !product.equals(order.productId)) {
            throw new SdkServer.ApiError(3103, "the purchase is not for the order's product");
        }
        // The store's id of the purchase: Google and ONE store send the purchase token, Samsung the purchase id.
        String purchase = request.param("payToken") != null ? request.param("payToken") : request.required("payResult");
        if (!verifiedPurchases.add(purchase)) throw new SdkServer.ApiError(3104, "purchase already used");
        order.verified = true;
        Map<String, String> data = new HashMap<>();
        data.put("orderNum", orderNum);
        data.put("productId", order.productId);
        return data;
    }

    /** The product named by a store's purchase JSON (Google, ONE store); null when it names none. */
    private static String productOf(String payResult) {
        try {
            JsonElement element = JsonParser.parseString(payResult);
            if (!element.isJsonObject()) return null;
            JsonObject json = element.getAsJsonObject();
            if (json.has("productId")) return json.get("productId").getAsString();
            if (json.has("productIds")) return json.getAsJsonArray("productIds").get(0).getAsString();
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
