package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type ObjectQueryDefinition, with the members IvantiIntegrator calls. */
public class ObjectQueryDefinition {

	private SelectClass select;
	private FromClass from;
	private ArrayOfRuleClass where;

	public void setSelect(SelectClass select) {
		this.select = select;
	}

	public void setFrom(FromClass from) {
		this.from = from;
	}

	public void setWhere(ArrayOfRuleClass where) {
		this.where = where;
	}
}
