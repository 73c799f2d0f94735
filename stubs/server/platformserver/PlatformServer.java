/*
 * Stand-in for the platform's servers: an in-memory HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1
 * and a free port. Each area (session, push, IAP, ...) adds its endpoints in <Area>Routes.register(server).
 */
package platformserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatches each request by exact path to the handler that a Routes class registered, without
 * checking the HTTP method. An unknown path gives 404, and any exception gives 500 with its text.
 * Every answer first waits delayMs. inFlight counts a request from its arrival until its exchange
 * closes, so idle() tells when none is open. An empty body is sent with length -1, meaning no
 * body. start() builds the one shared server and registers every area once.
 */
public class PlatformServer {
    public static class Request {
        public final String method, path, body;
        public final Map<String, String> query;
        public final Headers headers;

        Request(String method, String path, Map<String, String> query, Headers headers, String body) {
            this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }

        public String header(String name) { return headers.getFirst(name); }

        /** The body read as form fields (a=1&b=2). */
        public Map<String, String> form() { return parse(body); }
    }

    public static class Reply {
        public final int status;
        public final String body;
        public final byte[] bytes;
        public final String contentType;

        public Reply(int status, String body) { this(status, body, null, "application/json; charset=utf-8"); }

        /** A binary reply, such as an image. */
        public Reply(int status, byte[] bytes, String contentType) { this(status, null, bytes, contentType); }

        private Reply(int status, String body, byte[] bytes, String contentType) {
            this.status = status; this.body = body; this.bytes = bytes; this.contentType = contentType;
        }
    }

    public interface Handler { Reply handle(Request r) throws Exception; }

    private static PlatformServer shared;
    private static volatile int delayMs;
    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final AtomicInteger inFlight = new AtomicInteger();

    /** The one server of this JVM, started on first use; tests and the host share it. */
    public static synchronized PlatformServer start() throws Exception {
        if (shared == null) {
            shared = new PlatformServer();
            SessionRoutes.register(shared);
            WebViewRoutes.register(shared);
            UiPluginRoutes.register(shared);
            IAPRoutes.register(shared);
            PushRoutes.register(shared);
            PGSRoutes.register(shared);
            NetRoutes.register(shared);
            SocialRoutes.register(shared);
            TosRoutes.register(shared);
            NetUiRoutes.register(shared);
        }
        return shared;
    }

    private PlatformServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        http.createContext("/", ex -> {
            inFlight.incrementAndGet();
            try {
                String path = ex.getRequestURI().getPath();
                Handler h = routes.get(path);
                Reply reply;
                try {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    Thread.sleep(delayMs);
                    reply = h == null ? new Reply(404, "{\"error\":\"no route " + path + "\"}")
                            : h.handle(new Request(ex.getRequestMethod(), path, parse(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), body));
                } catch (Exception e) {
                    reply = new Reply(500, String.valueOf(e));
                }
                byte[] out = reply.bytes != null ? reply.bytes : reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", reply.contentType);
                ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            } finally {
                ex.close();
                inFlight.decrementAndGet();
            }
        });
        http.start();
    }

    /** A slow network: each answer is sent ms milliseconds late (0: at once); the host or a test sets it. */
    public static void slow(int ms) { delayMs = ms; }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void route(String path, Handler h) { routes.put(path, h); }

    /** No request is being answered. */
    public boolean idle() { return inFlight.get() == 0; }

    public static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
