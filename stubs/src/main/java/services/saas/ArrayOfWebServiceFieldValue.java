package services.saas;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Ivanti (FRS HEAT) web service type ArrayOfWebServiceFieldValue, with the members IvantiIntegrator calls. */
public class ArrayOfWebServiceFieldValue {

	private List<WebServiceFieldValue> webServiceFieldValue = new ArrayList<>();

	public List<WebServiceFieldValue> getWebServiceFieldValue() {
		return webServiceFieldValue;
	}
}
