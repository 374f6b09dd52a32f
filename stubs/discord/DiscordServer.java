// Stand-in for Discord's webhook endpoint: takes webhook posts on localhost and keeps them.
package discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscordServer {

    public static final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/webhooks/", exchange -> {
            int status = 204;
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonObject message = JsonParser.parseReader(reader).getAsJsonObject();
                if (!message.getAsJsonPrimitive("content").isString()) {
                    throw new IllegalStateException();
                }
                // Keeps the request path in the stored message under url so tests can tell which
                // webhook was hit; Discord itself adds no such field.
                message.addProperty("url", exchange.getRequestURI().toString());
                messages.add(message);
                System.out.println("[Discord] " + message.get("username") + ": " + message.get("content").getAsString());
            } catch (RuntimeException e) {
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }
}
