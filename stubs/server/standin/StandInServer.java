/*
 * Stand-in for the provider's servers, which can't be had here. One small server on this machine:
 * HTTPS on 127.0.0.1:443 for the accounts, apiapi and wsfms hosts, plain HTTP on 127.0.0.1:80 for
 * the res host. The app reaches it through its own URLs: the test JVM maps the provider.example
 * names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts) and trusts stubs/standin.p12.
 * Requests go to SignInService (accounts, apiapi) or PoiSyncService (wsfms, res) by Host header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public final SignInService signIn = new SignInService();
    public final PoiSyncService sync = new PoiSyncService(signIn);
    private HttpsServer https;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        new StandInServer().start("stubs/standin.p12");
        System.out.println("stand-in listening on 127.0.0.1:443 and :80");
    }

    public void start(String keyStorePath) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        Response response;
        try {
            String host = request.host;
            if (host.startsWith("accounts.") || host.startsWith("apiapi.")) {
                response = signIn.handle(request);
            } else {
                response = sync.handle(request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = new Response(500, "text/plain", "error");
        }
        exchange.getResponseHeaders().add("Content-Type", response.contentType);
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** What a handler reads of a request. */
    static class Request {
        final String host;
        final String method;
        final String path;
        final String query;
        final byte[] body;
        final String cookie;

        Request(HttpExchange exchange) throws IOException {
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
            query = exchange.getRequestURI().getRawQuery();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(bytes);
            body = bytes.toByteArray();
            List<String> cookies = exchange.getRequestHeaders().get("Cookie");
            cookie = cookies == null ? null : String.join("; ", cookies);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String queryParameter(String name) {
            if (query == null) return null;
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) return parts.length > 1 ? parts[1] : "";
            }
            return null;
        }
    }

    /** What a handler answers. */
    static class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new java.util.LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Response(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
