package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type FRSHEATIntegrationConnectionResponse, with the members IvantiIntegrator calls. */
public class FRSHEATIntegrationConnectionResponse {

	private String connectionStatus;
	private String sessionKey;
	private String exceptionReason;

	public String getConnectionStatus() {
		return connectionStatus;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getExceptionReason() {
		return exceptionReason;
	}
}
