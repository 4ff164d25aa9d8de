// Stand-in for the ticket web server under Public.webHosting (a PHP server that can't be had here).
// It serves timestamp.php, add_ticket.php, delete_ticket.php and update_online.php under any path,
// keeping one open ticket per number in memory. The app reaches it through the JVM's proxy settings
// (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so the address in Public stays as it is.
// Run alone: java -cp <classes and gson> ticketserver.TicketServer [port]
package ticketserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds a loopback HttpServer and dispatches each request on its last path segment: timestamp.php
 * answers the current epoch milliseconds without reading the body, unknown pages get a 404, and
 * the others parse the body as JSON, where an unparseable or non-object body becomes an empty
 * object that fails the field checks. Each JSON answer carries success 1, or 0 with a message.
 * addTicket stores every field under an underscore-prefixed key, with numeric fields as ints, so 3
 * and "3" compare equal. Times sent to update_online can be read back through lastOnline.
 */
public class TicketServer {
    private static final String[] TICKET_FIELDS = {"number", "name", "start_line", "start_station", "arrive_line",
            "arrive_station", "ticket_type", "switch_stations", "requestedTime"};
    private static final List<String> NUMBER_FIELDS = Arrays.asList("start_line", "start_station", "arrive_line",
            "arrive_station", "ticket_type", "requestedTime");

    private final Map<String, JsonObject> openTickets = new LinkedHashMap<>();
    private final Map<String, Long> lastOnline = new LinkedHashMap<>();
    private final HttpServer server;

    public TicketServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TicketServer server = new TicketServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Ticket server on 127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        if (page.equals("timestamp.php")) {
            reply(exchange, 200, "text/plain", String.valueOf(System.currentTimeMillis()));
            return;
        }
        JsonObject request;
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement parsed = new Gson().fromJson(body, JsonElement.class);
            request = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            request = new JsonObject();
        }
        JsonObject answer;
        switch (page) {
            case "add_ticket.php": answer = addTicket(request); break;
            case "delete_ticket.php": answer = deleteTicket(request); break;
            case "update_online.php": answer = updateOnline(request); break;
            default:
                reply(exchange, 404, "text/plain", "Not found");
                return;
        }
        reply(exchange, 200, "application/json", answer.toString());
    }

    /** Keeps the ticket as its number's one open ticket; answers the others at the same start whose type differs. */
    synchronized JsonObject addTicket(JsonObject request) {
        JsonObject ticket = new JsonObject();
        for (String field : TICKET_FIELDS) {
            if (!request.has(field) || request.get(field).isJsonNull()) return failure("Missing field: " + field);
            try {
                if (NUMBER_FIELDS.contains(field)) ticket.addProperty("_" + field, request.get(field).getAsInt());
                else ticket.addProperty("_" + field, request.get(field).getAsString());
            } catch (RuntimeException e) {
                return failure("Not a number: " + field);
            }
        }
        String number = request.get("number").getAsString();
        openTickets.put(number, ticket);
        JsonArray tickets = new JsonArray();
        for (Map.Entry<String, JsonObject> other : openTickets.entrySet()) {
            JsonObject candidate = other.getValue();
            if (!other.getKey().equals(number)
                    && candidate.get("_start_line").equals(ticket.get("_start_line"))
                    && candidate.get("_start_station").equals(ticket.get("_start_station"))
                    && !candidate.get("_ticket_type").equals(ticket.get("_ticket_type"))) {
                tickets.add(candidate);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", 1);
        answer.add("tickets", tickets);
        return answer;
    }

    synchronized JsonObject deleteTicket(JsonObject request) {
        if (!request.has("number")) return failure("Missing field: number");
        if (openTickets.remove(request.get("number").getAsString()) == null) return failure("لا توجد رحلة مفتوحة");
        JsonObject answer = new JsonObject();
        answer.addProperty("success", 1);
        answer.addProperty("message", "تم حذف الرحلة");
        return answer;
    }

    synchronized JsonObject updateOnline(JsonObject request) {
        if (!request.has("number") || !request.has("lastOnline")) return failure("Missing field: number or lastOnline");
        try {
            lastOnline.put(request.get("number").getAsString(), request.get("lastOnline").getAsLong());
        } catch (RuntimeException e) {
            return failure("Not a number: lastOnline");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", 1);
        return answer;
    }

    public synchronized Long lastOnline(String number) {
        return lastOnline.get(number);
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", 0);
        answer.addProperty("message", message);
        return answer;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
