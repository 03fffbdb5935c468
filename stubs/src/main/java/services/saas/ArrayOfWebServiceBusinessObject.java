package services.saas;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Ivanti (FRS HEAT) web service type ArrayOfWebServiceBusinessObject, with the members IvantiIntegrator calls. */
public class ArrayOfWebServiceBusinessObject {

	private List<WebServiceBusinessObject> webServiceBusinessObject = new ArrayList<>();

	public List<WebServiceBusinessObject> getWebServiceBusinessObject() {
		return webServiceBusinessObject;
	}
}
