package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Salesforce with BMC Remedyforce under /remedyforce: the partner SOAP API's login
 * and getUserInfo at services/Soap/u/&lt;version&gt; (account and user from the seed
 * remedyforce.json; a session per login, valid for sessionSeconds) and the Apex web service
 * at services/Soap/class/BMCRF_EG_WebService, whose CreateIncident, UpdateIncident and
 * ResolveIncident work on incidents kept in memory. Requests may be gzip-encoded; an unknown or
 * expired session answers a fault holding INVALID_SESSION_ID.
 */
public class RemedyforceStub implements HttpHandler {

	private static final String PARTNER = "/remedyforce/services/Soap/u/";
	private static final String SERVICE = "/remedyforce/services/Soap/class/BMCRF_EG_WebService";
	private final JsonObject seed = StubServer.seed("remedyforce.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, Object> incidents = StubServer.records("remedyforce");
	private final Map<String, Object> sessions = StubServer.records("remedyforce-sessions");

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Element operation = operation(exchange);
		String name = operation.getLocalName();
		if (path.startsWith(PARTNER) && name.equals("login")) {
			login(exchange, path, operation);
			return;
		}
		// The sessionId is taken from the first sessionId element anywhere in the envelope, not
		// only from the SessionHeader that Salesforce reads.
		JsonObject session = (JsonObject) sessions.get(text(operation.getOwnerDocument().getDocumentElement(), "sessionId"));
		// The expiry is fixed at login and is never extended by later calls. A Salesforce
		// session's timeout runs from the last activity.
		if (session == null || session.get("expires").getAsLong() < System.currentTimeMillis()) {
			fault(exchange, "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
		} else if (path.startsWith(PARTNER) && name.equals("getUserInfo")) {
			reply(exchange, operation.getNamespaceURI(), "getUserInfoResponse", "<result>" + elements(seed.getAsJsonObject("userInfo")) + "</result>");
		} else if (path.equals(SERVICE) && name.matches("(Create|Update|Resolve)Incident")) {
			JsonObject incident = name.equals("CreateIncident") ? new JsonObject() : (JsonObject) incidents.get(text(operation, "incidentId"));
			if (incident == null) {
				reply(exchange, operation.getNamespaceURI(), name + "Response", result(text(operation, "incidentId"), "No incident with that id", false));
				return;
			}
			if (name.equals("CreateIncident")) {
				incident.addProperty("incidentId", "INC-" + counter.incrementAndGet());
				incidents.put(incident.get("incidentId").getAsString(), incident);
			}
			for (Node child = operation.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					incident.addProperty(child.getLocalName(), child.getTextContent());
				}
			}
			incident.addProperty("status", name.equals("ResolveIncident") ? "Resolved" : "Open");
			reply(exchange, operation.getNamespaceURI(), name + "Response", result(incident.get("incidentId").getAsString(), "", true));
		} else {
			fault(exchange, "INVALID_OPERATION", "No operation " + name + " at " + path);
		}
	}

	private void login(HttpExchange exchange, String path, Element operation) throws IOException {
		if (!seed.get("user").getAsString().equals(text(operation, "username")) || !seed.get("password").getAsString().equals(text(operation, "password"))) {
			fault(exchange, "INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
			return;
		}
		String sessionId = UUID.randomUUID().toString();
		JsonObject session = new JsonObject();
		session.addProperty("user", text(operation, "username"));
		session.addProperty("expires", System.currentTimeMillis() + seed.get("sessionSeconds").getAsLong() * 1000);
		sessions.put(sessionId, session);
		JsonObject user = seed.getAsJsonObject("userInfo");
		String serverUrl = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + path + "/" + user.get("organizationId").getAsString();
		reply(exchange, operation.getNamespaceURI(), "loginResponse", "<result><serverUrl>" + serverUrl + "</serverUrl><sessionId>" + sessionId
				+ "</sessionId><userId>" + user.get("userId").getAsString() + "</userId></result>");
	}

	/** The first element of the SOAP body, read from a plain or gzip-encoded request. */
	private static Element operation(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			byte[] bytes = in.readAllBytes();
			InputStream body = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
					? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node child = factory.newDocumentBuilder().parse(body).getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
			while (!(child instanceof Element)) {
				child = child.getNextSibling();
			}
			return (Element) child;
		} catch (Exception e) {
			throw new IOException("Not a SOAP request", e);
		}
	}

	private static String text(Element parent, String name) {
		NodeList found = parent.getElementsByTagNameNS("*", name);
		return found.getLength() == 0 ? null : found.item(0).getTextContent();
	}

	private static String elements(JsonObject values) {
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, JsonElement> value : values.entrySet()) {
			xml.append("<").append(value.getKey()).append(">").append(escape(value.getValue().getAsString())).append("</").append(value.getKey()).append(">");
		}
		return xml.toString();
	}

	private static String result(String incidentId, String errorMessage, boolean success) {
		JsonObject result = new JsonObject();
		result.addProperty("IncidentId", incidentId);
		result.addProperty("ErrorMessage", errorMessage);
		result.addProperty("Success", String.valueOf(success));
		return elements(result);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, String namespace, String element, String content) throws IOException {
		envelope(exchange, 200, "<" + element + " xmlns=\"" + namespace + "\">" + content + "</" + element + ">");
	}

	private static void fault(HttpExchange exchange, String code, String message) throws IOException {
		// Salesforce faults also carry a detail element with the exception code and message. This
		// one has only faultcode and faultstring.
		envelope(exchange, 500, "<soapenv:Fault xmlns:sf=\"urn:fault.partner.soap.sforce.com\"><faultcode>sf:" + code + "</faultcode><faultstring>" + code + ": "
				+ escape(message) + "</faultstring></soapenv:Fault>");
	}

	private static void envelope(HttpExchange exchange, int status, String body) throws IOException {
		// Responses are never gzip-compressed here, even when the request sends Accept-Encoding:
		// gzip, which Salesforce honours.
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		StubServer.send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>");
	}
}
