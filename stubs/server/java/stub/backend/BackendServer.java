// Stand-in for the SDK's backend: a small HTTPS server on this machine (localhost only) that answers
// the endpoints the SDK's jobs call, built from each request. It is not the real backend.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer implements Closeable {
    /** One request as it reached the server. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
        }

        /** The url-encoded form fields of the body (or of the query for GET). */
        public Map<String, String> form() {
            Map<String, String> map = new LinkedHashMap<>();
            String source = "GET".equals(method) ? query : body;
            for (String pair : source.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String key = i < 0 ? pair : pair.substring(0, i);
                String value = i < 0 ? "" : pair.substring(i + 1);
                map.put(decode(key), decode(value));
            }
            return map;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " " + body;
        }
    }

    /** An answer: status code and JSON (or other) text, or a file's bytes with its own headers. */
    public static final class Response {
        public final int code;
        public final String body;
        public final byte[] bytes;
        public final Map<String, String> headers;

        public Response(int code, String body) {
            this(code, body, null, Map.of());
        }

        public Response(int code, byte[] bytes, Map<String, String> headers) {
            this(code, "", bytes, headers);
        }

        private Response(int code, String body, byte[] bytes, Map<String, String> headers) {
            this.code = code;
            this.body = body;
            this.bytes = bytes;
            this.headers = headers;
        }
    }

    private static final File STUBS = locateStubs();
    private final HttpsServer server;
    private final Map<Pattern, Function<Request, Response>> routes = new LinkedHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private BackendServer(int port, Consumer<BackendServer> apis) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(STUBS, "server/localhost.p12"))) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "stubpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        apis.accept(this);
        server.start();
    }

    /** Starts a server on a free port of this machine. */
    public static BackendServer start() {
        return start(0, server -> {
            CoreApi.register(server);
            MyGamesApi.register(server);
            ConsentApi.register(server);
            SupportApi.register(server);
            ShowcaseApi.register(server);
            AdvertisingApi.register(server);
        });
    }

    /** Starts a server on the given port of this machine (0: a free one) that answers the given endpoints. */
    static BackendServer start(int port, Consumer<BackendServer> apis) {
        try {
            return new BackendServer(port, apis);
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in server did not start", e);
        }
    }

    /** The value to hand to MRGService.setHost(...). */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** Adds an endpoint: the path (without the leading slash) must match the pattern whole. */
    public void on(String pathPattern, Function<Request, Response> handler) {
        routes.put(Pattern.compile(pathPattern), handler);
    }

    /** The requests whose path contains the given part, in order. */
    public List<Request> requests(String pathPart) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) if (r.path.contains(pathPart)) list.add(r);
        return list;
    }

    /** The data file stubs/server/data/{name}. */
    public static String data(String name) {
        try (InputStream in = new FileInputStream(new File(STUBS, "server/data/" + name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
        Request request = new Request(exchange.getRequestMethod(), path,
                exchange.getRequestURI().getRawQuery(), body.toString(StandardCharsets.UTF_8));
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), String.join(",", v)));
        requests.add(request);
        Response response = new Response(404, "{\"error\":\"not found\"}");
        for (Map.Entry<Pattern, Function<Request, Response>> route : routes.entrySet()) {
            if (route.getKey().matcher(path).matches()) {
                response = route.getValue().apply(request);
                break;
            }
        }
        byte[] bytes = response.bytes != null ? response.bytes : response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        response.headers.forEach(exchange.getResponseHeaders()::set);
        boolean head = "HEAD".equals(request.method);
        exchange.sendResponseHeaders(response.code, bytes.length == 0 || head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(bytes);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static File locateStubs() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/server").isDirectory()) dir = dir.getParentFile();
        return new File(dir == null ? new File(".") : dir, "stubs");
    }
}
