package services.saas;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Ivanti (FRS HEAT) web service type ArrayOfObjectCommandDataFieldValue, with the members IvantiIntegrator calls. */
public class ArrayOfObjectCommandDataFieldValue {

	private List<ObjectCommandDataFieldValue> objectCommandDataFieldValue = new ArrayList<>();

	public List<ObjectCommandDataFieldValue> getObjectCommandDataFieldValue() {
		return objectCommandDataFieldValue;
	}
}
