package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Zendesk REST API (api/v2) under /zendesk: lists organizations and users a page
 * at a time and the ticket fields (from the seed zendesk.json), creates tickets with ids from a
 * counter, updates them by id, and checks Basic credentials against the seed account.
 */
public class ZendeskStub implements HttpHandler {

	private static final String API = "/zendesk/api/v2/";
	/**
	 * Pages hold a fixed two records here, and any per_page parameter is ignored, whereas Zendesk
	 * returns up to 100 records per page by default and honours per_page.
	 */
	private static final int PAGE_SIZE = 2;
	private final JsonObject seed = StubServer.seed("zendesk.json");
	private final AtomicInteger counter = new AtomicInteger(1000);
	private final Map<String, Object> tickets = StubServer.records("zendesk");

	public void handle(HttpExchange exchange) throws IOException {
		if (!StubServer.basicAuth(exchange, seed.get("user").getAsString(), seed.get("password").getAsString())) {
			StubServer.send(exchange, 401, "{\"error\":\"Couldn't authenticate you\"}");
			return;
		}
		String path = exchange.getRequestURI().getPath().replaceFirst("^" + API, "");
		String method = exchange.getRequestMethod();
		if (method.equals("GET") && (path.equals("organizations.json") || path.equals("users.json"))) {
			page(exchange, path.substring(0, path.indexOf('.')));
		} else if (method.equals("GET") && path.equals("ticket_fields.json")) {
			StubServer.send(exchange, 200, "{\"ticket_fields\":" + seed.get("ticket_fields") + "}");
		} else if (method.equals("POST") && path.equals("tickets.json")) {
			JsonObject ticket = StubServer.json(exchange).getAsJsonObject("ticket");
			// Only an id is added to the posted ticket; Zendesk also fills in fields such as
			// status, created_at and url, which this stub leaves out.
			ticket.addProperty("id", counter.incrementAndGet());
			tickets.put(ticket.get("id").getAsString(), ticket);
			StubServer.send(exchange, 201, "{\"ticket\":" + ticket + "}");
		} else if (method.equals("PUT") && path.matches("tickets/\\d+\\.json") && tickets.containsKey(path.replaceAll("\\D", ""))) {
			JsonObject ticket = (JsonObject) tickets.get(path.replaceAll("\\D", ""));
			for (Map.Entry<String, JsonElement> field : StubServer.json(exchange).getAsJsonObject("ticket").entrySet()) {
				ticket.add(field.getKey(), field.getValue());
			}
			StubServer.send(exchange, 200, "{\"ticket\":" + ticket + "}");
		} else {
			StubServer.send(exchange, 404, "{\"error\":\"RecordNotFound\",\"description\":\"Not found\"}");
		}
	}

	/** One page of a seed list, with next_page null on the last page; a page past the last is empty. */
	private void page(HttpExchange exchange, String name) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		int page = query != null && query.startsWith("page=") ? Integer.parseInt(query.substring("page=".length())) : 1;
		JsonArray all = seed.getAsJsonArray(name);
		int from = (page - 1) * PAGE_SIZE;
		if (page < 1) {
			StubServer.send(exchange, 404, "{\"error\":\"RecordNotFound\",\"description\":\"Not found\"}");
			return;
		}
		JsonArray items = new JsonArray();
		for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
			items.add(all.get(i));
		}
		JsonObject reply = new JsonObject();
		reply.add(name, items);
		reply.add("next_page", from + PAGE_SIZE < all.size() ? new JsonPrimitive("http://127.0.0.1:" + exchange.getLocalAddress().getPort() + API + name + ".json?page=" + (page + 1)) : JsonNull.INSTANCE);
		StubServer.send(exchange, 200, StubServer.GSON.toJson(reply));
	}
}
