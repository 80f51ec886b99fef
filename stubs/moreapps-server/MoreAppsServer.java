// Stand-in for the developer's more-apps server, which can't be had here. It answers any request
// path with the JSON list in moreapps.json beside it, and /icons/<name> with that icon. The app
// reaches it through the JVM's http.proxyHost/http.proxyPort settings, so the app's own address is
// fetched as it stands. Run from the project folder:
// java stubs/moreapps-server/MoreAppsServer.java [port, default 8080] [data folder]
package moreapps;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves one folder over HTTP on loopback only: icon paths resolve to files beneath it, all other
 * paths to moreapps.json, and a missing file gets an empty 404.
 */
public class MoreAppsServer {
    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean icon = path.startsWith("/icons/");
            Path file = icon ? dir.resolve(path.substring(1)) : dir.resolve("moreapps.json");
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", icon ? "image/png" : "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/moreapps-server"));
        System.out.println("More-apps server stand-in on 127.0.0.1:" + port);
    }
}
