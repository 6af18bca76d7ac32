/*
 * Stand-in for the release server (AndroidReleaseUpdate's updates.example): GET /android/release.json
 * answers schema 1 with version 1.0.6 (code 24), newer than BuildConfig's 1.0.5 (code 23), in the
 * top-level fields read for builds installed outside a store. Served by StandInServer.
 */
package com.torrotix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;

public final class ReleaseStandIn implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/android/release.json")) {
            StandInServer.reply(exchange, 404, "{}");
            return;
        }
        StandInServer.reply(exchange, 200, "{\"schemaVersion\":1,\"versionCode\":24,\"versionName\":\"1.0.6\","
                + "\"notesZh\":\"修复问题。\",\"notesEn\":\"Fixes.\"}");
    }
}
