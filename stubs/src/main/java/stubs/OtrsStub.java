package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the OTRS REST web service under /otrs: issues access tokens for the seed client
 * (otrs.json), creates tickets (Ticket, Article, DynamicField) under ids from a counter and
 * updates them by id (PATCH), each ticket call carrying an issued token as Bearer.
 */
public class OtrsStub implements HttpHandler {

	private static final String TOKEN = "/otrs/api/token";
	private static final String TICKETS = "/otrs/api/tickets";
	private final JsonObject seed = StubServer.seed("otrs.json");
	private final AtomicInteger counter = new AtomicInteger(1000);
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Object> tickets = StubServer.records("otrs");

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals(TOKEN) && method.equals("POST")) {
			Map<String, String> form = StubServer.form(StubServer.body(exchange));
			if (!seed.get("client_id").getAsString().equals(form.get("client_id")) || !seed.get("client_secret").getAsString().equals(form.get("client_secret"))) {
				StubServer.send(exchange, 401, "{\"error\":\"invalid_client\"}");
				return;
			}
			String token = "otrs-token-" + counter.incrementAndGet();
			tokens.add(token);
			StubServer.send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
			return;
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			StubServer.send(exchange, 401, "{\"error\":\"invalid or missing Bearer token\"}");
			return;
		}
		if (path.equals(TICKETS) && method.equals("POST")) {
			JsonObject request = StubServer.json(exchange);
			String id = String.valueOf(counter.incrementAndGet());
			JsonObject ticket = new JsonObject();
			ticket.addProperty("TicketID", id);
			ticket.add("Ticket", request.get("Ticket"));
			ticket.add("Articles", new JsonArray());
			ticket.getAsJsonArray("Articles").add(request.get("Article"));
			ticket.add("DynamicField", request.get("DynamicField"));
			tickets.put(id, ticket);
			StubServer.send(exchange, 200, "{\"Data\":{\"TicketID\":" + id + "}}");
			return;
		}
		JsonObject ticket = path.startsWith(TICKETS + "/") ? (JsonObject) tickets.get(path.substring(TICKETS.length() + 1)) : null;
		if (ticket == null) {
			StubServer.send(exchange, 404, "{\"Error\":{\"ErrorCode\":\"TicketUpdate.AccessDenied\",\"ErrorMessage\":\"No such ticket\"}}");
		} else if (method.equals("PATCH")) {
			JsonObject request = StubServer.json(exchange);
			for (Map.Entry<String, JsonElement> field : request.getAsJsonObject("Ticket").entrySet()) {
				ticket.getAsJsonObject("Ticket").add(field.getKey(), field.getValue());
			}
			ticket.getAsJsonArray("Articles").add(request.get("Article"));
			JsonArray fields = ticket.getAsJsonArray("DynamicField");
			for (JsonElement field : request.getAsJsonArray("DynamicField")) {
				fields.asList().removeIf(old -> old.getAsJsonObject().get("Name").equals(field.getAsJsonObject().get("Name")));
				fields.add(field);
			}
			StubServer.send(exchange, 200, "{\"Data\":{\"TicketID\":" + ticket.get("TicketID").getAsString() + ",\"ArticleID\":" + ticket.getAsJsonArray("Articles").size() + "}}");
		} else {
			StubServer.send(exchange, 405, "{\"Error\":{\"ErrorMessage\":\"Method Not Allowed\"}}");
		}
	}
}
