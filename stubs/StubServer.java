// Stand-in for the internet hosts the app names (share pages, media CDNs, the update config, the
// analytics collector and the feedback endpoint): one HTTPS server on 127.0.0.1:443 presenting the
// build's keystore (target/stubs.jks, made from stubs/hosts), serving folders as <host>/<path>.
// GET answers the file, query ignored; a path ending in "/" answers that folder's "index" file; a
// sibling "<file>.redirect" answers 302 to its first line; anything else answers 404. POST appends
// the body as one line to <log folder>/<host>/<path>.log and answers 204.
// Run: java stubs/StubServer.java [folder ...] (default stubs/www), with -Dstubs.keystore,
// -Dstubs.storepass and -Dstubs.log as needed.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private final List<File> roots;
    private final File logFolder;

    /**
     * Serves the roots in order: the first that holds a path answers it.
     */
    public StubServer(List<File> roots, File logFolder) throws Exception {
        this.roots = roots;
        this.logFolder = logFolder;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * TLS presenting the build's keystore, whose certificate names every host in stubs/hosts.
     */
    public static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stubs.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                File log = new File(logFolder, host + path + ".log");
                log.getParentFile().mkdirs();
                Files.writeString(log.toPath(), body.replaceAll("[\r\n]+", " ") + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            String name = host + (path.endsWith("/") ? path + "index" : path);
            for (File root : roots) {
                File redirect = new File(root, name + ".redirect");
                File file = new File(root, name);
                if (redirect.isFile()) {
                    exchange.getResponseHeaders().set("Location", Files.readAllLines(redirect.toPath()).get(0).trim());
                    exchange.sendResponseHeaders(302, -1);
                    return;
                }
                if (file.isFile()) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream output = exchange.getResponseBody()) {
                        output.write(bytes);
                    }
                    return;
                }
            }
            exchange.sendResponseHeaders(404, -1);
        }
    }

    public static void main(String[] args) throws Exception {
        List<File> roots = args.length == 0 ? List.of(new File("stubs/www")) : List.of(args).stream().map(File::new).toList();
        new StubServer(roots, new File(System.getProperty("stubs.log", "target/stub-posts")));
        System.out.println("Stub hosts served from " + roots + " on https://127.0.0.1:443");
    }
}
