package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Moogsoft events endpoint (v1/integrations/events) under /moogsoft: the events of
 * one source and check go into one alert (new id from a counter) that keeps their latest severity,
 * description and time; severity 0 clears it. Checks the "apiKey" header against the seed
 * moogsoft.json.
 */
public class MoogsoftStub implements HttpHandler {

	private final JsonObject seed = StubServer.seed("moogsoft.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> alerts = StubServer.records("moogsoft");
	private final Map<String, String> alertIds = new ConcurrentHashMap<>();

	public void handle(HttpExchange exchange) throws IOException {
		if (!seed.get("apiKey").getAsString().equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
			StubServer.send(exchange, 401, "{\"status\":\"error\",\"message\":\"Invalid API key\"}");
			return;
		}
		JsonObject event = exchange.getRequestMethod().equals("POST") ? StubServer.json(exchange) : null;
		if (event == null || !event.has("source") || !event.has("check") || !event.has("severity")) {
			StubServer.send(exchange, 400, "{\"status\":\"error\",\"message\":\"An event needs source, check and severity\"}");
			return;
		}
		String id = alertIds.computeIfAbsent(event.get("source").getAsString() + "|" + event.get("check").getAsString(), k -> String.valueOf(counter.incrementAndGet()));
		JsonObject previous = (JsonObject) alerts.get(id);
		event.addProperty("events", previous == null ? 1 : previous.get("events").getAsInt() + 1);
		event.addProperty("status", event.get("severity").getAsInt() == 0 ? "cleared" : "open");
		alerts.put(id, event);
		StubServer.send(exchange, 200, "{\"status\":\"success\",\"message\":\"Event " + event.get("events") + " of alert " + id + " processed\"}");
	}
}
