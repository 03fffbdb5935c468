package com.sforce.soap.BMCRF_EG_WebService;

import com.sforce.ws.bind.XmlObject;

/**
 * Stand-in for the reply of the Apex web service BMCRF_EG_WebService's incident operations,
 * read by force-wsc from the reply's IncidentId, ErrorMessage and Success elements.
 */
abstract class IncidentResponse extends XmlObject {

	public String getIncidentId() {
		return (String) getField("IncidentId");
	}

	public String getErrorMessage() {
		return (String) getField("ErrorMessage");
	}

	public String getSuccess() {
		return (String) getField("Success");
	}
}
