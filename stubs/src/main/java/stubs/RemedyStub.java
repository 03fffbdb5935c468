package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the BMC Remedy AR System REST API under /remedy: api/jwt/login issues a token for
 * the seed account (remedy.json) that later calls must carry as "AR-JWT &lt;token&gt;"; templates
 * are looked up by name from the seed (HPD:Template); incidents are created with a Request ID and
 * an Incident Number from a counter (HPD:IncidentInterface_Create), found by 'Incident Number'
 * and modified by Request ID (HPD:IncidentInterface), and get work-log entries (HPD:WorkLog).
 */
public class RemedyStub implements HttpHandler {

	private static final String ENTRY = "/remedy/api/arsys/v1/entry/";
	private static final Pattern INCIDENT_QUERY = Pattern.compile("'Incident Number'=\"(.*)\"");
	private final JsonObject seed = StubServer.seed("remedy.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Object> incidents = StubServer.records("remedy");

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/remedy/api/jwt/login") && method.equals("POST")) {
			Map<String, String> form = StubServer.form(StubServer.body(exchange));
			if (!seed.get("user").getAsString().equals(form.get("username")) || !seed.get("password").getAsString().equals(form.get("password"))) {
				StubServer.send(exchange, 401, "ERROR (623): Authentication failed; " + form.get("username"));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			StubServer.send(exchange, 200, token);
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("AR-JWT ") || !tokens.contains(auth.substring("AR-JWT ".length()))) {
			StubServer.send(exchange, 401, error("Authentication failed"));
			return;
		}
		String form = path.startsWith(ENTRY) ? path.substring(ENTRY.length()) : "";
		// AR System reads the segment after the form name as an entry's Request ID. Here it is
		// read as a template name and looked up in the seed templates.
		if (form.startsWith("HPD:Template/") && method.equals("GET")) {
			String name = form.substring("HPD:Template/".length());
			JsonElement instanceId = seed.getAsJsonObject("templates").get(name);
			if (instanceId == null) {
				StubServer.send(exchange, 404, error("No template named " + name));
				return;
			}
			JsonObject values = new JsonObject();
			values.addProperty("Template Name", name);
			values.add("InstanceId", instanceId);
			StubServer.send(exchange, 200, StubServer.GSON.toJson(wrap(values)));
		} else if (form.equals("HPD:IncidentInterface_Create") && method.equals("POST")) {
			JsonObject incident = StubServer.json(exchange).getAsJsonObject("values");
			int n = counter.incrementAndGet();
			incident.addProperty("Request ID", String.format("%015d", n));
			incident.addProperty("Incident Number", String.format("INC%012d", n));
			incident.add("WorkLog", new JsonArray());
			incidents.put(incident.get("Incident Number").getAsString(), incident);
			JsonObject values = new JsonObject();
			values.add("Request ID", incident.get("Request ID"));
			values.add("Incident Number", incident.get("Incident Number"));
			values.add("SRID", JsonNull.INSTANCE);
			// The reply is always 201 with the ids in the body and no Location header. AR System
			// sends the new entry's URL in Location and returns values only for fields named in
			// the fields query parameter.
			StubServer.send(exchange, 201, StubServer.GSON.toJson(wrap(values)));
		} else if (form.equals("HPD:IncidentInterface") && method.equals("GET")) {
			// Only a q of exactly 'Incident Number'="..." selects an incident, and any other
			// qualification yields empty entries. AR System evaluates its full qualification
			// syntax.
			Matcher query = INCIDENT_QUERY.matcher(String.valueOf(StubServer.form(exchange.getRequestURI().getRawQuery()).get("q")));
			JsonObject incident = query.matches() ? (JsonObject) incidents.get(query.group(1)) : null;
			JsonArray entries = new JsonArray();
			if (incident != null) {
				JsonObject values = new JsonObject();
				// These four fields come back whatever the fields parameter asks, where AR System
				// returns every field unless fields limits them.
				for (String field : new String[] { "Request ID", "Incident Number", "Status", "Assignee" }) {
					values.add(field, incident.has(field) ? incident.get(field) : JsonNull.INSTANCE);
				}
				entries.add(wrap(values));
			}
			JsonObject reply = new JsonObject();
			reply.add("entries", entries);
			StubServer.send(exchange, 200, StubServer.GSON.toJson(reply));
		} else if (form.startsWith("HPD:IncidentInterface/") && method.equals("PUT")) {
			String requestId = form.substring("HPD:IncidentInterface/".length());
			JsonObject incident = byRequestId(requestId);
			if (incident == null) {
				StubServer.send(exchange, 404, error("No incident with Request ID " + requestId));
				return;
			}
			for (Map.Entry<String, JsonElement> field : StubServer.json(exchange).getAsJsonObject("values").entrySet()) {
				incident.add(field.getKey(), field.getValue());
			}
			StubServer.send(exchange, 204, null);
		} else if (form.equals("HPD:WorkLog") && method.equals("POST")) {
			JsonObject entry = StubServer.json(exchange).getAsJsonObject("values");
			JsonObject incident = entry.has("Incident Number") ? (JsonObject) incidents.get(entry.get("Incident Number").getAsString()) : null;
			if (incident == null) {
				StubServer.send(exchange, 400, error("The work log entry names no existing Incident Number"));
				return;
			}
			incident.getAsJsonArray("WorkLog").add(entry);
			StubServer.send(exchange, 201, null);
		} else {
			StubServer.send(exchange, 404, error("No such form or method: " + method + " " + path));
		}
	}

	private JsonObject byRequestId(String requestId) {
		synchronized (incidents) {
			for (Object incident : incidents.values()) {
				if (((JsonObject) incident).get("Request ID").getAsString().equals(requestId)) {
					return (JsonObject) incident;
				}
			}
		}
		return null;
	}

	private static JsonObject wrap(JsonObject values) {
		JsonObject entry = new JsonObject();
		entry.add("values", values);
		return entry;
	}

	private static String error(String text) {
		return "[{\"messageType\":\"ERROR\",\"messageText\":\"" + text + "\"}]";
	}
}
