/*
 * Stand-in server for every host the app talks to: the app maker's servers (expense-server.example,
 * api.example, ledgerly.example, expense-sync.example, ... see stubs/hosts), the distance-matrix
 * service (maps.googleapis.com), the Foursquare venue search (api.foursquare.com) and the ECB
 * daily-rates feed (www.ecb.int). It listens on 127.0.0.1 port 80 (http) and 443 (https); the JVM
 * is pointed at it with -Djdk.net.hosts.file=stubs/hosts. Replies come from the state in State.java.
 *
 * Run: java -cp <classes> stubserver.StubServer   (blocks)
 * Tests: StubServer.start(); StubServer.state().reset(); StubServer.state().addAccount(...)
 * State.setCaptivePortal(true) (a test's own call) makes the connection check answer as a Wi-Fi
 * network's login page would, without the shared secret.
 *
 * The https key pair (PKCS12, store and key password changeit, alias stub) is read from the system
 * property stub.keystore (default target/stub-tls/server.p12). Made with:
 *
 *   keytool -genkeypair -keystore target/stub-tls/server.p12 -storetype PKCS12 -storepass changeit
 *     -keypass changeit -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example
 *     -ext SAN=dns:expense-server.example,dns:www.expense-server.example,dns:expense-service.example,dns:www.vendor.example,dns:ledgerly.example,dns:www.ledgerly.example,dns:api.example,dns:expense-sync.example,dns:www.expense-app.example,dns:www.ecb.int,dns:maps.googleapis.com,dns:api.foursquare.com,dns:appvendor.example,dns:www.appvendor.example,dns:www.spendtrack.example
 *   keytool -exportcert -keystore target/stub-tls/server.p12 -storepass changeit -alias stub
 *     -file target/stub-tls/stub.crt
 *   keytool -importcert -noprompt -keystore target/stub-tls/truststore.p12 -storetype PKCS12
 *     -storepass changeit -alias stub -file target/stub-tls/stub.crt
 *
 * Clients then run with -Djavax.net.ssl.trustStore=target/stub-tls/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final State STATE = new State();
    private static boolean started;

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server listening on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    /** Starts both listeners once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            InetAddress loopback = InetAddress.getByName("127.0.0.1");

            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", StubServer::handle);
                s.setExecutor(pool);
                s.start();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    public static State state() {
        return STATE;
    }

    /** One request: method, host, path, query and form parameters, body. */
    static class Req {
        final String method, host, path, contentType, authorization;
        final byte[] body;
        final boolean secure;
        final Map<String, String> params = new LinkedHashMap<>();

        Req(HttpExchange ex) throws java.io.IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = ex.getRequestURI().getRawPath();
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            secure = ex instanceof HttpsExchange;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            parse(ex.getRequestURI().getRawQuery());
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        /** name=value pairs the way PHP reads them ('+' is a space); the first value of a name wins. */
        private void parse(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        String p(String name) {
            return params.get(name);
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply xml(String content) {
            return new Reply(200, "text/xml; charset=UTF-8",
                    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content).getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, String content) {
            return new Reply(status, "application/json; charset=UTF-8", content.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String title, String bodyHtml) {
            String page = "<html><head><meta charset=\"UTF-8\"><title>" + esc(title)
                    + "</title></head><body><h1>" + esc(title) + "</h1>" + bodyHtml + "</body></html>";
            return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int status) {
            Reply r = new Reply(status, "text/plain; charset=UTF-8", new byte[0]);
            if (status == 401) {
                r.headers.put("WWW-Authenticate", "Basic realm=\"expense\"");
            }
            return r;
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** s inside a JSON string: quotes, backslashes and control characters escaped. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static void handle(HttpExchange ex) {
        try {
            Reply reply;
            try {
                Req req = new Req(ex);
                synchronized (STATE) {
                    reply = route(req);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.status(500);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Reply route(Req r) {
        switch (r.path) {
            case "/maps/api/distancematrix/json":
                return DistanceMatrix.reply(STATE, r);
            case "/v2/venues/search":
                return FoursquareVenues.reply(STATE, r);
            case "/stats/eurofxref/eurofxref-daily.xml":
                return EcbFeed.reply(STATE);
            default:
                return AppServer.reply(STATE, r);
        }
    }

    /** Bytes of the multipart part with that name, or null. */
    static byte[] multipartPart(Req r, String name) {
        int b = r.contentType.indexOf("boundary=");
        if (!r.contentType.startsWith("multipart/form-data") || b < 0) {
            return null;
        }
        String boundary = "--" + r.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        int at = all.indexOf(boundary);
        while (at >= 0) {
            int headEnd = all.indexOf("\r\n\r\n", at);
            int next = all.indexOf("\r\n" + boundary, headEnd + 4);
            if (headEnd < 0 || next < 0) {
                return null;
            }
            if (all.substring(at, headEnd).contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(r.body, headEnd + 4, next);
            }
            at = next + 2;
        }
        return null;
    }
}
