package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the receiving end of a custom webhook under /webhook: stores each JSON body with
 * its method, path, query parameters and headers under an id from a counter, so the auth variants
 * (none, Basic, API key in a header or in the query) can be seen. Credentials that are sent must
 * match the seed webhook.json (401 otherwise); a body that is not JSON is refused (400).
 */
public class CustomWebhookStub implements HttpHandler {

	private final JsonObject seed = StubServer.seed("webhook.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> messages = StubServer.records("webhook");

	public void handle(HttpExchange exchange) throws IOException {
		String key = seed.get("key").getAsString();
		String apiKey = seed.get("apiKey").getAsString();
		Map<String, String> query = StubServer.form(exchange.getRequestURI().getRawQuery());
		String headerKey = exchange.getRequestHeaders().getFirst(key);
		if ((exchange.getRequestHeaders().containsKey("Authorization") && !StubServer.basicAuth(exchange, seed.get("user").getAsString(), seed.get("password").getAsString()))
				|| (headerKey != null && !headerKey.equals(apiKey)) || (query.containsKey(key) && !query.get(key).equals(apiKey))) {
			StubServer.send(exchange, 401, "{\"error\":\"Unauthorized\"}");
			return;
		}
		JsonElement body;
		try {
			body = StubServer.GSON.fromJson(StubServer.body(exchange), JsonElement.class);
		} catch (JsonParseException e) {
			StubServer.send(exchange, 400, "{\"error\":\"Body is not valid JSON\"}");
			return;
		}
		JsonObject message = new JsonObject();
		message.addProperty("method", exchange.getRequestMethod());
		message.addProperty("path", exchange.getRequestURI().getPath());
		message.add("query", StubServer.GSON.toJsonTree(query));
		JsonObject headers = new JsonObject();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			headers.addProperty(header.getKey(), String.join(",", header.getValue()));
		}
		message.add("headers", headers);
		message.add("body", body);
		String id = String.valueOf(counter.incrementAndGet());
		messages.put(id, message);
		StubServer.send(exchange, 200, "{\"received\":" + id + "}");
	}
}
