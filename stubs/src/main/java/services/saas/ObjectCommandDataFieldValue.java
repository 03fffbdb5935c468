package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type ObjectCommandDataFieldValue, with the members IvantiIntegrator calls. */
public class ObjectCommandDataFieldValue {

	private String name;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
