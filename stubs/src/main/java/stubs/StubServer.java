package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in server for the outside systems that the integrators talk to (ticketing systems, chat
 * webhooks, alerting services, SOAP services), which cannot be had here. It listens on 127.0.0.1
 * only, keeps every system's records in memory, prints one line per request and answers
 * GET /stub/&lt;system&gt; with that system's stored records as JSON.
 *
 * java -cp "target/classes:target/lib/*" stubs.StubServer [port]   (default 8089)
 */
public class StubServer {

	public static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

	private static final Map<String, Map<String, Object>> records = new ConcurrentHashMap<>();

	/** The stored records of a system, by id, in the order they were made. */
	public static Map<String, Object> records(String system) {
		return records.computeIfAbsent(system, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		context(server, "/stub", exchange -> {
			String system = exchange.getRequestURI().getPath().substring("/stub/".length());
			send(exchange, 200, GSON.toJson(records(system)));
		});
		context(server, "/jira", new JiraStub());
		context(server, "/remedyforce", new RemedyforceStub());
		context(server, "/pagerduty", new PagerDutyStub());
		context(server, "/opsgenie", new OpsGenieStub());
		context(server, "/victorops", new VictorOpsStub());
		context(server, "/moogsoft", new MoogsoftStub());
		context(server, "/servicenow", new ServiceNowStub());
		context(server, "/slack", new WebhookStub("slack", 200, "ok"));
		context(server, "/slack/api/files.upload", new SlackUploadStub());
		context(server, "/teams", new WebhookStub("teams", 200, "1"));
		context(server, "/hipchat", new WebhookStub("hipchat", 204, null));
		context(server, "/final/rest/timelineMeasuresGraph", new ManagerGraphStub());
		context(server, "/remedy", new RemedyStub());
		context(server, "/sdpapi", new ServiceDeskPlusStub());
		context(server, "/sfcase", new SfCaseStub());
		context(server, "/zendesk", new ZendeskStub());
		context(server, "/topdesk", new TopdeskStub());
		context(server, "/freshservice", new FreshServiceStub());
		context(server, "/otrs", new OtrsStub());
		context(server, "/connectwise", new ConnectwiseStub());
		context(server, "/webhook", new CustomWebhookStub());
		Soap.publish(server, "/atf", new AtfService());
		Soap.publish(server, "/ivanti", new IvantiService());
		Soap.publish(server, "/sapphire", new SapphireService());
		server.start();
		return server;
	}

	/** Creates a context for the path prefix whose requests are printed, one line each. */
	public static HttpContext context(HttpServer server, String path, HttpHandler handler) {
		HttpContext context = server.createContext(path, handler);
		logRequests(context);
		return context;
	}

	public static void logRequests(HttpContext context) {
		context.getFilters().add(new Filter() {
			public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
				System.out.println("stub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
				try {
					chain.doFilter(exchange);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(exchange, 500, "{\"error\":\"" + e + "\"}");
				}
			}

			public String description() {
				return "prints each request";
			}
		});
	}

	public static String body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static JsonObject json(HttpExchange exchange) throws IOException {
		return GSON.fromJson(body(exchange), JsonObject.class);
	}

	public static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0 && !exchange.getResponseHeaders().containsKey("Content-Type")) {
			exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The fields of a form-encoded text (a request body or a query); a field without '=' is "". */
	public static Map<String, String> form(String encoded) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			int index = pair.indexOf('=');
			fields.put(URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), StandardCharsets.UTF_8),
					index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** True when the request carries Basic credentials for user and password. */
	public static boolean basicAuth(HttpExchange exchange, String user, String password) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String expected = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return header != null && header.trim().equals("Basic " + expected);
	}

	/** A seed file of stubs/src/main/resources/stubs as JSON. */
	public static JsonObject seed(String name) {
		try (InputStream in = StubServer.class.getResourceAsStream(name)) {
			return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read seed " + name, e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("StubServer listening on http://127.0.0.1:" + port);
	}
}
