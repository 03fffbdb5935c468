package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the ServiceDesk Plus request API at /sdpapi/request/ (the server root, as the
 * helper's url is scheme://host:port): ADD_REQUEST stores the fields of the INPUT_DATA XML under a
 * work order id from a counter, EDIT_REQUEST and CLOSE_REQUEST on /sdpapi/request/&lt;id&gt; change
 * the stored request. TECHNICIAN_KEY must be the seed key (servicedeskplus.json). Replies are
 * multi-line XML with a &lt;status&gt; line and, for a new request, a &lt;workorderid&gt; line.
 */
public class ServiceDeskPlusStub implements HttpHandler {

	private static final String REQUEST = "/sdpapi/request/";
	private final JsonObject seed = StubServer.seed("servicedeskplus.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> requests = StubServer.records("servicedeskplus");

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = StubServer.form(StubServer.body(exchange));
		String operation = form.get("OPERATION_NAME");
		String id = path.startsWith(REQUEST) ? path.substring(REQUEST.length()) : null;
		JsonObject request = id == null ? null : (JsonObject) requests.get(id);
		if (!seed.get("apiKey").getAsString().equals(form.get("TECHNICIAN_KEY"))) {
			reply(exchange, 401, operation, "Failed", "Invalid TECHNICIAN_KEY", null);
		} else if ("ADD_REQUEST".equals(operation) && "".equals(id)) {
			request = fields(form.get("INPUT_DATA"));
			id = String.valueOf(counter.incrementAndGet());
			request.addProperty("workorderid", id);
			requests.put(id, request);
			reply(exchange, 200, operation, "Success", "Request added successfully", id);
		} else if (request != null && ("EDIT_REQUEST".equals(operation) || "CLOSE_REQUEST".equals(operation))) {
			for (Map.Entry<String, JsonElement> field : fields(form.get("INPUT_DATA")).entrySet()) {
				request.add(field.getKey(), field.getValue());
			}
			if ("CLOSE_REQUEST".equals(operation)) {
				request.addProperty("status", "Closed");
			}
			reply(exchange, 200, operation, "Success", "Request " + id + ("CLOSE_REQUEST".equals(operation) ? " closed" : " edited") + " successfully", null);
		} else {
			// Any other operation, GET_REQUEST and DELETE_REQUEST among them, ends here with 404,
			// although ServiceDesk Plus serves those operations.
			reply(exchange, 404, operation, "Failed", "No request " + id + " for " + operation, null);
		}
	}

	/** The leaf elements of the INPUT_DATA XML, by tag name. */
	private static JsonObject fields(String xml) {
		JsonObject fields = new JsonObject();
		try {
			NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				if (element.getElementsByTagName("*").getLength() == 0) {
					fields.addProperty(element.getTagName(), element.getTextContent());
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("INPUT_DATA is not XML: " + xml, e);
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, int code, String operation, String status, String message, String workOrderId) throws IOException {
		String details = workOrderId == null ? "" : "      <Details>\n        <workorderid>" + workOrderId + "</workorderid>\n      </Details>\n";
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		StubServer.send(exchange, code, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<API version=\"1.0\">\n  <response>\n"
				+ "    <operation name=\"" + operation + "\">\n      <result>\n        <status>" + status + "</status>\n"
				+ "        <message>" + message + "</message>\n      </result>\n" + details + "    </operation>\n  </response>\n</API>\n");
	}
}
