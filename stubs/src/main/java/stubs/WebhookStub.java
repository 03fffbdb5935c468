package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the incoming webhooks of the chat services (Slack, Microsoft Teams, HipChat rooms)
 * under /&lt;system&gt;: a POST to a hook of the seed &lt;system&gt;.json stores the JSON message it
 * carries under an id from a counter and gets the service's success answer. A hook with a token
 * in the seed also needs it as the auth_token query parameter (401 otherwise); an unknown hook
 * gets 404 "No service".
 */
public class WebhookStub implements HttpHandler {

	private final String system;
	private final int status;
	private final String reply;
	private final JsonObject hooks;
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> messages;

	public WebhookStub(String system, int status, String reply) {
		this.system = system;
		this.status = status;
		this.reply = reply;
		this.hooks = StubServer.seed(system + ".json").getAsJsonObject("hooks");
		this.messages = StubServer.records(system);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String hook = exchange.getRequestURI().getPath().substring(system.length() + 2);
		String query = exchange.getRequestURI().getQuery();
		if (!exchange.getRequestMethod().equals("POST") || !hooks.has(hook)) {
			StubServer.send(exchange, 404, "No service");
		} else if (!hooks.get(hook).getAsString().isEmpty() && !("auth_token=" + hooks.get(hook).getAsString()).equals(query)) {
			StubServer.send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid OAuth session\"}}");
		} else {
			messages.put(String.valueOf(counter.incrementAndGet()), StubServer.json(exchange));
			StubServer.send(exchange, status, reply);
		}
	}
}
