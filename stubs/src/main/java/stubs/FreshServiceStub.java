package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Freshservice REST API (api/v2) under /freshservice: creates tickets and
 * problems with ids from one counter (each record keeps its kind), updates them by id, and checks
 * Basic credentials (API key and password) against the seed freshservice.json.
 */
public class FreshServiceStub implements HttpHandler {

	private static final String API = "/freshservice/api/v2/";
	private final JsonObject seed = StubServer.seed("freshservice.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> records = StubServer.records("freshservice");

	public void handle(HttpExchange exchange) throws IOException {
		if (!StubServer.basicAuth(exchange, seed.get("user").getAsString(), seed.get("password").getAsString())) {
			StubServer.send(exchange, 401, "{\"code\":\"access_denied\",\"message\":\"You are not authorized to perform this action.\"}");
			return;
		}
		String[] parts = exchange.getRequestURI().getPath().replaceFirst("^" + API, "").split("/");
		String kind = parts[0].equals("tickets") ? "ticket" : parts[0].equals("problems") ? "problem" : null;
		String method = exchange.getRequestMethod();
		JsonObject record = parts.length == 2 ? (JsonObject) records.get(parts[1]) : null;
		if (kind != null && parts.length == 1 && method.equals("POST")) {
			record = StubServer.json(exchange);
			record.addProperty("id", counter.incrementAndGet());
			// Each stored and returned record carries this extra kind key, which Freshservice
			// responses lack. Tickets and problems share one counter here, and the key stops a
			// record being updated through the other kind's path.
			record.addProperty("kind", kind);
			records.put(record.get("id").getAsString(), record);
			StubServer.send(exchange, 201, "{\"" + kind + "\":" + record + "}");
		} else if (kind != null && record != null && record.get("kind").getAsString().equals(kind) && method.equals("PUT")) {
			for (Map.Entry<String, JsonElement> field : StubServer.json(exchange).entrySet()) {
				record.add(field.getKey(), field.getValue());
			}
			StubServer.send(exchange, 200, "{\"" + kind + "\":" + record + "}");
		} else {
			StubServer.send(exchange, 404, "{\"errorMessages\":[\"Record not found\"]}");
		}
	}
}
