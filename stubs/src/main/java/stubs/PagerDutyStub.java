package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the PagerDuty events endpoint create_event.json under /pagerduty: a trigger makes an
 * incident under a new incident_key from a counter (or re-triggers the given one), a resolve
 * resolves a known incident; each reply is one line of JSON. The service_key must be the one in the
 * seed pagerduty.json.
 */
public class PagerDutyStub implements HttpHandler {

	private final JsonObject seed = StubServer.seed("pagerduty.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> incidents = StubServer.records("pagerduty");

	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/create_event.json") || !exchange.getRequestMethod().equals("POST")) {
			StubServer.send(exchange, 404, "{\"status\":\"not found\",\"message\":\"Not found\"}");
			return;
		}
		JsonObject event = StubServer.json(exchange);
		String type = event.has("event_type") ? event.get("event_type").getAsString() : "";
		String key = event.has("incident_key") ? event.get("incident_key").getAsString() : null;
		JsonObject incident = key == null ? null : (JsonObject) incidents.get(key);
		if (!event.has("service_key") || !event.get("service_key").getAsString().equals(seed.get("serviceKey").getAsString()) || !(type.equals("trigger") || (type.equals("resolve") && incident != null))) {
			StubServer.send(exchange, 400, "{\"status\":\"invalid event\",\"message\":\"Event object is invalid\"}");
			return;
		}
		if (type.equals("trigger")) {
			key = key == null ? "incident-" + counter.incrementAndGet() : key;
			event.addProperty("incident_key", key);
			event.addProperty("triggers", incident == null ? 1 : incident.get("triggers").getAsInt() + 1);
			incident = event;
			incidents.put(key, incident);
		}
		incident.addProperty("status", type.equals("trigger") ? "triggered" : "resolved");
		JsonObject reply = new JsonObject();
		reply.addProperty("status", "success");
		reply.addProperty("message", "Event processed");
		reply.addProperty("incident_key", key);
		StubServer.send(exchange, 200, reply.toString());
	}
}
