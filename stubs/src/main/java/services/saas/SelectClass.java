package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type SelectClass, with the members IvantiIntegrator calls. */
public class SelectClass {

	private ArrayOfFieldClass fields;

	public void setFields(ArrayOfFieldClass fields) {
		this.fields = fields;
	}
}
