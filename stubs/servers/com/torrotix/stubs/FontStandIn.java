/*
 * Stand-in for the font host (ReferenceFontDownloads' files.example): GET /fonts/... answers 200 with
 * a font this machine has (the bundled stand-in src/main/assets/LXGWWenKaiLite-Regular.ttf, a DejaVu
 * Sans copy). Its size and SHA-256 differ from the pinned ones, so the app refuses it. Served by
 * StandInServer (stubs/servers/hosts line: files.example com.torrotix.stubs.FontStandIn).
 */
package com.torrotix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FontStandIn implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().startsWith("/fonts/")) {
            StandInServer.reply(exchange, 404, "{}");
            return;
        }
        byte[] font = Files.readAllBytes(Path.of("src/main/assets/LXGWWenKaiLite-Regular.ttf"));
        exchange.getResponseHeaders().set("Content-Type", "font/ttf");
        exchange.sendResponseHeaders(200, font.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(font);
        }
    }
}
