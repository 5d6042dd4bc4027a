// Stand-in for Discord's webhook endpoint, which can't be reached here: an HTTP server on this
// machine that hands on each body posted to it and answers 204 No Content, as Discord does.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class WebhookStandIn {

    /**
     * Listens on the loopback address at the given port (0 picks a free one).
     */
    public static HttpServer start(int port, Consumer<String> bodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            bodies.accept(body);
        });
        server.start();
        return server;
    }

    /**
     * Prints each body posted to http://127.0.0.1:<port>/, the port given as the argument.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), System.out::println);
        System.out.println("Webhook stand-in listening on http://" + server.getAddress().getHostString()
                + ":" + server.getAddress().getPort() + "/");
    }
}
