package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type FieldClass, with the members IvantiIntegrator calls. */
public class FieldClass {

	private String name;
	private String type;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}
}
