/*
 * Stand-in for the membership server (BuildConfig.MEMBERSHIP_BASE_URL), answering the calls of
 * membership/MembershipRepository: POST account/register gives a new account on the free plan,
 * GET entitlement the free plan, POST activation/redeem refuses every code ("invalid_code"),
 * POST account/deactivate succeeds. Only a test may switch it to paid (setPaid): then it answers a
 * lifetime plan and accepts codes. Served by StandInServer.
 */
package com.torrotix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.time.Instant;
import java.util.UUID;

public final class MembershipStandIn implements HttpHandler {
    private static final String PATH = "/api/android/v1/";
    private static final String PAID = "torrotix.standin.membership.paid";

    /** For tests only; kept in a system property so every class loader's copy of the server sees it. */
    public static void setPaid(boolean paid) {
        System.setProperty(PAID, String.valueOf(paid));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replaceFirst(PATH, "");
        boolean paid = Boolean.getBoolean(PAID);
        boolean signedIn = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ");
        if (!call.equals("POST account/register") && !signedIn) {
            StandInServer.reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        switch (call) {
            case "POST account/register":
                String id = UUID.randomUUID().toString();
                StandInServer.reply(exchange, 200, "{\"userId\":\"" + id + "\",\"authToken\":\"token-" + id
                        + "\",\"recoveryCode\":\"R-" + id.substring(0, 8) + "\"," + entitlement(paid) + "}");
                break;
            case "GET entitlement":
                StandInServer.reply(exchange, 200, "{" + entitlement(paid) + "}");
                break;
            case "POST activation/redeem":
                if (paid) {
                    StandInServer.reply(exchange, 200, "{" + entitlement(true) + "}");
                } else {
                    StandInServer.reply(exchange, 400, "{\"error\":\"invalid_code\"}");
                }
                break;
            case "POST account/deactivate":
                StandInServer.reply(exchange, 200, "{}");
                break;
            default:
                StandInServer.reply(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static String entitlement(boolean paid) {
        return "\"entitlement\":{\"plan\":\"" + (paid ? "lifetime" : "free") + "\",\"validUntil\":null,\"serverTime\":\""
                + Instant.now() + "\"}";
    }
}
