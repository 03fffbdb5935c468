package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type RuleClass, with the members IvantiIntegrator calls. */
public class RuleClass {

	private String condition;
	private String field;
	private String value;

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
