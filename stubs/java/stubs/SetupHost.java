/*
 * Stand-in for the setup hosts www.setup-host.example and www.vendor.example, which can't be had
 * here. It is an HTTPS server on port 443 of this machine (stubs/hosts, given to the JVM as
 * jdk.net.hosts.file, points both names here) that serves the files of stubs/data/<host>/<path>
 * (or of another folder laid out the same way), the query left aside, and answers 404 for any
 * other path. Its certificate is made once with the
 * JDK's keytool, and the JVM's HTTPS connections are set to trust it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SetupHost {
    private static final Path DATA = Paths.get("stubs", "data");
    private static final Path KEY_STORE = Paths.get("target", "stubs", "host.p12");
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private static HttpsServer gServer = null;
    private static Path gData = DATA;
    private static final List<String> gRequests = new ArrayList<>();

    public static synchronized void start() throws Exception {
        if (gServer != null) {
            return;
        }
        SSLContext ssl = sslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        gServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        gServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        gServer.createContext("/", SetupHost::serve);
        gServer.start();
    }

    public static synchronized void stop() {
        if (gServer != null) {
            gServer.stop(0);
            gServer = null;
        }
    }

    /** Serves the files of another folder, laid out as stubs/data; null serves stubs/data again. */
    public static synchronized void serveFrom(Path data) {
        gData = data == null ? DATA : data;
    }

    /** The host and path of every request served so far, in order. */
    public static synchronized List<String> requests() {
        return new ArrayList<>(gRequests);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Path file;
        synchronized (SetupHost.class) {
            gRequests.add(host + path);
            file = gData.resolve(host + path);
        }
        if (Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private static SSLContext sslContext() throws Exception {
        if (!Files.exists(KEY_STORE)) {
            Files.createDirectories(KEY_STORE.getParent());
            Process keytool = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=www.setup-host.example",
                    "-ext", "SAN=dns:www.setup-host.example,dns:www.vendor.example",
                    "-storetype", "PKCS12", "-keystore", KEY_STORE.toString(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("host", keys.getCertificate("host"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);

        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }
}
