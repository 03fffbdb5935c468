package com.sforce.soap.BMCRF_EG_WebService;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XmlObject;

import javax.xml.namespace.QName;

/**
 * Stand-in for the generated SoapConnection of the Apex web service BMCRF_EG_WebService: sends
 * each operation as a SOAP request, with the session id in a SessionHeader, to the config's
 * service endpoint through force-wsc, and reads the reply; a SOAP fault is thrown as force-wsc's
 * SoapFaultException, whose text holds the fault string (e.g. INVALID_SESSION_ID).
 */
public class SoapConnection {

	private static final String NAMESPACE = "http://soap.sforce.com/schemas/class/BMCRF_EG_WebService";
	private final ConnectorConfig config;
	private XmlObject sessionHeader;

	/**
	 * The config's session id is not sent until setSessionHeader is called, unlike force-wsc's
	 * generated connection, which takes it from the config.
	 */
	SoapConnection(ConnectorConfig config) {
		this.config = config;
	}

	public void setSessionHeader(String sessionId) {
		sessionHeader = new XmlObject(new QName(NAMESPACE, "SessionHeader"));
		sessionHeader.addField("sessionId", sessionId);
	}

	public void clearSessionHeader() {
		sessionHeader = null;
	}

	/** The session header is the only header this connection sends, so there is nothing more to clear. */
	public void clearExtraHeaders() {
	}

	public CreateIncidentResponse CreateIncident(String description, String priority, String source, String category) throws ConnectionException {
		return call("CreateIncident", CreateIncidentResponse.class, "description", description, "priority", priority, "source", source, "category", category);
	}

	public UpdateIncidentResponse UpdateIncident(String incidentId, String priority, String note) throws ConnectionException {
		return call("UpdateIncident", UpdateIncidentResponse.class, "incidentId", incidentId, "priority", priority, "note", note);
	}

	public ResolveIncidentResponse ResolveIncident(String incidentId, String resolution, String category, String source) throws ConnectionException {
		return call("ResolveIncident", ResolveIncidentResponse.class, "incidentId", incidentId, "resolution", resolution, "category", category, "source", source);
	}

	private <T extends XmlObject> T call(String operation, Class<T> response, String... fields) throws ConnectionException {
		XmlObject request = new XmlObject(new QName(NAMESPACE, operation));
		for (int i = 0; i < fields.length; i += 2) {
			request.addField(fields[i], fields[i + 1]);
		}
		com.sforce.ws.transport.SoapConnection connection = new com.sforce.ws.transport.SoapConnection(config.getServiceEndpoint(), NAMESPACE, new TypeMapper(), config);
		if (sessionHeader != null) {
			connection.addHeader(sessionHeader.getName(), sessionHeader);
		}
		return response.cast(connection.send("", request.getName(), request, new QName(NAMESPACE, operation + "Response"), response));
	}
}
