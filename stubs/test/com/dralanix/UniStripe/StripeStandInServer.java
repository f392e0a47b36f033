/*
 * Unlike the real Stripe API, which rejects requests without a valid secret or publishable key,
 * this server never reads the request's key. It also ignores the CVC and every form field except
 * the number and expiry, and returns a card object with far fewer fields than Stripe sends.
 */
package com.dralanix.UniStripe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Stripe API, which can't be reached here: a loopback server on a free port
 * answering the SDK's one call, POST /v1/tokens, with a token built from the card's form fields.
 * A card number that fails the Luhn check is declined with 402 and a card_error.
 * Point the SDK at it with com.stripe.Stripe.overrideApiBase(server.url()).
 */
public class StripeStandInServer {
    private final HttpServer server;
    private final AtomicInteger tokenCount = new AtomicInteger();

    public StripeStandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/tokens", this::createToken);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void createToken(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 404, error("invalid_request_error", "Unrecognized request URL."));
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String number = form.getOrDefault("card[number]", "");
        if (!passesLuhn(number)) {
            respond(exchange, 402, error("card_error", "Your card number is incorrect."));
            return;
        }
        String token = String.format("{\"id\": \"tok_standin%06d\", \"object\": \"token\", \"livemode\": false,"
                        + " \"created\": %d, \"used\": false, \"type\": \"card\", \"card\": {\"object\": \"card\","
                        + " \"exp_month\": %s, \"exp_year\": %s, \"last4\": \"%s\"}}",
                tokenCount.incrementAndGet(), System.currentTimeMillis() / 1000,
                form.get("card[exp_month]"), form.get("card[exp_year]"), number.substring(number.length() - 4));
        respond(exchange, 200, token);
    }

    static boolean passesLuhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String error(String type, String message) {
        return "{\"error\": {\"type\": \"" + type + "\", \"message\": \"" + message + "\"}}";
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
