package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ConnectWise Manage REST API (service/tickets) under /connectwise: creates
 * tickets under ids from a counter, applies JSON-Patch updates by id, and adds notes to a ticket,
 * checking Basic publicKey:privateKey against the seed connectwise.json.
 */
public class ConnectwiseStub implements HttpHandler {

	private static final String TICKETS = "/connectwise/v4_6_release/apis/3.0/service/tickets";
	private final JsonObject seed = StubServer.seed("connectwise.json");
	private final AtomicInteger counter = new AtomicInteger(100);
	private final AtomicInteger noteCounter = new AtomicInteger();
	private final Map<String, Object> tickets = StubServer.records("connectwise");

	public void handle(HttpExchange exchange) throws IOException {
		if (!StubServer.basicAuth(exchange, seed.get("publicKey").getAsString(), seed.get("privateKey").getAsString())) {
			StubServer.send(exchange, 401, "{\"code\":\"Unauthorized\",\"message\":\"Authentication failed\"}");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals(TICKETS) && method.equals("POST")) {
			JsonObject ticket = StubServer.json(exchange);
			String id = String.valueOf(counter.incrementAndGet());
			ticket.addProperty("id", Integer.parseInt(id));
			ticket.add("notes", new JsonArray());
			tickets.put(id, ticket);
			StubServer.send(exchange, 201, ticket.toString());
			return;
		}
		String[] parts = path.substring(Math.min(path.length(), TICKETS.length() + 1)).split("/");
		JsonObject ticket = path.startsWith(TICKETS + "/") ? (JsonObject) tickets.get(parts[0]) : null;
		if (ticket == null) {
			StubServer.send(exchange, 404, "{\"code\":\"NotFound\",\"message\":\"Ticket not found\"}");
		} else if (parts.length == 1 && method.equals("PATCH")) {
			for (JsonElement operation : StubServer.GSON.fromJson(StubServer.body(exchange), JsonArray.class)) {
				JsonObject patch = operation.getAsJsonObject();
				// Each operation's op is ignored, and its path minus the leading slash becomes one
				// top-level key, so "/status/name" sets a key named "status/name". JSON Patch as
				// the API takes it would follow the pointer and also honour remove.
				ticket.add(patch.get("path").getAsString().replaceFirst("^/", ""), patch.get("value"));
			}
			StubServer.send(exchange, 200, ticket.toString());
		} else if (parts.length == 2 && parts[1].equals("notes") && method.equals("POST")) {
			JsonObject note = StubServer.json(exchange);
			note.addProperty("id", noteCounter.incrementAndGet());
			ticket.getAsJsonArray("notes").add(note);
			StubServer.send(exchange, 201, note.toString());
		} else {
			StubServer.send(exchange, 405, "{\"code\":\"MethodNotAllowed\",\"message\":\"Method Not Allowed\"}");
		}
	}
}
