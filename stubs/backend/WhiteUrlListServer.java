package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the app's whitelist backend (a server that can't be had here): answers
 * POST /storefront_cloudteach/student/api/whiteurllist on port 8888 of this machine with
 * {"result":0,"data":[...]}, the data being the list in stubs/whiteurllist.json.
 */
public class WhiteUrlListServer {
    public static final String PATH = "/storefront_cloudteach/student/api/whiteurllist";

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8888), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = new byte[0];
                int status = 404;
                if ("POST".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath())) {
                    String data = new String(Files.readAllBytes(Paths.get("stubs", "whiteurllist.json")), StandardCharsets.UTF_8);
                    answer = ("{\"result\":0,\"data\":" + data.trim() + "}").getBytes(StandardCharsets.UTF_8);
                    status = 200;
                }
                exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
