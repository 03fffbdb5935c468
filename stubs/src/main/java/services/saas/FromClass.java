package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type FromClass, with the members IvantiIntegrator calls. */
public class FromClass {

	private String object;

	public void setObject(String object) {
		this.object = object;
	}
}
