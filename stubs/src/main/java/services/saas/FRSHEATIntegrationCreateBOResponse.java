package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type FRSHEATIntegrationCreateBOResponse, with the members IvantiIntegrator calls. */
public class FRSHEATIntegrationCreateBOResponse {

	private String status;
	private WebServiceBusinessObject obj;
	private String recId;
	private String exceptionReason;

	public String getStatus() {
		return status;
	}

	public WebServiceBusinessObject getObj() {
		return obj;
	}

	public String getRecId() {
		return recId;
	}

	public String getExceptionReason() {
		return exceptionReason;
	}
}
