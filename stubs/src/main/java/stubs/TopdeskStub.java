package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the TOPdesk REST API (tas/api) under /topdesk: answers the incident list look-ups,
 * the branches and the persons/operators/operatorgroups name look-ups from the seed topdesk.json,
 * creates incidents numbered "I yyMM nnn" from a counter, updates them by number, and checks Basic
 * credentials against the seed account.
 */
public class TopdeskStub implements HttpHandler {

	private static final String API = "/topdesk/tas/api/";
	private static final String BY_NUMBER = "incidents/number/";
	private final JsonObject seed = StubServer.seed("topdesk.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> incidents = StubServer.records("topdesk");

	public void handle(HttpExchange exchange) throws IOException {
		if (!StubServer.basicAuth(exchange, seed.get("user").getAsString(), seed.get("password").getAsString())) {
			StubServer.send(exchange, 401, "{\"message\":\"Unauthorized\"}");
			return;
		}
		String path = exchange.getRequestURI().getPath().replaceFirst("^" + API, "");
		String method = exchange.getRequestMethod();
		JsonObject lists = seed.getAsJsonObject("lists");
		JsonObject lookups = seed.getAsJsonObject("lookups");
		if (method.equals("GET") && path.endsWith("/lookup") && lookups.has(path.substring(0, path.indexOf('/')))) {
			String name = StubServer.form(exchange.getRequestURI().getRawQuery()).getOrDefault("name", "");
			JsonArray results = new JsonArray();
			for (JsonElement entry : lookups.getAsJsonArray(path.substring(0, path.indexOf('/')))) {
				if (entry.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) {
					results.add(entry);
				}
			}
			StubServer.send(exchange, 200, "{\"results\":" + results + "}");
		} else if (method.equals("GET") && lists.has(path)) {
			StubServer.send(exchange, 200, lists.get(path).toString());
		} else if (method.equals("POST") && path.equals("incidents")) {
			JsonObject incident = StubServer.json(exchange);
			// Only a number is added to the posted incident, taken from a counter that starts at
			// one for each stub instance; TOPdesk also gives each new incident an id and fills in
			// further fields, which this stub leaves out.
			incident.addProperty("number", "I " + new SimpleDateFormat("yyMM").format(new Date()) + " " + String.format("%03d", counter.incrementAndGet()));
			incidents.put(incident.get("number").getAsString(), incident);
			StubServer.send(exchange, 201, incident.toString());
		} else if (method.equals("PUT") && path.startsWith(BY_NUMBER) && incidents.containsKey(path.substring(BY_NUMBER.length()))) {
			JsonObject incident = (JsonObject) incidents.get(path.substring(BY_NUMBER.length()));
			for (Map.Entry<String, JsonElement> field : StubServer.json(exchange).entrySet()) {
				incident.add(field.getKey(), field.getValue());
			}
			StubServer.send(exchange, 200, incident.toString());
		} else {
			StubServer.send(exchange, 404, "{\"message\":\"Not found\"}");
		}
	}
}
