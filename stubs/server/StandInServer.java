// Stand-in for the config, content and tracking servers the SDK calls (the *.example hosts).
// One HTTPS server, JDK only: GET https://<host>/<path> serves stubs/server/data/<host>/<path>,
// POST /track/rest answers the tracker sync, POST /rest answers the IP worker, anything else is 404.
// Run: java server.StandInServer [--port=443] [--bind=127.0.0.1] [--data=stubs/server/data]
//      [--keystore=target/server/server.p12] [--storepass=changeit] [--out=target/server]
// (each also readable as a system property standin.port, standin.bind, ...). See setup.sh.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start loads the PKCS12 keystore into a TLS context, keeps the data directory and tracking file
 * in static fields, and serves every path through handle on daemon threads; a second start before
 * stop throws. A GET is served only when the Host header, without its port and lowercased, names a
 * direct subdirectory of the data directory and the normalized path stays inside it. The tracker
 * POST splits the JSON string td of form field data on '^'. It keeps the entries in memory,
 * appends them to trackings.txt, and answers their count with the current Unix time.
 */
public final class StandInServer {
    private static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;
    private static Path dataDir;
    private static Path trackingFile;

    private StandInServer() {}

    public static void main(String[] args) throws Exception {
        int port = start(Integer.parseInt(opt(args, "port", "443")), opt(args, "bind", "127.0.0.1"),
                Paths.get(opt(args, "data", "stubs/server/data")), Paths.get(opt(args, "keystore", "target/server/server.p12")),
                opt(args, "storepass", "changeit"), Paths.get(opt(args, "out", "target/server")));
        System.out.println("StandInServer: listening on https://" + opt(args, "bind", "127.0.0.1") + ":" + port
                + ", data " + dataDir + ", trackings to " + trackingFile);
    }

    /** Starts the server (port 0 picks a free port) and returns the port it listens on. */
    public static synchronized int start(int port, String bind, Path data, Path keystore, String storepass, Path outDir)
            throws Exception {
        if (server != null) throw new IllegalStateException("already started");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, storepass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        dataDir = data.toAbsolutePath().normalize();
        Files.createDirectories(outDir);
        trackingFile = outDir.resolve("trackings.txt");
        HttpsServer s = HttpsServer.create(new InetSocketAddress(bind, port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StandInServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; }));
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) { server.stop(0); server = null; }
    }

    /** The tracking entries received so far (each one "shared:<parent>:<ts>:..."), oldest first. */
    public static List<String> receivedTrackings() {
        synchronized (RECEIVED) { return new ArrayList<>(RECEIVED); }
    }

    public static void clearReceivedTrackings() { RECEIVED.clear(); }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (method.equals("GET")) {
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
                Path hostDir = dataDir.resolve(host).normalize();
                Path file = hostDir.resolve(path.replaceFirst("^/+", "")).normalize();
                if (hostDir.getParent().equals(dataDir) && file.startsWith(hostDir) && Files.isRegularFile(file)) {
                    String type = path.endsWith(".json") ? "application/json; charset=utf-8"
                            : path.endsWith(".zip") ? "application/zip" : "application/octet-stream";
                    reply(ex, 200, type, Files.readAllBytes(file));
                    return;
                }
            } else if (method.equals("POST") && path.equals("/track/rest")) {
                String td = jsonString(formField(ex, "data"), "td");
                int count = 0;
                if (td != null && !td.isEmpty()) {
                    List<String> entries = List.of(td.split("\\^"));
                    count = entries.size();
                    synchronized (RECEIVED) {
                        RECEIVED.addAll(entries);
                        Files.write(trackingFile, entries, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                }
                json(ex, "{\"s\":true,\"c\":\"tracker\",\"a\":\"sync\",\"d\":{\"ls\":" + System.currentTimeMillis() / 1000 + ",\"sc\":" + count + "}}");
                return;
            } else if (method.equals("POST") && path.equals("/rest")) {
                formField(ex, "data");
                json(ex, "{\"s\":true,\"c\":\"ip\",\"a\":\"sync\",\"d\":{\"ip\":\"" + ex.getRemoteAddress().getAddress().getHostAddress() + "\"}}");
                return;
            }
            reply(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            System.err.println("StandInServer: " + e);
        } finally {
            ex.close();
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** The URL-decoded value of one field of an application/x-www-form-urlencoded body, or "". */
    private static String formField(HttpExchange ex, String name) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The value of the first string member named key anywhere in a JSON text, unescaped; null if absent. */
    private static String jsonString(String json, String key) {
        int i = json.indexOf("\"" + key + "\"");
        if (i < 0) return null;
        i = json.indexOf(':', i + key.length() + 2);
        while (i >= 0 && ++i < json.length() && Character.isWhitespace(json.charAt(i))) { }
        if (i < 0 || i >= json.length() || json.charAt(i) != '"') return null;
        StringBuilder sb = new StringBuilder();
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            char e = json.charAt(++i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(e);
            }
        }
        return null;
    }

    private static String opt(String[] args, String name, String def) {
        for (String a : args) if (a.startsWith("--" + name + "=")) return a.substring(name.length() + 3);
        return System.getProperty("standin." + name, def);
    }
}
