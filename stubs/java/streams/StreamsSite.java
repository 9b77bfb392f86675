/*
 * Stand-in for the playlist site https://streams.example, which can't be had here: a small HTTPS
 * file server (the JDK's own) on 127.0.0.1:443 serving the files under stubs/site with a
 * self-signed certificate for streams.example, which the build makes with keytool. The JVM that
 * runs the app resolves streams.example through stubs/hosts and trusts that certificate.
 */
package streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs a local HTTPS file server: start loads the PKCS12 keystore into a TLS context, binds the
 * server with a four-thread pool and sends every path to serve. serve resolves the path under the
 * root, answers 404 for anything outside the root or not a regular file, and otherwise reads the
 * whole file. A single bytes=from-to Range gives 206 with that slice, or 416 when from exceeds to.
 */
public final class StreamsSite {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpsServer server;
    private final Path root;

    private StreamsSite(HttpsServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Serves stubs/site (or -Dstreams.root) on 127.0.0.1:443 with the keystore -Dstreams.keystore. */
    public static StreamsSite start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("streams.keystore", "target/streams.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        StreamsSite site = new StreamsSite(server, Paths.get(System.getProperty("streams.root", "stubs/site")).toAbsolutePath().normalize());
        server.createContext("/", site::serve);
        server.start();
        return site;
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file);
            int from = 0, to = data.length - 1, status = 200;
            Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            if (range.matches()) {
                from = Integer.parseInt(range.group(1));
                if (!range.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(range.group(2)));
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(status, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, to - from + 1);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u8")) return "audio/x-mpegurl";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
