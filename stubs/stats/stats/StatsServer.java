/*
 * Stand-in for the usage-statistics server, which can't be had: a plain HTTP server on 127.0.0.1
 * that accepts every POST, answers 200 and keeps the body with its path. Point the tracker at it
 * with the system property agnes.server (MsgSender.SERVER_PROPERTY) set to url().
 */
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class StatsServer {
    private final HttpServer server;
    private final List<Post> posts = new ArrayList<>();

    private static final class Post {
        final String path;
        final byte[] body;

        Post(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }
    }

    /** Starts on a free port of 127.0.0.1. */
    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            synchronized (posts) {
                posts.add(new Post(ex.getRequestURI().getPath(), body));
            }
        }
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies posted to path so far, oldest first. */
    public List<byte[]> bodies(String path) {
        List<byte[]> res = new ArrayList<>();
        synchronized (posts) {
            for (Post p : posts) {
                if (p.path.equals(path)) {
                    res.add(p.body);
                }
            }
        }
        return res;
    }

    public void stop() {
        server.stop(0);
    }
}
