package com.ixvenex.sdk.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's backend, which cannot be reached here: a loopback HTTP server that keeps
 * accounts (id, access token, effective device permissions as JSON) and answers
 * GET /accounts/{id}/effective-device-permissions with 404 for an unknown account, 401 without
 * the account's bearer token, else the account's list.
 */
public class BackendStub implements AutoCloseable {
    private static final Pattern PERMISSIONS_PATH = Pattern.compile("/accounts/(\\d+)/effective-device-permissions");
    // An account's access token and its effective device permissions.
    private final Map<Long, String[]> accounts = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;
    // While set, requests wait until it is counted down.
    public volatile CountDownLatch hold;

    public BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void putAccount(long accountId, String accessToken, String effectiveDevicePermissionsJson) {
        accounts.put(accountId, new String[]{accessToken, effectiveDevicePermissionsJson});
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        CountDownLatch latch = hold;
        try {
            if (latch != null) {
                latch.await();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Matcher path = PERMISSIONS_PATH.matcher(exchange.getRequestURI().getPath());
        String[] account = path.matches() ? accounts.get(Long.valueOf(path.group(1))) : null;
        int status = 200;
        String body = "";
        if (account == null) {
            status = 404;
        } else if (!("Bearer " + account[0]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            body = account[1];
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
