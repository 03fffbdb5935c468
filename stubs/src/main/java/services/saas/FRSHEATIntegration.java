package services.saas;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/** Stand-in for the Ivanti (FRS HEAT) integration web service client: its port FRSHEATIntegrationSoap, built from the service's WSDL. */
public class FRSHEATIntegration extends Service {

	public FRSHEATIntegration(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	public FRSHEATIntegrationSoap getFRSHEATIntegrationSoap() {
		return getPort(new QName(getServiceName().getNamespaceURI(), "FRSHEATIntegrationSoap"), FRSHEATIntegrationSoap.class);
	}
}
