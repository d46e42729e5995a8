// Stand-in for the app's own update server, which cannot be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the app's update server (App.getMintonApi(), setting url_update_server): GET
 * /app.json answers the JSON that StartActivity reads, the data file as it is at that moment
 * (stubs/standin/update.json; a last_app_version_code above 25 offers an update).
 */
public class UpdateStandIn extends StandIn {

    public UpdateStandIn(int port, File dataFile) throws IOException {
        super(HttpServer.create(new InetSocketAddress(LOOPBACK, port), 0), dataFile);
        start();
    }

    @Override
    protected void answer(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/app.json")) {
            send(exchange, 200, "application/json; charset=utf-8", readData().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
