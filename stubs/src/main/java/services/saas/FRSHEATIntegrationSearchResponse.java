package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type FRSHEATIntegrationSearchResponse, with the members IvantiIntegrator calls. */
public class FRSHEATIntegrationSearchResponse {

	private String status;
	private ArrayOfArrayOfWebServiceBusinessObject objList;

	public String getStatus() {
		return status;
	}

	public ArrayOfArrayOfWebServiceBusinessObject getObjList() {
		return objList;
	}
}
