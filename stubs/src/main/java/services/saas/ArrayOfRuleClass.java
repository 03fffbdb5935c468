package services.saas;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Ivanti (FRS HEAT) web service type ArrayOfRuleClass, with the members IvantiIntegrator calls. */
public class ArrayOfRuleClass {

	private List<RuleClass> rule = new ArrayList<>();

	public List<RuleClass> getRule() {
		return rule;
	}
}
