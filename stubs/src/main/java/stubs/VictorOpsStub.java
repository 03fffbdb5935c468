package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the VictorOps REST endpoint (integrations/generic/.../alert/&lt;key&gt;/&lt;routing key&gt;)
 * under /victorops: an alert without an entity_id opens an incident under a new entity_id from a
 * counter; an alert with an entity_id updates that incident, and message_type RECOVERY resolves it.
 * The key in the URL must be the one in the seed victorops.json.
 */
public class VictorOpsStub implements HttpHandler {

	private final JsonObject seed = StubServer.seed("victorops.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> incidents = StubServer.records("victorops");

	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			StubServer.send(exchange, 405, "{\"result\":\"failure\",\"message\":\"Method not allowed\"}");
			return;
		}
		String[] parts = exchange.getRequestURI().getPath().split("/");
		if (!parts[parts.length - 2].equals(seed.get("apiKey").getAsString())) {
			StubServer.send(exchange, 404, "{\"result\":\"failure\",\"message\":\"Unknown API key\"}");
			return;
		}
		JsonObject alert = StubServer.json(exchange);
		if (!alert.has("message_type")) {
			StubServer.send(exchange, 400, "{\"result\":\"failure\",\"message\":\"Missing fields: message_type\"}");
			return;
		}
		String id = alert.has("entity_id") ? alert.get("entity_id").getAsString() : "entity-" + counter.incrementAndGet();
		alert.addProperty("entity_id", id);
		alert.addProperty("routing_key", parts[parts.length - 1]);
		// Every message_type but RECOVERY counts as triggered here, even INFO and ACKNOWLEDGEMENT,
		// which VictorOps handles differently.
		alert.addProperty("state", alert.get("message_type").getAsString().equals("RECOVERY") ? "resolved" : "triggered");
		incidents.put(id, alert);
		StubServer.send(exchange, 200, "{\"result\":\"success\",\"entity_id\":\"" + id + "\"}");
	}
}
