// Stand-in for the game's receipt server: POST /api/iap/google_verify on loopback (127.0.0.1,
// any free port). Where the real server asks Google Play about a purchase, this one asks the
// billing stand-in: a token is verified only when it is a paid purchase of the product named.
package server;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptServer {
    private HttpServer http;
    private volatile int requests = 0;

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/iap/google_verify", this::verify);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The base address, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Requests answered so far. */
    public int requests() {
        return requests;
    }

    private void verify(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean verified = !body.optString("packageName").isEmpty()
                    && BillingClient.isPaidPurchase(body.optString("token"), body.optString("productId"));
            answer = ("{\"success\":true,\"verified\":" + verified + ",\"consumed\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
        } catch (JSONException e) {
            answer = new byte[0];
            exchange.sendResponseHeaders(400, -1);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        requests++;
    }
}
