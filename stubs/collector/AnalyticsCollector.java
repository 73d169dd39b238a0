/*
 * Stand-in for the analytics collector server that Tracker posts to, which can't be had here: a
 * small HTTPS server on the loopback address, with a self-signed certificate for localhost in
 * localhost.p12 beside this file. It records each event posted to /actions/<name> and answers 200.
 */
package collector;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AnalyticsCollector {
    private static final String PATH = "/actions/";

    public static final class Event {
        public final String name;
        public final String body;

        Event(String name, String body) {
            this.name = name;
            this.body = body;
        }

        @Override
        public String toString() {
            return name + " " + body;
        }
    }

    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    private final HttpsServer server;

    /** Starts on a free port of the loopback address; run from the project's folder. */
    public AnalyticsCollector() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/collector/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            if ("POST".equals(exchange.getRequestMethod()))
                events.add(new Event(exchange.getRequestURI().getPath().substring(PATH.length()), body));
        });
        server.start();
    }

    /** The base URL to post events to. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + PATH;
    }

    /** The next event recorded, or null when none comes within the given time. */
    public Event next(long millis) throws InterruptedException {
        return events.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
