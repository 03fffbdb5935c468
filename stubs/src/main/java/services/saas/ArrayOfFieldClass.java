package services.saas;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Ivanti (FRS HEAT) web service type ArrayOfFieldClass, with the members IvantiIntegrator calls. */
public class ArrayOfFieldClass {

	private List<FieldClass> field = new ArrayList<>();

	public List<FieldClass> getField() {
		return field;
	}
}
