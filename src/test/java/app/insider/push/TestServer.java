/*
 * Runs an embedded JDK HTTP server on a free loopback port that records each request's method,
 * headers and UTF-8 body, then answers with a configurable status and payload. Tests point the
 * code under test at url(path), call await(n) to block until n requests have arrived, and then
 * read the recorded lists. The recording block and await both lock bodies, so a woken waiter also
 * sees the matching headers and methods entries.
 */
package app.insider.push;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

/**
 * A small HTTP server on 127.0.0.1 for tests: records each request and answers with status and response.
 */
public class TestServer implements AutoCloseable {
    /**
     * The three lists are appended together under the bodies lock, so index i in each describes
     * the same request.
     */
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    public final List<Headers> headers = Collections.synchronizedList(new ArrayList<>());
    public final List<String> methods = Collections.synchronizedList(new ArrayList<>());
    /**
     * These are volatile because the handler thread reads them while the test thread may change
     * them; a non-null responseBytes wins over response.
     */
    public volatile int status = 200;
    public volatile String response = "ok";
    public volatile byte[] responseBytes;
    private final HttpServer server;

    public TestServer() throws Exception {
        // Port 0 lets the OS pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so every request reaches this handler.
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            synchronized (bodies) {
                headers.add(exchange.getRequestHeaders());
                methods.add(exchange.getRequestMethod());
                bodies.add(body.toString(StandardCharsets.UTF_8));
                bodies.notifyAll();
            }
            byte[] answer = responseBytes != null ? responseBytes : response.getBytes(StandardCharsets.UTF_8);
            // An empty payload passes length 0, which HttpServer treats as a chunked body rather
            // than no body.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits up to five seconds until n requests have arrived. */
    public void await(int n) throws InterruptedException {
        // The 100 ms wait timeout rechecks the clock, so this returns after about five seconds
        // even without a notify, and it returns without error, so a caller must still check the
        // list sizes.
        long end = System.currentTimeMillis() + 5000;
        synchronized (bodies) {
            while (bodies.size() < n && System.currentTimeMillis() < end) {
                bodies.wait(100);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
