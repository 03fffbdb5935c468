package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type WebServiceBusinessObject, with the members IvantiIntegrator calls. */
public class WebServiceBusinessObject {

	private String recID;
	private ArrayOfWebServiceFieldValue fieldValues;

	public String getRecID() {
		return recID;
	}

	public ArrayOfWebServiceFieldValue getFieldValues() {
		return fieldValues;
	}
}
