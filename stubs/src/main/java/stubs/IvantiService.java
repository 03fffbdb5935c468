package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.soap.SOAPFaultException;

import services.saas.FRSHEATIntegrationConnectionResponse;
import services.saas.FRSHEATIntegrationCreateBOResponse;
import services.saas.FRSHEATIntegrationSearchResponse;
import services.saas.FRSHEATIntegrationSoap;
import services.saas.FRSHEATIntegrationUpdateBOResponse;
import services.saas.ObjectCommandData;
import services.saas.ObjectQueryDefinition;

/**
 * Stand-in for the Ivanti (FRS HEAT) integration web service (FRSHEATIntegration) under /ivanti:
 * connect opens a session for the seed account of ivanti.json in its tenant and role, or answers a
 * SOAP fault with code TenantNotFound, AccessDenied or InvalidRole; search finds customers and CIs
 * in the seed directory; createObject stores an Incident# under a new RecId with an IncidentNumber
 * from a counter, and updateObject changes its fields. Calls with a session that connect did not
 * open for that tenant answer Status "Error".
 */
@WebService(serviceName = "FRSHEATIntegration", portName = "FRSHEATIntegrationSoap", targetNamespace = "SaaS.Services",
		endpointInterface = "services.saas.FRSHEATIntegrationSoap")
public class IvantiService implements FRSHEATIntegrationSoap {

	private static final String INCIDENT = "Incident#";
	private final JsonObject seed = StubServer.seed("ivanti.json");
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, Object> incidents = StubServer.records("ivanti");

	public FRSHEATIntegrationConnectionResponse connect(String userName, String password, String tenantId, String role) {
		String fault = !seed.get("tenantId").getAsString().equals(tenantId) ? "TenantNotFound"
				: !seed.get("user").getAsString().equals(userName) || !seed.get("password").getAsString().equals(password) ? "AccessDenied"
				: !seed.get("role").getAsString().equals(role) ? "InvalidRole" : null;
		if (fault != null) {
			try {
				throw new SOAPFaultException(SOAPFactory.newInstance().createFault(fault, new QName(fault)));
			} catch (SOAPException e) {
				throw new IllegalStateException(e);
			}
		}
		String sessionKey = UUID.randomUUID().toString();
		sessions.put(sessionKey, tenantId);
		return Soap.make(FRSHEATIntegrationConnectionResponse.class, "connectionStatus", "Success", "sessionKey", sessionKey);
	}

	public FRSHEATIntegrationCreateBOResponse createObject(String sessionKey, String tenantId, ObjectCommandData commandData) {
		JsonObject command = Soap.tree(commandData);
		String error = error(sessionKey, tenantId, command);
		if (error != null) {
			return Soap.make(FRSHEATIntegrationCreateBOResponse.class, "status", "Error", "exceptionReason", error);
		}
		int number = counter.incrementAndGet();
		JsonObject incident = new JsonObject();
		// RecIds come from the counter as 32 uppercase hex digits, so number 26 gives thirty zeros
		// and "1A". They run in order, unlike Ivanti's GUID-style RecIds.
		incident.addProperty("RecId", String.format("%032X", number));
		incident.addProperty("IncidentNumber", 10000 + number);
		incident.add("fields", new JsonObject());
		incident.add("links", command.has("linkToExistent") ? command.getAsJsonObject("linkToExistent").get("linkEntry") : new JsonArray());
		setFields(incident, command);
		incidents.put(incident.get("RecId").getAsString(), incident);
		return Soap.make(FRSHEATIntegrationCreateBOResponse.class, "status", "Success", "recId", incident.get("RecId"), "obj", businessObject(incident));
	}

	public FRSHEATIntegrationUpdateBOResponse updateObject(String sessionKey, String tenantId, ObjectCommandData commandData) {
		JsonObject command = Soap.tree(commandData);
		String error = error(sessionKey, tenantId, command);
		JsonObject incident = error == null && command.has("objectId") ? (JsonObject) incidents.get(command.get("objectId").getAsString()) : null;
		if (incident == null) {
			return Soap.make(FRSHEATIntegrationUpdateBOResponse.class, "status", "Error", "exceptionReason", error != null ? error : "No incident with RecId " + command.get("objectId"));
		}
		setFields(incident, command);
		return Soap.make(FRSHEATIntegrationUpdateBOResponse.class, "status", "Success", "obj", businessObject(incident));
	}

	public FRSHEATIntegrationSearchResponse search(String sessionKey, String tenantId, ObjectQueryDefinition query) {
		JsonObject definition = Soap.tree(query);
		if (error(sessionKey, tenantId, null) != null) {
			return Soap.make(FRSHEATIntegrationSearchResponse.class, "status", "Error");
		}
		List<Object> found = new ArrayList<>();
		JsonArray table = seed.getAsJsonObject("directory").getAsJsonArray(definition.getAsJsonObject("from").get("object").getAsString());
		for (JsonElement entry : table == null ? new JsonArray() : table) {
			boolean matches = true;
			for (JsonElement rule : definition.getAsJsonObject("where").getAsJsonArray("rule")) {
				// The rule's condition is ignored: a rule matches only when its value equals the
				// entry's field as a JSON value, so the string "5" does not match the number 5.
				// Ivanti applies the condition given in each rule.
				matches &= rule.getAsJsonObject().get("value").equals(entry.getAsJsonObject().get(rule.getAsJsonObject().get("field").getAsString()));
			}
			if (matches) {
				found.add(businessObject(entry.getAsJsonObject()));
			}
		}
		return Soap.make(FRSHEATIntegrationSearchResponse.class, "status", found.isEmpty() ? "NotFound" : "Success",
				"objList", Map.of("arrayOfWebServiceBusinessObject", List.of(Map.of("webServiceBusinessObject", found))));
	}

	/** Why a call with this session is refused, and for a command, one on anything but an incident; null when it is not. */
	private String error(String sessionKey, String tenantId, JsonObject command) {
		if (sessionKey == null || !sessions.getOrDefault(sessionKey, "").equals(tenantId)) {
			return "Invalid session key for tenant " + tenantId;
		} else if (command != null && !new JsonPrimitive(INCIDENT).equals(command.get("objectType"))) {
			return "Unknown business object " + command.get("objectType");
		}
		return null;
	}

	private static void setFields(JsonObject incident, JsonObject command) {
		for (JsonElement field : command.getAsJsonObject("fields").getAsJsonArray("objectCommandDataFieldValue")) {
			incident.getAsJsonObject("fields").add(field.getAsJsonObject().get("name").getAsString(), field.getAsJsonObject().get("value"));
		}
	}

	/** A WebServiceBusinessObject of a record: its RecId, and its IncidentNumber when it has one. */
	private static Map<String, Object> businessObject(JsonObject record) {
		// fieldValues hold at most IncidentNumber, whatever fields the query's select names, where
		// Ivanti returns the fields asked for.
		List<Object> values = record.has("IncidentNumber") ? List.of(Map.of("name", "IncidentNumber", "value", record.get("IncidentNumber"))) : List.of();
		return Map.of("recID", record.get("RecId"), "fieldValues", Map.of("webServiceFieldValue", values));
	}
}
