package services.saas;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Ivanti (FRS HEAT) web service type ArrayOfArrayOfWebServiceBusinessObject, with the members IvantiIntegrator calls. */
public class ArrayOfArrayOfWebServiceBusinessObject {

	private List<ArrayOfWebServiceBusinessObject> arrayOfWebServiceBusinessObject = new ArrayList<>();

	public List<ArrayOfWebServiceBusinessObject> getArrayOfWebServiceBusinessObject() {
		return arrayOfWebServiceBusinessObject;
	}
}
