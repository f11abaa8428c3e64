import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the analytics server, which can't be had here: accepts the POSTed JSON array of
 * events, prints each event and answers 200. Start it before the app:
 * java stubs/AnalyticsServer.java [port, 8099 by default, the manifest's setting]
 */
public class AnalyticsServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String event : body.substring(1, body.length() - 1).split("(?<=\\}),(?=\\{)")) {
                System.out.println("event received: " + event);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("analytics stand-in listening on 127.0.0.1:" + port);
    }
}
