/*
 * Stand-in for the app's own server, which can't be had here (see README). A small HTTP server on
 * this machine: it serves the files under stubs/appserver/www as they are, and the request
 * handlers the screens call. Start: java -cp target/classes appserver.AppServer [port ...]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AppServer {

    private final List<HttpServer> servers = new ArrayList<>();
    private final List<RawQueryFront> fronts = new ArrayList<>();
    private final File root;

    public AppServer(File root) {
        this.root = root;
    }

    /** Listens on each port on 127.0.0.1 (through a RawQueryFront). */
    public AppServer start(int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new FileHandler());
            // request handlers are registered here
            server.createContext("/SSCWebApp/app", new AccountHandler());
            server.createContext("/SSCWebApp/sethead", new ForumHandler(root));
            server.createContext("/SSCWebApp/credit", new ForumHandler(root));
            server.start();
            servers.add(server);
            try {
                fronts.add(new RawQueryFront(port, server.getAddress().getPort()));
            } catch (IOException e) {
                stop();
                throw e;
            }
        }
        return this;
    }

    public void stop() {
        for (RawQueryFront front : fronts) {
            front.stop();
        }
        fronts.clear();
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void reply(HttpExchange exchange, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        reply(exchange, 200, (text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the files under the root folder at their paths. */
    private class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    public static void main(String[] args) throws IOException {
        int[] ports = args.length == 0 ? new int[] {8080} : new int[args.length];
        for (int i = 0; i < args.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        new AppServer(new File("stubs/appserver/www")).start(ports);
        System.out.println("app server stand-in listening on 127.0.0.1 ports " + java.util.Arrays.toString(ports));
    }
}
