package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the OpsGenie Alert API (v2/alerts) under /opsgenie: creates alerts asynchronously
 * (a requestId whose request info gives the alias), gets an alert by alias, deletes and adds tags,
 * changes priority, message and description, closes it, and checks the "GenieKey" Authorization
 * header against the seed opsgenie.json.
 */
public class OpsGenieStub implements HttpHandler {

	private static final String ALERTS = "/opsgenie/v2/alerts";
	private static final List<String> ACTIONS = List.of("POST tags", "PUT priority", "POST message", "POST description", "POST close");
	private final JsonObject seed = StubServer.seed("opsgenie.json");
	private final AtomicInteger alertCounter = new AtomicInteger();
	private final AtomicInteger requestCounter = new AtomicInteger();
	private final Map<String, Object> alerts = StubServer.records("opsgenie");
	private final Map<String, JsonObject> requests = new ConcurrentHashMap<>();

	public void handle(HttpExchange exchange) throws IOException {
		if (!("GenieKey " + seed.get("apiKey").getAsString()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			StubServer.send(exchange, 401, "{\"message\":\"Could not authenticate\",\"took\":0.0}");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals(ALERTS) && method.equals("POST")) {
			JsonObject alert = StubServer.json(exchange);
			int id = alertCounter.incrementAndGet();
			alert.addProperty("alertId", String.valueOf(id));
			// The alias is always alert-<n> here, whatever alias the create request carries, so
			// repeating a create makes a new alert. OpsGenie keeps the given alias and folds a
			// repeat on an open alias into that alert.
			alert.addProperty("alias", "alert-" + id);
			alert.addProperty("status", "open");
			alerts.put("alert-" + id, alert);
			accepted(exchange, "Create", alert);
			return;
		}
		String[] parts = path.substring(Math.min(path.length(), ALERTS.length() + 1)).split("/");
		if (parts.length == 2 && parts[0].equals("requests") && requests.containsKey(parts[1]) && method.equals("GET")) {
			StubServer.send(exchange, 200, "{\"data\":" + requests.get(parts[1]) + ",\"took\":0.0}");
			return;
		}
		// Only identifierType=alias finds an alert here, and anything else gives 404. OpsGenie
		// takes the alert id when identifierType is left out, and it also accepts id and tiny.
		JsonObject alert = path.startsWith(ALERTS + "/") && "alias".equals(query(exchange, "identifierType")) ? (JsonObject) alerts.get(parts[0]) : null;
		if (alert == null) {
			StubServer.send(exchange, 404, "{\"message\":\"Alert does not exist\",\"took\":0.0}");
		} else if (parts.length == 1 && method.equals("GET")) {
			StubServer.send(exchange, 200, "{\"data\":" + alert + ",\"took\":0.0}");
		} else if (parts.length == 2 && parts[1].equals("tags") && method.equals("DELETE")) {
			for (String tag : query(exchange, "tags").split(",")) {
				alert.getAsJsonArray("tags").remove(new JsonPrimitive(tag));
			}
			accepted(exchange, "RemoveTags", alert);
		} else if (parts.length == 2 && ACTIONS.contains(method + " " + parts[1])) {
			JsonObject request = StubServer.json(exchange);
			if (parts[1].equals("tags")) {
				for (JsonElement tag : request.getAsJsonArray("tags")) {
					if (!alert.getAsJsonArray("tags").contains(tag)) {
						alert.getAsJsonArray("tags").add(tag);
					}
				}
			} else if (parts[1].equals("close")) {
				alert.addProperty("status", "closed");
			} else {
				alert.add(parts[1], request.get(parts[1]));
			}
			if (request.has("note")) {
				alert.add("note", request.get("note"));
			}
			accepted(exchange, parts[1], alert);
		} else {
			StubServer.send(exchange, 405, "{\"message\":\"Method not allowed\",\"took\":0.0}");
		}
	}

	/** Answers 202 with a new requestId, whose request info then tells the alert's id and alias. */
	private void accepted(HttpExchange exchange, String action, JsonObject alert) throws IOException {
		String requestId = "request-" + requestCounter.incrementAndGet();
		JsonObject request = new JsonObject();
		request.addProperty("success", true);
		request.addProperty("action", action);
		request.add("alertId", alert.get("alertId"));
		request.add("alias", alert.get("alias"));
		requests.put(requestId, request);
		StubServer.send(exchange, 202, "{\"result\":\"Request will be processed\",\"took\":0.0,\"requestId\":\"" + requestId + "\"}");
	}

	private static String query(HttpExchange exchange, String name) {
		return StubServer.form(exchange.getRequestURI().getRawQuery()).getOrDefault(name, "");
	}
}
