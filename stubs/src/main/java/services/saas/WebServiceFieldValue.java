package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type WebServiceFieldValue, with the members IvantiIntegrator calls. */
public class WebServiceFieldValue {

	private String name;
	private Object value;

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
