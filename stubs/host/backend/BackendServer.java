/*
 * Stands in for the app's own backend: the API at https://app.recipes.example/WebApplication/api/…
 * and …/RecipeWebApplication/api/…, the token endpoint, and the pictures served under
 * /WebApplication, /RecipeWebApplication and /RecipesWebApplication on app.recipes.example and
 * app.example. It is reached as an HTTP proxy (http.proxyHost and http.proxyPort), so the app keeps
 * its own URLs; https URLs come through its HTTPS proxy port (CONNECT) to its TLS side, whose
 * certificate for both hosts is in backend.p12 beside this class (password "backend"). The API
 * answers over HTTPS only; pictures are served over both.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An in-memory replacement of the app's backend, bound on the loopback address. It serves the
 * absolute-form request targets a proxy receives (and origin-form ones by their Host header).
 */
public class BackendServer {
    private static final List<String> HOSTS = Arrays.asList("app.recipes.example", "app.example");
    private static final List<String> PICTURE_PREFIXES =
            Arrays.asList("/webapplication", "/recipewebapplication", "/recipeswebapplication");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** An API endpoint: returns the reply object, or null for a bodiless success. */
    interface Endpoint {
        Object handle(Call call);
    }

    private static final class Route {
        final String method;
        final Endpoint endpoint;

        Route(String method, Endpoint endpoint) {
            this.method = method;
            this.endpoint = endpoint;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final Store store;
    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnels;
    private final ExecutorService executor;

    private BackendServer(int port) throws IOException {
        store = new Store();
        AccountApi.addRoutes(this);
        UserApi.addRoutes(this);
        RecipeApi.addRoutes(this);
        ImageApi.addRoutes(this);
        TagApi.addRoutes(this);
        CommentApi.addRoutes(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        tlsServer.createContext("/", this::serve);
        tlsServer.setExecutor(executor);
        tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** The TLS context of the certificate in backend.p12. */
    private static SSLContext tls() throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(BackendServer.class.getResourceAsStream("backend.p12"), "backend".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "backend".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The file of the certificate the TLS side shows, for the client's trust store. */
    public static Path certificateFile() {
        try {
            return Paths.get(BackendServer.class.getResource("backend.p12").toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers each CONNECT on the HTTPS proxy port by joining the connection to the TLS side. */
    private void acceptTunnels() {
        while (!tunnels.isClosed()) {
            try {
                Socket client = tunnels.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket proxied = client;
             Socket tls = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
            InputStream in = proxied.getInputStream();
            // The CONNECT request's head ends with an empty line; whatever host it names, the
            // tunnel leads to this server, which answers only for its own hosts.
            for (int matched = 0, b; matched < 4; matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0)
                if ((b = in.read()) < 0) return;
            proxied.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            executor.execute(() -> pipe(tls, proxied));
            pipe(proxied, tls);
        } catch (IOException ignored) {
            // The app closed the connection.
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // Either side closed.
        }
    }

    /** Starts a server on the port (0 for any free one) of the loopback address. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        backend.tlsServer.start();
        backend.executor.execute(backend::acceptTunnels);
        return backend;
    }

    /** The port the server listens on; point http.proxyHost/http.proxyPort here. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The HTTPS proxy port; point https.proxyHost/https.proxyPort here. */
    public int getTlsProxyPort() {
        return tunnels.getLocalPort();
    }

    /** Stops the server; its data is gone with it. */
    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnels.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        executor.shutdownNow();
    }

    /**
     * The text of the last SMS or e-mail "sent" to this phone number or e-mail address (such as
     * "کد تایید: 123456"), or null.
     */
    public String lastMessageTo(String phoneNumberOrEmail) {
        synchronized (store) {
            return store.messages.get(Store.contact(phoneNumberOrEmail));
        }
    }

    /** Runs the server on the port given as the first argument, printing each message it "sends". */
    public static void main(String[] args) throws IOException {
        BackendServer backend = start(Integer.parseInt(args[0]));
        synchronized (backend.store) {
            backend.store.printMessages = true;
        }
        System.out.println("Backend on 127.0.0.1:" + backend.getPort() + "; use it as the HTTP proxy, and 127.0.0.1:"
                + backend.getTlsProxyPort() + " as the HTTPS proxy, trusting " + certificateFile() + ".");
    }

    /** Adds an endpoint; the path is matched ignoring case and a trailing slash. */
    void route(String method, String path, Endpoint endpoint) {
        routes.put(path.toLowerCase(Locale.ROOT), new Route(method, endpoint));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "/" : uri.getPath().toLowerCase(Locale.ROOT);
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            byte[] body = readAll(exchange.getRequestBody());

            Route route = HOSTS.contains(host) ? routes.get(path) : null;
            if (route != null && !(exchange instanceof HttpsExchange)) {
                // The API, with its tokens, codes and bodies, is served over HTTPS only.
                sendError(exchange, ApiError.forbidden("HTTPS is required."));
            } else if (route != null) {
                serveApi(exchange, route, uri.getRawQuery(), body);
            } else if (HOSTS.contains(host)) {
                servePicture(exchange, path);
            } else {
                sendError(exchange, ApiError.notFound("This server answers only for " + HOSTS + "."));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, Call.obj("ErrorCode", ApiError.NO_CODE, "Message", "An error has occurred.",
                    "MessageDetail", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void serveApi(HttpExchange exchange, Route route, String rawQuery, byte[] body) throws IOException {
        Object reply;
        try {
            if (!route.method.equals(exchange.getRequestMethod())) throw ApiError.methodNotAllowed(exchange.getRequestMethod());
            synchronized (store) {
                Call call = new Call(store, rawQuery, exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
                reply = route.endpoint.handle(call);
            }
        } catch (ApiError e) {
            sendError(exchange, e);
            return;
        }
        if (reply == null) {
            send(exchange, 200, new byte[0]);
        } else {
            send(exchange, 200, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void servePicture(HttpExchange exchange, String path) throws IOException {
        Store.Picture picture = null;
        for (String prefix : PICTURE_PREFIXES) {
            if (path.startsWith(prefix + "/")) {
                synchronized (store) {
                    picture = store.pictures.get(path.substring(prefix.length()));
                }
            }
        }
        if (picture == null || !"GET".equals(exchange.getRequestMethod())) {
            sendError(exchange, ApiError.notFound("No HTTP resource was found that matches the request URI."));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", picture.type);
        exchange.sendResponseHeaders(200, picture.data.length);
        exchange.getResponseBody().write(picture.data);
    }

    private static void sendError(HttpExchange exchange, ApiError error) throws IOException {
        sendJson(exchange, error.status, Call.obj("ErrorCode", error.code, "Message", error.getMessage(),
                "MessageDetail", exchange.getRequestMethod() + " " + exchange.getRequestURI()));
    }

    private static void sendJson(HttpExchange exchange, int status, Object reply) throws IOException {
        send(exchange, status, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    // An empty body goes out with Content-Length 0.
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
