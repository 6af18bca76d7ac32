/*
 * Stand-in for the app's servers on the internet: one HTTPS server on this machine's loopback address,
 * port 443, answering each host listed in stubs/servers/hosts with that host's handler, picked by the
 * Host header. The JVM finds it through -Djdk.net.hosts.file and trusts it through
 * -Djavax.net.ssl.trustStore (both made by tools/stand-in-tls.sh, set by the pom for the tests); the
 * app's URLs stay as written. Tests use it as a rule (@get:Rule val standIn = StandInServer()) or call
 * start() and stop(); one server runs per JVM, whichever class loader (Robolectric sandbox) calls it.
 */
package com.torrotix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.rules.ExternalResource;

public final class StandInServer extends ExternalResource {
    /** Key of the running server among the system properties, which every class loader shares. */
    private static final String RUNNING = "torrotix.standin.server";

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public static synchronized void start() throws Exception {
        if (System.getProperties().get(RUNNING) != null) return;
        Path dir = Path.of(System.getProperty("torrotix.standin.dir"));
        Map<String, HttpHandler> handlers = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(System.getProperty("torrotix.standin.hosts")))) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            if (parts.length < 2) continue;
            handlers.put(parts[0], (HttpHandler) Class.forName(parts[1]).getDeclaredConstructor().newInstance());
        }
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            HttpHandler handler = handlers.get(host.toLowerCase(Locale.ROOT));
            if (handler == null) {
                reply(exchange, 404, "{\"error\":\"unknown_host\"}");
            } else {
                handler.handle(exchange);
            }
        });
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    /** Stops the server and resets the hosts' test switches. */
    public static synchronized void stop() {
        Object server = System.getProperties().remove(RUNNING);
        if (server != null) ((HttpsServer) server).stop(0);
        MembershipStandIn.setPaid(false);
    }

    /** Sends body as JSON with the given status and closes the exchange. */
    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
