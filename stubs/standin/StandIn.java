// Base of the stand-in servers (UpdateStandIn, VkStandIn) for servers that cannot be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Base of this project's stand-in servers (UpdateStandIn, VkStandIn): a JDK HTTP(S) server on
 * 127.0.0.1 that computes its answers from a JSON data file in stubs/standin/.
 */
public abstract class StandIn {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    protected final HttpServer server;
    protected final File dataFile;

    protected StandIn(HttpServer server, File dataFile) {
        this.server = server;
        this.dataFile = dataFile;
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** Called last by the subclass's constructor, when its state is ready. */
    protected void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    protected abstract void answer(HttpExchange exchange) throws Exception;

    protected String readData() throws IOException {
        return new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
    }

    /** The query's and the form body's parameters. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + (body.hasNext() ? body.next() : "")).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                params.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
