/*
 * Unlike a real ServiceNow instance, which answers 401 to a call with no credentials, this stub
 * lets such calls through as "guest". Incidents and attachments also draw their sys_ids from one
 * shared counter, so an incident created after an upload skips a number, e.g. INC0000001, then an
 * upload, then INC0000003.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a ServiceNow instance under /servicenow: issues OAuth tokens (oauth_token.do) for
 * the seed account and client of servicenow.json, creates and updates incidents in the incident
 * table (sys_id and number from a counter), stores uploaded attachments against their incident,
 * and keeps the events of event management (api/global/em/jsonv2) by message_key. Calls without
 * credentials are accepted; a Bearer token must be one it issued, Basic credentials the seed's.
 * Incidents are listed by GET /stub/servicenow, events by GET /stub/snowitom.
 */
public class ServiceNowStub implements HttpHandler {

	private static final String TABLE = "/servicenow/api/now/table/incident";
	private final JsonObject seed = StubServer.seed("servicenow.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, Object> incidents = StubServer.records("servicenow");
	private final Map<String, Object> events = StubServer.records("snowitom");

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/servicenow/oauth_token.do") && method.equals("POST")) {
			token(exchange);
			return;
		}
		String caller = caller(exchange);
		if (caller == null) {
			StubServer.send(exchange, 401, "{\"error\":{\"message\":\"User Not Authenticated\",\"detail\":\"Required to provide Auth information\"},\"status\":\"failure\"}");
		} else if (path.equals(TABLE) && method.equals("POST")) {
			JsonObject incident = StubServer.json(exchange);
			int n = counter.incrementAndGet();
			incident.addProperty("sys_id", String.format("%032x", n));
			incident.addProperty("number", String.format("INC%07d", n));
			incident.addProperty("sys_created_by", caller);
			incidents.put(incident.get("sys_id").getAsString(), incident);
			StubServer.send(exchange, 201, result(incident));
		} else if (path.startsWith(TABLE + "/") && method.equals("PUT")) {
			JsonObject incident = (JsonObject) incidents.get(path.substring(TABLE.length() + 1));
			if (incident == null) {
				StubServer.send(exchange, 404, "{\"error\":{\"message\":\"No Record found\",\"detail\":\"Record doesn't exist or ACL restricts the record retrieval\"},\"status\":\"failure\"}");
				return;
			}
			for (Map.Entry<String, JsonElement> field : StubServer.json(exchange).entrySet()) {
				incident.add(field.getKey(), field.getValue());
			}
			StubServer.send(exchange, 200, result(incident));
		} else if (path.equals("/servicenow/api/now/attachment/upload") && method.equals("POST")) {
			upload(exchange);
		} else if (path.equals("/servicenow/api/global/em/jsonv2") && method.equals("POST")) {
			JsonArray records = StubServer.json(exchange).getAsJsonArray("records");
			for (JsonElement record : records) {
				String key = record.getAsJsonObject().get("message_key").getAsString();
				JsonObject event = (JsonObject) events.computeIfAbsent(key, k -> new JsonObject());
				for (Map.Entry<String, JsonElement> field : record.getAsJsonObject().entrySet()) {
					event.add(field.getKey(), field.getValue());
				}
			}
			StubServer.send(exchange, 200, "{\"result\":{\"Default Bulk Endpoint\":\"" + records.size() + " events were inserted\"}}");
		} else {
			StubServer.send(exchange, 400, "{\"error\":{\"message\":\"Invalid request\",\"detail\":\"" + method + " " + path + "\"},\"status\":\"failure\"}");
		}
	}

	/** The user behind the request's credentials: "guest" without any, null when they are wrong. */
	private String caller(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String user = seed.get("username").getAsString();
		if (header == null) {
			return "guest";
		} else if (header.startsWith("Bearer ")) {
			return tokens.get(header.substring("Bearer ".length()).trim());
		}
		return StubServer.basicAuth(exchange, user, seed.get("password").getAsString()) ? user : null;
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = StubServer.form(StubServer.body(exchange));
		boolean valid = "password".equals(form.get("grant_type"));
		for (String key : new String[] { "client_id", "client_secret", "username", "password" }) {
			valid &= seed.get(key).getAsString().equals(form.get(key));
		}
		if (!valid) {
			StubServer.send(exchange, 401, "{\"error_description\":\"access_denied\",\"error\":\"server_error\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, form.get("username"));
		// The token never expires here despite expires_in 1800, because nothing removes it from
		// tokens; a real ServiceNow OAuth token stops working once that time has passed.
		StubServer.send(exchange, 200, "{\"access_token\":\"" + token + "\",\"scope\":\"useraccount\",\"token_type\":\"Bearer\",\"expires_in\":1800}");
	}

	/** Reads the multipart form (table_sys_id, table_name, file) and adds the file to the incident's attachments. */
	private void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		JsonObject attachment = new JsonObject();
		for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + "boundary=".length()))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4, part.length() - 2);
			String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\"")) {
				attachment.addProperty("file_name", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
				attachment.addProperty("content_type", headers.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1"));
				// Only the file's name, type and size are kept, not its content, unlike
				// ServiceNow, which stores the attachment so it can be downloaded again.
				attachment.addProperty("size_bytes", String.valueOf(content.length()));
			} else {
				attachment.addProperty(name, content);
			}
		}
		JsonObject incident = attachment.has("table_sys_id") ? (JsonObject) incidents.get(attachment.get("table_sys_id").getAsString()) : null;
		if (incident == null || !attachment.has("file_name") || !"incident".equals(attachment.get("table_name").getAsString())) {
			StubServer.send(exchange, 400, "{\"error\":{\"message\":\"Invalid table or table_sys_id\",\"detail\":\"\"},\"status\":\"failure\"}");
			return;
		}
		attachment.addProperty("sys_id", String.format("%032x", counter.incrementAndGet()));
		if (!incident.has("attachments")) {
			incident.add("attachments", new JsonArray());
		}
		incident.getAsJsonArray("attachments").add(attachment);
		StubServer.send(exchange, 201, result(attachment));
	}

	private static String result(JsonObject record) {
		JsonObject result = new JsonObject();
		result.add("result", record);
		return result.toString();
	}
}
