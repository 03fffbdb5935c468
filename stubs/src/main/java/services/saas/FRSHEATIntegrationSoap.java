package services.saas;

import javax.jws.WebService;

/** Stand-in for the Ivanti (FRS HEAT) integration web service's SOAP port, with the operations IvantiIntegrator calls. */
@WebService(name = "FRSHEATIntegrationSoap", targetNamespace = "SaaS.Services")
public interface FRSHEATIntegrationSoap {

	FRSHEATIntegrationConnectionResponse connect(String userName, String password, String tenantId, String role);

	FRSHEATIntegrationCreateBOResponse createObject(String sessionKey, String tenantId, ObjectCommandData commandData);

	FRSHEATIntegrationUpdateBOResponse updateObject(String sessionKey, String tenantId, ObjectCommandData commandData);

	FRSHEATIntegrationSearchResponse search(String sessionKey, String tenantId, ObjectQueryDefinition query);
}
