package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Salesforce REST API as SFIntegrator uses it for Cases, under /sfcase:
 * services/oauth2/token issues a bearer token for the seed connected app and user (sfcase.json,
 * password grant); services/data/v50.0/sobjects/Case creates a Case under an id from a counter and
 * PATCH on .../Case/&lt;id&gt; changes its fields. The Case calls need "Bearer &lt;token&gt;".
 */
public class SfCaseStub implements HttpHandler {

	private static final String CASE = "/sfcase/services/data/v50.0/sobjects/Case";
	private final JsonObject seed = StubServer.seed("sfcase.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Object> cases = StubServer.records("sfcase");

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/sfcase/services/oauth2/token") && method.equals("POST")) {
			Map<String, String> form = StubServer.form(StubServer.body(exchange));
			if (!"password".equals(form.get("grant_type")) || !seed.get("consumer_key").getAsString().equals(form.get("client_id"))
					|| !seed.get("consumer_secret").getAsString().equals(form.get("client_secret"))
					|| !seed.get("user").getAsString().equals(form.get("username")) || !seed.get("password").getAsString().equals(form.get("password"))) {
				StubServer.send(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			// Salesforce's token reply also carries instance_url and further fields that this stub
			// leaves out, and the tokens issued here never expire.
			StubServer.send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"issued_at\":\"" + System.currentTimeMillis() + "\"}");
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring("Bearer ".length()))) {
			StubServer.send(exchange, 401, "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]");
			return;
		}
		if (path.equals(CASE) && method.equals("POST")) {
			JsonObject sfCase = StubServer.json(exchange);
			// Ids are "500" plus fifteen decimal digits, e.g. 500000000000000000001 for the first
			// Case, whereas real Salesforce ids may contain letters as well as digits.
			String id = String.format("500%015d", counter.incrementAndGet());
			sfCase.addProperty("Id", id);
			cases.put(id, sfCase);
			StubServer.send(exchange, 201, "{\"id\":\"" + id + "\",\"success\":true,\"errors\":[]}");
			return;
		}
		JsonObject sfCase = path.startsWith(CASE + "/") ? (JsonObject) cases.get(path.substring(CASE.length() + 1)) : null;
		if (sfCase == null) {
			StubServer.send(exchange, 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
		} else if (method.equals("PATCH")) {
			for (Map.Entry<String, JsonElement> field : StubServer.json(exchange).entrySet()) {
				sfCase.add(field.getKey(), field.getValue());
			}
			StubServer.send(exchange, 204, null);
		} else {
			StubServer.send(exchange, 405, "[{\"errorCode\":\"METHOD_NOT_ALLOWED\",\"message\":\"HTTP Method '" + method + "' not allowed\"}]");
		}
	}
}
