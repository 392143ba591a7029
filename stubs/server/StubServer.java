// Stands in for the app's server (member, store and book-file server), which can't be reached from
// here. Listens on this machine only (the loopback address), on a port given to start(port)
// (0 = any free port) or, from main, by -Dstubserver.port (default 18080, the port that the app's
// renberio_domain_name and url_* strings name). Its data is read from a folder (default
// stubs/server/data, or -Dstubserver.data) into memory: changes (password resets, phone bindings,
// synced records) stay in memory and never touch the files.
//   start(port) / stop() / getPort(): for tests and the start command.
//   main: `java ... tw.com.renberio.stubserver.StubServer [port]` runs it until killed.
package tw.com.renberio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int DEFAULT_PORT = 18080;

    private static StubServer running;

    private final HttpServer http;
    final Catalogue catalogue;
    final Members members;

    private StubServer(int port, File dataDir) throws IOException {
        catalogue = new Catalogue(dataDir, quizDir());
        members = new Members(dataDir, catalogue);
        http = bind(port);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Binds the port; while another process here holds it (another test run), waits up to 30 s for it. */
    private static HttpServer bind(int port) throws IOException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
            } catch (BindException e) {
                if (port == 0 || System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    /** Starts the server with fresh data on the port (0 = any free port); a running one on that port is reused. */
    public static synchronized StubServer start(int port) throws IOException {
        if (running != null) {
            if (port == 0 || running.getPort() == port) {
                return running;
            }
            stop();
        }
        running = new StubServer(port, dataDir());
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    static File dataDir() {
        return folder("stubserver.data", "stubs/server/data");
    }

    /** Where build/aapt.sh puts the books' quiz databases made from data/books/<bid>.sql. */
    static File quizDir() {
        return folder("stubserver.quiz", "target/stubserver");
    }

    /** The folder that the system property names, else the path in the working directory or in Maven's basedir. */
    private static File folder(String property, String path) {
        String dir = System.getProperty(property);
        if (dir != null) {
            return new File(dir);
        }
        File here = new File(path);
        if (!here.isDirectory() && System.getProperty("basedir") != null) {
            here = new File(System.getProperty("basedir"), path);
        }
        return here;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", DEFAULT_PORT);
        StubServer server = start(port);
        System.out.println("stub server listening on localhost:" + server.getPort() + ", data " + dataDir().getAbsolutePath());
        Thread.currentThread().join();
    }

    // ---- requests

    static class Request {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final String body;
        final String host;
        final String range;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), pair.substring(eq + 1));
                    } else if (pair.length() > 0) {
                        query.put(pair, "");
                    }
                }
            }
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            body = bytes.toString(StandardCharsets.UTF_8);
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "localhost:" + exchange.getLocalAddress().getPort();
            range = exchange.getRequestHeaders().getFirst("Range");
        }

        /** A query value as the app writes it unencoded: only %XX escapes are decoded, '+' stays. */
        String param(String name) {
            String v = query.get(name);
            if (v == null) {
                return "";
            }
            return URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8).trim();
        }

        /** A query value the app encoded with URLEncoder ('+' is a space). */
        String formParam(String name) {
            String v = query.get(name);
            return v == null ? "" : URLDecoder.decode(v, StandardCharsets.UTF_8).trim();
        }

        String base() {
            return "http://" + host;
        }
    }

    static class Response {
        final int status;
        final String type;
        final byte[] bytes;
        final String contentRange;

        Response(int status, String type, byte[] bytes, String contentRange) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
            this.contentRange = contentRange;
        }

        static Response text(String type, String text) {
            return new Response(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
        }

        static Response xml(String xml) {
            return text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
        }

        static Response json(String json) {
            return text("application/json", json);
        }

        static Response html(String title, String body) {
            return text("text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                    + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
        }

        static Response notFound() {
            return new Response(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            response = route(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = new Response(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        if (response.contentRange != null) {
            exchange.getResponseHeaders().set("Content-Range", response.contentRange);
        }
        exchange.sendResponseHeaders(response.status, response.bytes.length == 0 ? -1 : response.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.bytes);
        }
    }

    private Response route(Request r) {
        String p = r.path;
        if (p.startsWith("/member/")) {
            return members.handle(p.substring(8), r);
        }
        if (p.equals("/store/voc_statistics")) {
            return members.vocStatistics(r);
        }
        if (p.startsWith("/store/")) {
            return catalogue.handle(p.substring(7), r);
        }
        if (p.startsWith("/covers/")) {
            return catalogue.cover(p.substring(8));
        }
        switch (p) {
            case "/download":
                return catalogue.download(r.param("bid"), r.range);
            case "/app/epoch_time":
                return Response.json("{\"epochtime\":\"" + (System.currentTimeMillis() / 1000) + "\"}");
            case "/app/signature":
                return Response.json("{\"signature\":\"" + catalogue.appSignature() + "\"}");
            case "/subscription/verify_receipt":
                // No subscription is granted here: every receipt is refused.
                return Response.json("{\"resultCode\":1,\"message\":\"receipt not accepted\"}");
            case "/":
                return Response.html("ICRT meBook", "<p>Learn English with ICRT books, dramas and movies.</p>"
                        + "<p>" + catalogue.bookCount() + " titles in the store.</p>");
            default:
                return Response.notFound();
        }
    }
}
