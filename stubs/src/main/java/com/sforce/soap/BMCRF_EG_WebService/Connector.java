package com.sforce.soap.BMCRF_EG_WebService;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

/**
 * Stand-in for the generated Connector of the Apex web service BMCRF_EG_WebService (the
 * generated client cannot be had): opens a SoapConnection to the config's service endpoint.
 */
public class Connector {

	/**
	 * A config without a service endpoint is passed on unchanged here, unlike force-wsc's
	 * generated Connector, which sets its default endpoint.
	 */
	public static SoapConnection newConnection(ConnectorConfig config) throws ConnectionException {
		return new SoapConnection(config);
	}
}
