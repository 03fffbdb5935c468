package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type FRSHEATIntegrationUpdateBOResponse, with the members IvantiIntegrator calls. */
public class FRSHEATIntegrationUpdateBOResponse {

	private String status;
	private WebServiceBusinessObject obj;
	private String exceptionReason;

	public String getStatus() {
		return status;
	}

	public WebServiceBusinessObject getObj() {
		return obj;
	}

	public String getExceptionReason() {
		return exceptionReason;
	}
}
