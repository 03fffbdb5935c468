package com.tkd.sims.servicedesk;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/** Stand-in for the Sapphire IMS service desk web service client: its port SapphireSDPort, built from the service's WSDL. */
public class SapphireSD_Service extends Service {

	public SapphireSD_Service(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	public SapphireSD getSapphireSDPort() {
		return getPort(new QName(getServiceName().getNamespaceURI(), "SapphireSDPort"), SapphireSD.class);
	}
}
