/*
 * Unlike the real hosts, every https URL reaches this one loopback server, so the host is ignored:
 * the same path under two hosts gives the same body. Any path that was not served gives a 404 with
 * no body.
 */
package ai.runtime.chat.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the download servers that the plugin names (GitHub releases, its mirror, the
 * Termux apt repository, F-Droid), tests only: a loopback HTTP server that serves the test's
 * files by path and answers 404 for the rest. A JVM-wide URL stream handler factory sends every
 * https URL to it, so the plugin's URLs stay as they are. The factory can be set once per JVM
 * and Robolectric gives each sandbox its own statics, so its flag and the port are System properties.
 */
public final class DownloadServer implements AutoCloseable {

    private static final String PORT = "bootstrap.test.server.port";
    private static final String FACTORY = "bootstrap.test.server.factory";

    /** Paths asked for, in order. */
    public final List<String> requested = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** While set, answers wait until it is counted down. */
    public volatile CountDownLatch hold;

    public DownloadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            requested.add(path);
            try {
                if (hold != null) hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        if (System.getProperty(FACTORY) == null) {
            System.setProperty(FACTORY, "set");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            });
        }
    }

    /** Serves body at the raw path of url (its host is not looked at). */
    public void serve(String url, byte[] body) throws IOException {
        files.put(new URL(url).getFile(), body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
