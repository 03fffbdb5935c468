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
 * Stand-in for the JIRA REST API (rest/api/latest) under /jira: creates issues with keys from a
 * counter, updates their fields, lists and performs transitions (from the seed jira.json), and
 * checks Basic credentials against the seed account.
 */
public class JiraStub implements HttpHandler {

	private static final String ISSUE = "/jira/rest/api/latest/issue";
	private final JsonObject seed = StubServer.seed("jira.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> issues = StubServer.records("jira");

	public void handle(HttpExchange exchange) throws IOException {
		if (!StubServer.basicAuth(exchange, seed.get("user").getAsString(), seed.get("password").getAsString())) {
			StubServer.send(exchange, 401, "{\"errorMessages\":[\"Unauthorized\"]}");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals(ISSUE) && method.equals("POST")) {
			JsonObject fields = StubServer.json(exchange).getAsJsonObject("fields");
			String key = fields.getAsJsonObject("project").get("key").getAsString() + "-" + counter.incrementAndGet();
			JsonObject issue = new JsonObject();
			issue.addProperty("key", key);
			issue.addProperty("status", "Open");
			issue.add("fields", fields);
			issues.put(key, issue);
			// self is a path on this stub, not an absolute URL as Jira gives.
			StubServer.send(exchange, 201, "{\"id\":\"" + (10000 + counter.get()) + "\",\"key\":\"" + key + "\",\"self\":\"" + ISSUE + "/" + key + "\"}");
			return;
		}
		String[] parts = path.substring(Math.min(path.length(), ISSUE.length() + 1)).split("/");
		JsonObject issue = path.startsWith(ISSUE + "/") ? (JsonObject) issues.get(parts[0]) : null;
		if (issue == null) {
			StubServer.send(exchange, 404, "{\"errorMessages\":[\"Issue Does Not Exist\"],\"errors\":{}}");
		} else if (parts.length == 1 && method.equals("PUT")) {
			JsonObject fields = StubServer.json(exchange).getAsJsonObject("fields");
			for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
				issue.getAsJsonObject("fields").add(field.getKey(), field.getValue());
			}
			StubServer.send(exchange, 204, null);
		} else if (parts.length == 2 && parts[1].equals("transitions") && method.equals("GET")) {
			// Every issue gets the same seed transitions whatever its status, where Jira lists
			// only those open from the issue's current status.
			StubServer.send(exchange, 200, "{\"transitions\":" + seed.getAsJsonArray("transitions") + "}");
		} else if (parts.length == 2 && parts[1].equals("transitions") && method.equals("POST")) {
			JsonObject request = StubServer.json(exchange);
			String id = request.getAsJsonObject("transition").get("id").getAsString();
			JsonObject transition = find(seed.getAsJsonArray("transitions"), id);
			if (transition == null) {
				StubServer.send(exchange, 400, "{\"errorMessages\":[\"Transition id '" + id + "' is not valid for this issue.\"],\"errors\":{}}");
				return;
			}
			// The status takes the transition's own name, where Jira moves the issue to the
			// transition's target status, whose name can differ.
			issue.addProperty("status", transition.get("name").getAsString());
			if (request.has("fields") && request.getAsJsonObject("fields").has("resolution")) {
				issue.getAsJsonObject("fields").add("resolution", request.getAsJsonObject("fields").get("resolution"));
			}
			StubServer.send(exchange, 204, null);
		} else {
			StubServer.send(exchange, 405, "{\"errorMessages\":[\"Method Not Allowed\"]}");
		}
	}

	private static JsonObject find(JsonArray transitions, String id) {
		for (JsonElement transition : transitions) {
			if (transition.getAsJsonObject().get("id").getAsString().equals(id)) {
				return transition.getAsJsonObject();
			}
		}
		return null;
	}
}
