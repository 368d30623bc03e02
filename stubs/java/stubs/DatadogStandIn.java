/*
 * Stand-in for Datadog's series API (https://app.datadoghq.com/api/v1/series): HTTPS on
 * 127.0.0.2:443, reached through stubs/hosts. It refuses a request without api_key (403) and
 * prints each metric it accepts: name, type, points and host.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsServer;

import java.io.PrintStream;

public class DatadogStandIn {

    public static void main(String[] args) throws Exception {
        start(System.out);
        System.out.println("Datadog stand-in up: https://app.datadoghq.com (127.0.0.2:443)");
    }

    public static HttpsServer start(PrintStream out) throws Exception {
        return HttpsStandIn.serve("127.0.0.2", exchange -> {
            // Only the query string is checked for a key, and any non-empty api_key passes, unlike
            // Datadog, which rejects an invalid key with 403 and also accepts the key in a
            // DD-API-KEY header.
            final String query = exchange.getRequestURI().getQuery();
            if (!exchange.getRequestURI().getPath().equals("/api/v1/series")) {
                HttpsStandIn.answer(exchange, 404, "application/json", "{\"errors\":[\"Not found\"]}");
            } else if (query == null || !query.matches("(.*&)?api_key=[^&]+(&.*)?")) {
                out.println("refused: no api_key");
                HttpsStandIn.answer(exchange, 403, "application/json", "{\"errors\":[\"Forbidden\"]}");
            } else {
                final JsonObject payload = JsonParser.parseString(HttpsStandIn.body(exchange)).getAsJsonObject();
                for (JsonElement element : payload.getAsJsonArray("series")) {
                    final JsonObject metric = element.getAsJsonObject();
                    out.println(String.format("metric %s %s %s host=%s",
                            metric.get("metric").getAsString(), metric.get("type").getAsString(),
                            metric.get("points"), metric.get("host").getAsString()));
                }
                HttpsStandIn.answer(exchange, 202, "application/json", "{\"status\":\"ok\"}");
            }
        });
    }
}
