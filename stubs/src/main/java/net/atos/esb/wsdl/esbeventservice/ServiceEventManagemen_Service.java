package net.atos.esb.wsdl.esbeventservice;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/** Stand-in for the ATF ESB event service client: its port EndpointSOAP11, as ATFIntegrator builds it from the local event.wsdl. */
public class ServiceEventManagemen_Service extends Service {

	public ServiceEventManagemen_Service(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	public ServiceEventManagemen getEndpointSOAP11() {
		return getPort(new QName(getServiceName().getNamespaceURI(), "EndpointSOAP11"), ServiceEventManagemen.class);
	}
}
